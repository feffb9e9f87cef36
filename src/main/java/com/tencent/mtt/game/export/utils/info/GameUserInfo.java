package com.tencent.mtt.game.export.utils.info;

import android.text.TextUtils;

/**
 * An account: the host account (uin, token, type) and, once the game logged in, the player's ids
 * for it. type 0 = QQ, 1 = WX (the same codes as the stats' loginType); valid == 1 marks an auth
 * that was logged out.
 */
public class GameUserInfo
{
	private static final int TYPE_QQ = 0;
	private static final int TYPE_WX = 1;
	private static final int TOKEN_TYPE_NONE = 0;
	private static final int TOKEN_TYPE_QQ = 1;
	private static final int TOKEN_TYPE_WX = 2;

	public String qbId;
	public String qbOpenId;
	public String nickName;
	public String avatarUrl;
	public String tencentUin;
	public String tencentToken;
	public int type = -1;
	public int valid;

	/** "qq" or "wx", as the host's calls name the login type; "" for an unknown type. */
	public String getLoginTypeString()
	{
		if (isQQAccount())
		{
			return "qq";
		}
		if (isWXAccount())
		{
			return "wx";
		}
		return "";
	}

	/** The type of the host token sent to the game server: 1 for a QQ token, 2 for a WX token, 0 unknown. */
	public int getMainTokenType()
	{
		if (isQQAccount())
		{
			return TOKEN_TYPE_QQ;
		}
		if (isWXAccount())
		{
			return TOKEN_TYPE_WX;
		}
		return TOKEN_TYPE_NONE;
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
		return "GameUserInfo{qbId=" + qbId + ", qbOpenId=" + qbOpenId + ", nickName=" + nickName + ", avatarUrl=" + avatarUrl
				+ ", tencentUin=" + tencentUin + ", type=" + type + ", valid=" + valid + "}";
	}
}
