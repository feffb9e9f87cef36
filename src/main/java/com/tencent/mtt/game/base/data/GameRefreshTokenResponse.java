/*
 * Holds a token refresh answer: the new openkey, its expiry and a signature.
 */
package com.tencent.mtt.game.base.data;

public class GameRefreshTokenResponse
{
	public String qbOpenkey;
	public long expireIn;
	public String rspSig;
}
