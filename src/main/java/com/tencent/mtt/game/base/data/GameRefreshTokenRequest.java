/*
 * Holds a token refresh request: game, openid, refresh token, signature, channel, host account ids
 * and token, and a retry flag.
 */
package com.tencent.mtt.game.base.data;

public class GameRefreshTokenRequest
{
	public String gameId;
	public String qbOpenid;
	public String refreshToken;
	public String signature;
	public String channel;
	public String qbid;
	public String uin;
	public HostAccountToken token;
	public boolean isRetry;
	/** Kept with the request for its sender; transient: never sent. */
	public transient Object bindObj;
}
