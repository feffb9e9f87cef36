/*
 * Defines the two data holders of a login. The request is read from the game's JSON, and the
 * caller sets the running game on it. The answer has a short form for failures and a full form for
 * success.
 */
package com.tencent.mtt.game.internal.gameservice.account;

import com.tencent.mtt.game.export.GameStartInfo;

import org.json.JSONObject;

/**
 * The data of one login: what the game asks for and what it is answered.
 */
public interface IGameLoginController
{
	/**
	 * A login request as the game sends it: keys "appid", "game_run_url", "appsigData", "appsig"
	 * and "loginType" ("qq" or "wx"); the running game is set by the caller.
	 */
	public static class LoginRequestData
	{
		public String appid;
		public String game_run_url;
		public String appsigData;
		public String appsig;
		public String loginType;
		/**
		 * Not read from JSON. Both constructors leave it null until the caller sets it.
		 */
		public GameStartInfo mStartInfo;

		public LoginRequestData()
		{
		}

		public LoginRequestData(JSONObject json)
		{
			// optString gives absent keys as an empty string rather than null, so these fields are
			// never null after this constructor.
			appid = json.optString("appid");
			game_run_url = json.optString("game_run_url");
			appsigData = json.optString("appsigData");
			appsig = json.optString("appsig");
			loginType = json.optString("loginType");
		}
	}

	/**
	 * A login's answer: the result code and message, and on success the player's openid, name,
	 * avatar, openkey with its expiry, refresh token, qbId, the game's appid and the server's
	 * signature.
	 */
	public static class LoginResultData
	{
		public int result;
		public String msg;
		public String qbopenid;
		public String nickName;
		public String avatarUrl;
		public String qbopenkey;
		public long expire;
		public String refreshToken;
		public String qbId;
		public String appid;
		public String rspsig;

		/**
		 * The short form used for failures, which leaves the strings null and expire at 0.
		 */
		public LoginResultData(int result, String msg)
		{
			this.result = result;
			this.msg = msg;
		}

		public LoginResultData(int result, String msg, String qbopenid, String nickName, String avatarUrl, String qbopenkey,
				long expire, String refreshToken, String qbId, String appid, String rspsig)
		{
			// Sets the code and message through the short form, then fills in the success fields.
			this(result, msg);
			this.qbopenid = qbopenid;
			this.nickName = nickName;
			this.avatarUrl = avatarUrl;
			this.qbopenkey = qbopenkey;
			this.expire = expire;
			this.refreshToken = refreshToken;
			this.qbId = qbId;
			this.appid = appid;
			this.rspsig = rspsig;
		}
	}
}
