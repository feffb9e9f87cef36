/*
 * Holds a forum request: a head of guid, qua and timestamp, plus source, game id and channel.
 */
package com.tencent.mtt.game.base.data;

public class GameForumRequest
{
	public static class RequestHead
	{
		public String guid;
		public String qua;
		public String timestamp;
	}

	public RequestHead head;
	public String source;
	public String gameId;
	public String channel;
}
