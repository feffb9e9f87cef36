/*
 * Holds a login request: game, run URL, app data, host account ids, signature, channel and host
 * token.
 */
package com.tencent.mtt.game.base.data;

public class GameLoginRequest
{
	public String gameId;
	public String runUrl;
	public String appData;
	public String qbid;
	public String uin;
	public String privilege;
	public String signature;
	public String channel;
	public HostAccountToken token;
}
