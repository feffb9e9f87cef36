/*
 * Carries the options of one recharge; the order request sends appType as its iAppType field, and
 * toString prints it.
 */
package com.tencent.mtt.game.internal.gameservice.pay;

/** What a recharge asks the pay server for. */
public class PaymentSituation
{
	/** Game3rdPartyOrderHelper.RECHARGE_APP_TYPE_*: the pay app asked for (default: the server chooses). */
	public int appType = Game3rdPartyOrderHelper.RECHARGE_APP_TYPE_DEFAULT;

	@Override
	public String toString()
	{
		return "PaymentSituation{appType=" + appType + "}";
	}
}
