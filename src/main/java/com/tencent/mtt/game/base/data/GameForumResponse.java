/*
 * Holds the answer to a forum request, which is only the forum URL.
 */
package com.tencent.mtt.game.base.data;

public class GameForumResponse
{
	public String forumUrl;
}
