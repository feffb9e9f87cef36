package com.tencent.mtt.game.internal.gameservice.pay;

/** What a recharge asks the pay server for. */
public class PaymentSituation
{
	/** Game3rdPartyOrderHelper.RECHARGE_APP_TYPE_*: the pay app asked for (default: the server chooses, Midas). */
	public int appType = Game3rdPartyOrderHelper.RECHARGE_APP_TYPE_DEFAULT;
	/** Where the recharge started, e.g. "menu". */
	public String scene;

	@Override
	public String toString()
	{
		return "PaymentSituation{appType=" + appType + ", scene=" + scene + "}";
	}
}
