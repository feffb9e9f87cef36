#!/bin/sh
# Part of the game server stand-in: rebuilds the signed H5 resource packages demo_<version>.zip
# from src/<version>/ (the "h5res" call in gameserver.H5ResCalls serves them).
# Each package is a jar signed with the stand-in key in h5res.jks. Its manifest carries a
# "SHA1-Digest" (Base64 of the SHA-1) per file, which the player keeps to check the unpacked
# files; jarsigner adds its own SHA-256 digests and the signature. resources.list names the
# files of the version, one per line; files of an older version missing from it are pruned.
set -e
cd "$(dirname "$0")"
STOREPASS=standin
if [ ! -f h5res.jks ]; then
	keytool -genkeypair -keystore h5res.jks -storepass $STOREPASS -keypass $STOREPASS -alias h5res \
		-keyalg RSA -keysize 2048 -validity 36500 -dname "CN=H5 resource stand-in"
fi
for dir in src/*/; do
	version=$(basename "$dir")
	zip="$PWD/demo_$version.zip"
	manifest=$(mktemp)
	files=$(cd "$dir" && find . -type f | sed 's|^\./||' | sort)
	printf 'Manifest-Version: 1.0\n\n' > "$manifest"
	for f in $files; do
		printf 'Name: %s\nSHA1-Digest: %s\n\n' "$f" "$(openssl dgst -sha1 -binary "$dir$f" | base64)" >> "$manifest"
	done
	rm -f "$zip"
	(cd "$dir" && jar cfm "$zip" "$manifest" $files)
	rm -f "$manifest"
	jarsigner -keystore h5res.jks -storepass $STOREPASS "$zip" h5res > /dev/null
	echo "demo_$version.zip: $(echo $files)"
done
