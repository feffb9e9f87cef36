/*
 * Account data with public fields plus helpers that turn type into the host's names and codes.
 * isQQAccount and isWXAccount are the single test of type, and getLoginTypeString,
 * getMainTokenType and isLogined are built on them. Any type other than 0 or 1 falls through to
 * "", 0 and not logged in.
 */
package com.tencent.mtt.game.export.utils.info;

import android.text.TextUtils;

/**
 * An account: the host account (uin, token, type) and, once the game logged in, the player's ids
 * for it. type 0 = login type "qq", 1 = "wx" (the same codes as the stats' loginType); valid == 1 marks an auth
 * that was logged out.
 */
public class GameUserInfo
{
	private static final int TYPE_QQ = 0;
	private static final int TYPE_WX = 1;

	public String qbId;
	public String qbOpenId;
	public String nickName;
	public String avatarUrl;
	public String tencentUin;
	public String tencentToken;
	/**
	 * A new object starts at -1, so it is neither qq nor wx: getLoginTypeString gives "",
	 * getMainTokenType gives 0 and isLogined gives false until type is set.
	 */
	public int type = -1;
	/**
	 * Defaults to 0, so a new account does not count as logged out.
	 */
	public int valid;

	/** "qq" or "wx", as the host's calls name the login type; "" for an unknown type. */
	public String getLoginTypeString()
	{
		return isQQAccount() ? "qq" : isWXAccount() ? "wx" : "";
	}

	/** The type of the host token sent to the game server: 1 for "qq", 2 for "wx", 0 unknown. */
	public int getMainTokenType()
	{
		// These codes are shifted by one from type: type 0 gives 1 and type 1 gives 2, leaving 0
		// for unknown.
		return isQQAccount() ? 1 : isWXAccount() ? 2 : 0;
	}

	public boolean isWXAccount()
	{
		return type == TYPE_WX;
	}

	public boolean isQQAccount()
	{
		return type == TYPE_QQ;
	}

	/** A known account type with a host uin, not logged out. The token is checked by the callers. */
	public boolean isLogined()
	{
		return valid != 1 && (isQQAccount() || isWXAccount()) && !TextUtils.isEmpty(tencentUin);
	}

	@Override
	public String toString()
	{
		// Leaves out tencentToken, so logging this object does not print the token.
		return "GameUserInfo{qbId=" + qbId + ", qbOpenId=" + qbOpenId + ", nickName=" + nickName + ", avatarUrl=" + avatarUrl
				+ ", tencentUin=" + tencentUin + ", type=" + type + ", valid=" + valid + "}";
	}
}
