/*
 * Part of the game server stand-in (see GameServer): the "engineInfo" call. Request {engineName,
 * version}; answer the newest package of that engine in data/engines/<engineName>.zip: {engineName,
 * showName, version (both from the package's <engineName>.properties), url (<base>files/engines/...),
 * md5 (hex), size (bytes)}. An engine without a package is a Failure.
 *
 * data/engines/standin.zip (stored, not compressed, so its size shows as 0.3 MB) was made with:
 *   mkdir -p pkg/runtime && cd pkg
 *   printf 'version=1.0.2\nengineClass=com.tencent.smtt.gameengine.StandInGameEngine\nshowName=StandIn\n' > standin.properties
 *   yes 'stand-in engine runtime data' | head -c 300000 > runtime/standin.dat
 *   zip -X -0 standin.zip standin.properties runtime/standin.dat
 */
package gameserver;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.json.JSONObject;

class EngineCalls
{
	static void register(GameServer server)
	{
		server.register("engineInfo", new GameServer.Call()
		{
			@Override
			public JSONObject answer(GameServer s, JSONObject request) throws Exception
			{
				String name = request.optString("engineName");
				File pkg = new File(GameServer.DATA_DIR, "engines/" + name + ".zip");
				if (!name.matches("[A-Za-z0-9_-]+") || !pkg.isFile())
				{
					throw new GameServer.Failure(404, "unknown engine: " + name);
				}
				Properties properties = readProperties(pkg, name);
				return new JSONObject()
						.put("engineName", name)
						.put("showName", properties.getProperty("showName", name))
						.put("version", properties.getProperty("version", ""))
						.put("url", s.baseUrl() + "files/engines/" + pkg.getName())
						.put("md5", String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(pkg.toPath())))))
						.put("size", pkg.length());
			}
		});
	}

	private static Properties readProperties(File pkg, String name) throws Exception
	{
		ZipFile zip = new ZipFile(pkg);
		try
		{
			Properties properties = new Properties();
			properties.load(zip.getInputStream(zip.getEntry(name + ".properties")));
			return properties;
		} finally
		{
			zip.close();
		}
	}
}
