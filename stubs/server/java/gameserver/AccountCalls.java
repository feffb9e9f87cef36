package gameserver;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * Part of the game server stand-in (see GameServer): the account calls.
 * "login" logs a host account (the request's token {type, token, appId}) in to a game: it answers
 * the player's openid for that game, an openkey with its expiry, a refresh token (remembered in
 * server.state under REFRESH_TOKENS) and a signature over them; a request without a host token is
 * answered with code 11 (host token expired).
 * "refreshToken" gives a new openkey for a refresh token login issued for that game and openid;
 * any other refresh token is answered with code 4 (cannot refresh, log in again), a request
 * without a host token with code 11.
 */
class AccountCalls
{
	/** server.state key: Map refresh token → "gameId openid" it was issued for. */
	static final String REFRESH_TOKENS = "account.refreshTokens";
	static final long EXPIRE_IN = 7200;

	private static final AtomicLong serial = new AtomicLong();

	static void register(GameServer server)
	{
		server.register("login", new GameServer.Call()
		{
			@Override
			public JSONObject answer(GameServer s, JSONObject req) throws Exception
			{
				String hostToken = hostToken(req);
				String gameId = req.optString("gameId");
				JSONObject token = req.getJSONObject("token");
				String openid = digest("openid", gameId, String.valueOf(token.optInt("type")), req.optString("uin"));
				String openkey = openkey(openid, hostToken);
				String refreshToken = digest("refresh", openid, String.valueOf(serial.incrementAndGet()));
				refreshTokens(s).put(refreshToken, gameId + " " + openid);
				return new JSONObject()
						.put("sQBOpenid", openid)
						.put("sQBOpenKey", openkey)
						.put("iExpireIn", EXPIRE_IN)
						.put("sRefreshToken", refreshToken)
						.put("sRspSig", digest("sig", gameId, openid, openkey));
			}
		});
		server.register("refreshToken", new GameServer.Call()
		{
			@Override
			public JSONObject answer(GameServer s, JSONObject req) throws Exception
			{
				String gameId = req.optString("gameId");
				String openid = req.optString("qbOpenid");
				String issuedFor = refreshTokens(s).get(req.optString("refreshToken"));
				if (!(gameId + " " + openid).equals(issuedFor))
				{
					throw new GameServer.Failure(4, "refresh token not issued, log in again");
				}
				String openkey = openkey(openid, hostToken(req));
				return new JSONObject()
						.put("qbOpenkey", openkey)
						.put("expireIn", EXPIRE_IN)
						.put("rspSig", digest("sig", gameId, openid, openkey));
			}
		});
	}

	/** The request's host token; none is answered with code 11. */
	private static String hostToken(JSONObject req) throws GameServer.Failure
	{
		JSONObject token = req.optJSONObject("token");
		String value = token == null ? "" : token.optString("token");
		if (value.length() == 0)
		{
			throw new GameServer.Failure(11, "host token expired");
		}
		return value;
	}

	/** A new openkey each time. */
	private static String openkey(String openid, String hostToken)
	{
		return digest("openkey", openid, hostToken, String.valueOf(serial.incrementAndGet()));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> refreshTokens(GameServer s)
	{
		synchronized (s.state)
		{
			Map<String, String> tokens = (Map<String, String>) s.state.get(REFRESH_TOKENS);
			if (tokens == null)
			{
				tokens = Collections.synchronizedMap(new HashMap<String, String>());
				s.state.put(REFRESH_TOKENS, tokens);
			}
			return tokens;
		}
	}

	/** An MD5-based hex id of the parts joined with '&'. */
	private static String digest(String... parts)
	{
		StringBuilder joined = new StringBuilder();
		for (String part : parts)
		{
			joined.append(part).append('&');
		}
		return UUID.nameUUIDFromBytes(joined.toString().getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
	}
}
