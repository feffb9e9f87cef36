/*
 * Plain fields of a menu message: target item, action, title, parameter, a game filter with its id
 * list, and a qbid.
 */
package com.tencent.mtt.game.base.data;

import java.util.List;

/** A message pushed to the menu. */
public class ToastOnMenuInfo
{
	public int menuItem;
	public int actionType;
	public String title;
	public String param;
	/** 1 shows it only to the listed games, 2 hides it from them. */
	public int filterType;
	public List<String> gameIdList;
	public String qbid;
}
