/*
 * Holds a login answer: openid, openkey, refresh token, signature and expiry.
 */
package com.tencent.mtt.game.base.data;

public class GameLoginResponse
{
	public String sQBOpenid;
	public String sQBOpenKey;
	public String sRefreshToken;
	public String sRspSig;
	public long iExpireIn;
}
