/*
 * Copies the fields of a game-center login response into its own fields.
 */
package com.tencent.mtt.game.internal.gameservice.account.data;

import com.tencent.mtt.game.base.data.GameLoginResponse;

/**
 * What a game-center login answered: the player's openid, the openkey with its expiry, the
 * refresh token and the server's signature. An absent response leaves them all empty.
 */
public class LoginGameCenterResultData
{
	public String sQBOpenid;
	public String sQBOpenKey;
	public long iExpireIn;
	public String sRefreshToken;
	public String sRspSig;

	public LoginGameCenterResultData(GameLoginResponse response)
	{
		// With a null response, the strings stay null and iExpireIn stays 0.
		if (response != null)
		{
			sQBOpenid = response.sQBOpenid;
			sQBOpenKey = response.sQBOpenKey;
			iExpireIn = response.iExpireIn;
			sRefreshToken = response.sRefreshToken;
			sRspSig = response.sRspSig;
		}
	}
}
