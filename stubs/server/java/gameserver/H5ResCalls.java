/*
 * Part of the game server stand-in (see GameServer): the "h5res" call. Request {appId, localResVer,
 * resName}; answers the current version of the package data/h5res/<resName>_<version>.zip with its
 * URL under files/ and its MD5 (hex). The current version is state "h5res.version.<appId>", else
 * "h5res.version", else 1; validFlag is 1 when state "h5res.validFlag.<appId>" (or
 * "h5res.validFlag") is set, or when the player holds a version newer than the current one.
 */
package gameserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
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
				int version = setting(s, "h5res.version", appId, 1);
				String name = request.optString("resName") + "_" + version + ".zip";
				File zip = new File(GameServer.DATA_DIR, "h5res/" + name);
				if (appId.length() == 0 || !zip.isFile())
				{
					throw new GameServer.Failure(404, "no resource package " + name + " for app " + appId);
				}
				boolean invalid = setting(s, "h5res.validFlag", appId, 0) != 0
						|| request.optInt("localResVer", -1) > version;
				return new JSONObject()
						.put("newResVer", version)
						.put("newResZipUrl", s.baseUrl() + "files/h5res/" + name)
						.put("newResZipMd5", md5(zip))
						.put("validFlag", invalid ? 1 : 0);
			}
		});
	}

	private static int setting(GameServer s, String key, String appId, int fallback)
	{
		Object value = s.state.get(key + "." + appId);
		if (value == null)
		{
			value = s.state.get(key);
		}
		return value == null ? fallback : Integer.parseInt(String.valueOf(value));
	}

	private static String md5(File file) throws Exception
	{
		MessageDigest md = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(file);
		try
		{
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1)
			{
				md.update(buffer, 0, read);
			}
		} finally
		{
			in.close();
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : md.digest())
		{
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
