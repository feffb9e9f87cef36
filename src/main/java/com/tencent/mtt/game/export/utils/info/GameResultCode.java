/*
 * Holds integer constants only: zero is success and each negative value names a kind of failure,
 * so a result can be tested with a less-than-zero check.
 */
package com.tencent.mtt.game.export.utils.info;

/**
 * Result codes of the account and pay calls. Every failure is negative, so an HTTP status standing
 * in for a result is never taken for success.
 */
public class GameResultCode
{
	public static final int RET_SUCCESS = 0;
	public static final int RET_FAILED = -1;
	public static final int RET_NEED_RELOGIN = -2;
	public static final int RET_NEED_REFRESH_TOKEN = -3;
}
