/*
 * Adds the new openkey, its expiry and the server signature to a result code and message.
 */
package com.tencent.mtt.game.internal.gameservice.account.data;

/**
 * The outcome of a token refresh: the result code and message, the new openkey, its expiry and
 * the server's signature.
 */
public class RefreshTokenResultData extends CommonResult
{
	public String qbopenkey;
	public long expire;
	public String rspsig;

	public RefreshTokenResultData(CommonResult result, String qbopenkey, long expire, String rspsig)
	{
		// result must not be null. Only its code and message are copied.
		super(result.result, result.msg);
		this.qbopenkey = qbopenkey;
		this.expire = expire;
		this.rspsig = rspsig;
	}
}
