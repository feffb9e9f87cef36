/*
 * Plain fields of one menu entry: type, parameter, action, shown text and expiry.
 */
package com.tencent.mtt.game.base.data;

/** An operation entry of the menu (1 gift, 3 more games). */
public class OptnMenuInfo
{
	public int eMenuType;
	public String sParam;
	public int eActionType;
	public String sShowText;
	public long lExpireTime;
}
