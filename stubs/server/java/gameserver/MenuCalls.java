/*
 * Part of the game server stand-in (see GameServer): the menu's calls. "forum" answers the game's
 * community page; "menuOperation" answers the operation entries (gift, messages) kept for a player
 * in data/menu/operations.json.
 */
package gameserver;

import org.json.JSONArray;
import org.json.JSONObject;

class MenuCalls
{
	static void register(GameServer server)
	{
		server.register("forum", new GameServer.Call()
		{
			@Override
			public JSONObject answer(GameServer s, JSONObject request) throws Exception
			{
				String gameId = request.optString("gameId");
				if (gameId.length() == 0)
				{
					throw new GameServer.Failure(1, "no game id");
				}
				return new JSONObject().put("forumUrl", s.baseUrl() + "files/menu/forum.html#/topic/" + gameId);
			}
		});
		server.register("menuOperation", new GameServer.Call()
		{
			@Override
			public JSONObject answer(GameServer s, JSONObject request) throws Exception
			{
				String gameId = request.optString("gameId");
				JSONObject players = new JSONObject(s.readData("menu/operations.json")).getJSONObject("players");
				JSONArray entries = players.optJSONArray(request.optString("qbid"));
				JSONArray menuList = new JSONArray();
				long now = System.currentTimeMillis() / 1000;
				for (int i = 0; entries != null && i < entries.length(); i++)
				{
					JSONObject entry = entries.getJSONObject(i);
					long expiresIn = entry.getLong("expiresIn");
					menuList.put(new JSONObject()
							.put("eMenuType", entry.getInt("eMenuType"))
							.put("eActionType", entry.getInt("eActionType"))
							.put("sParam", entry.getString("sParam").replace("{gameId}", gameId))
							.put("sShowText", entry.getString("sShowText"))
							.put("lExpireTime", expiresIn == -1 ? -1 : now + expiresIn));
				}
				return new JSONObject().put("menuList", menuList);
			}
		});
	}
}
