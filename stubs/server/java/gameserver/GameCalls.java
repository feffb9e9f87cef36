/*
 * Part of the game server stand-in (see GameServer): the "gameInfo" call. Request {gameId}; answer
 * that game's entry of data/games/catalogue.json ({server} replaced by the server's base URL). An
 * unknown game id is a Failure.
 */
package gameserver;

import org.json.JSONArray;
import org.json.JSONObject;

class GameCalls
{
	static void register(GameServer server)
	{
		server.register("gameInfo", new GameServer.Call()
		{
			@Override
			public JSONObject answer(GameServer s, JSONObject request) throws Exception
			{
				String gameId = request.optString("gameId");
				JSONObject game = game(s, gameId);
				if (game == null)
				{
					throw new GameServer.Failure(404, "unknown game: " + gameId);
				}
				return game;
			}
		});
	}

	/** The game's catalogue entry, or null. */
	static JSONObject game(GameServer s, String gameId) throws Exception
	{
		JSONArray games = new JSONObject(s.readData("games/catalogue.json")).getJSONArray("games");
		for (int i = 0; i < games.length(); i++)
		{
			JSONObject game = games.getJSONObject(i);
			if (game.getString("gameId").equals(gameId))
			{
				return game;
			}
		}
		return null;
	}
}
