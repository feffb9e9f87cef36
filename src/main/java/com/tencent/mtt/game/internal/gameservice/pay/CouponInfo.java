/*
 * Holds the id that the order request sends as its sCouponId field.
 */
package com.tencent.mtt.game.internal.gameservice.pay;

/** A coupon the user spends on a recharge. */
public class CouponInfo
{
	public String couponId;
}
