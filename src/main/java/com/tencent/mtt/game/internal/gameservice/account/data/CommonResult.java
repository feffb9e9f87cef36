/*
 * Holds a result code and its message. RefreshTokenResultData builds on it.
 */
package com.tencent.mtt.game.internal.gameservice.account.data;

/**
 * A result code with its message.
 */
public class CommonResult
{
	public int result;
	public String msg;

	public CommonResult(int result, String msg)
	{
		this.result = result;
		this.msg = msg;
	}
}
