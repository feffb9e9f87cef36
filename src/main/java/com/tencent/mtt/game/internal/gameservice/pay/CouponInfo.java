package com.tencent.mtt.game.internal.gameservice.pay;

/** A coupon the user spends on a recharge. */
public class CouponInfo
{
	public String couponId;
	/** Its value, in the smallest currency unit. */
	public int amount;
}
