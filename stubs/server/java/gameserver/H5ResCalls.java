/*
 * Part of the game server stand-in (see GameServer): the "h5res" call. Request {appId, localResVer,
 * resName}; answers the current version of the package data/h5res/<resName>_<version>.zip with its
 * URL under files/ and its MD5 (hex). The current version is state "h5res.version.<appId>", else
 * 1; validFlag is 1 when state "h5res.validFlag.<appId>" is set, or when the player holds a
 * version newer than the current one.
 */
package gameserver;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONObject;

class H5ResCalls
{
	static void register(GameServer server)
	{
		server.register("h5res", new GameServer.Call()
		{
			@Override
			public JSONObject answer(GameServer s, JSONObject request) throws Exception
			{
				String appId = request.optString("appId");
				int version = setting(s, "h5res.version." + appId, 1);
				String name = request.optString("resName") + "_" + version + ".zip";
				File zip = new File(GameServer.DATA_DIR, "h5res/" + name);
				if (!zip.isFile())
				{
					throw new GameServer.Failure(404, "no resource package " + name + " for app " + appId);
				}
				boolean invalid = setting(s, "h5res.validFlag." + appId, 0) != 0
						|| request.optInt("localResVer", -1) > version;
				return new JSONObject()
						.put("newResVer", version)
						.put("newResZipUrl", s.baseUrl() + "files/h5res/" + name)
						.put("newResZipMd5", md5(zip))
						.put("validFlag", invalid ? 1 : 0);
			}
		});
	}

	private static int setting(GameServer s, String key, int fallback)
	{
		Object value = s.state.get(key);
		return value == null ? fallback : Integer.parseInt(String.valueOf(value));
	}

	private static String md5(File file) throws Exception
	{
		byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
		return String.format("%032x", new BigInteger(1, digest));
	}
}
