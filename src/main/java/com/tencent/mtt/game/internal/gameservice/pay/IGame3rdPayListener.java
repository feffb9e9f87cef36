/*
 * Reports one recharge to its caller: prepare calls while the order and the pay page load, then
 * one outcome call, which RechargeManager takes as the end of its recharge.
 */
package com.tencent.mtt.game.internal.gameservice.pay;

/** Progress and outcome of one recharge (order, then payment); exactly one outcome call per recharge. */
public interface IGame3rdPayListener
{
	/** The order is being created. */
	void on3rdPayPrepairStart();

	/** The H5 pay page is ready. */
	void on3rdPayPrepaired();

	void on3rdPaySuccess(int result);

	void on3rdPayFail(int code, String msg);

	void on3rdPayCancel();

	/** The account is unknown, logged out, or its token is refused: the user must log in again. */
	void on3rdPayNeedRelogin();
}
