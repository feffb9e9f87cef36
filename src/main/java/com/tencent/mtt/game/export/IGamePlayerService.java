/*
 * Account calls of the player, each answering through a ValueCallback with a plain result holder.
 * The holders are public-field classes whose constructors only copy their arguments. LoginResult
 * carries the full set of login fields, while RefreshTokenResult carries only the key, expiry and
 * signature.
 */
package com.tencent.mtt.game.export;

import android.webkit.ValueCallback;

import java.util.List;

import org.json.JSONObject;

/**
 * What the host or the game asks of the player's services: the account calls and their results.
 * Every result carries a GameResultCode in result and a message in msg.
 */
public interface IGamePlayerService
{
	class LoginResult
	{
		public int result;
		public String msg;
		public String qbopenid;
		public String nickName;
		public String avatarUrl;
		public String qbopenkey;
		public long expire;
		public String refreshToken;
		public String rspsig;

		public LoginResult(int result, String msg, String qbopenid, String nickName, String avatarUrl, String qbopenkey, long expire, String refreshToken, String rspsig)
		{
			this.result = result;
			this.msg = msg;
			this.qbopenid = qbopenid;
			this.nickName = nickName;
			this.avatarUrl = avatarUrl;
			this.qbopenkey = qbopenkey;
			this.expire = expire;
			this.refreshToken = refreshToken;
			this.rspsig = rspsig;
		}
	}

	class RefreshTokenResult
	{
		public int result;
		public String msg;
		public String qbopenkey;
		public long expire;
		public String rspsig;

		public RefreshTokenResult(int result, String msg, String qbopenkey, long expire, String rspsig)
		{
			this.result = result;
			this.msg = msg;
			this.qbopenkey = qbopenkey;
			this.expire = expire;
			this.rspsig = rspsig;
		}
	}

	class LogoutResult
	{
		public int result;
		public String msg;

		public LogoutResult(int result, String msg)
		{
			this.result = result;
			this.msg = msg;
		}
	}

	/**
	 * Only the type is required; with the one-argument constructor, nickName and avatarUrl stay
	 * null.
	 */
	class LoginType
	{
		public String loginType;
		public String nickName;
		public String avatarUrl;

		public LoginType(String loginType)
		{
			this.loginType = loginType;
		}

		public LoginType(String loginType, String nickName, String avatarUrl)
		{
			this.loginType = loginType;
			this.nickName = nickName;
			this.avatarUrl = avatarUrl;
		}

		@Override
		public String toString()
		{
			// Example: type qq with nickName nick prints qq(nick); without a nickName it prints
			// just qq.
			return loginType + (nickName != null ? "(" + nickName + ")" : "");
		}
	}

	class AvailableLoginTypeResult
	{
		public int result;
		public String msg;
		public List<LoginType> loginTypes;

		public AvailableLoginTypeResult(int result, String msg, List<LoginType> loginTypes)
		{
			this.result = result;
			this.msg = msg;
			this.loginTypes = loginTypes;
		}

		@Override
		public String toString()
		{
			// loginTypes prints through its own toString. For example, an ArrayList of two types
			// gives loginTypes=[qq(nick), wx], and a null list prints loginTypes=null.
			return "AvailableLoginTypeResult{result=" + result + ", msg=" + msg + ", loginTypes=" + loginTypes + "}";
		}
	}

	/**
	 * Has no constructor and no result code; it is filled field by field and carried inside
	 * UserInfoResult. Every field, sex included, is a String.
	 */
	class UserInfoData
	{
		public String nickName;
		public String avatarUrl;
		public String city;
		public String country;
		public String language;
		public String province;
		public String sex;
	}

	class UserInfoResult
	{
		public int result;
		public String msg;
		public UserInfoData userInfo;

		public UserInfoResult(int result, String msg, UserInfoData userInfo)
		{
			this.result = result;
			this.msg = msg;
			this.userInfo = userInfo;
		}
	}

	void login(JSONObject request, ValueCallback<LoginResult> callback);

	void refreshToken(JSONObject request, ValueCallback<RefreshTokenResult> callback);

	void logout(JSONObject request, ValueCallback<LogoutResult> callback);

	void getAvailableLoginType(JSONObject request, ValueCallback<AvailableLoginTypeResult> callback);

	void getUserInfo(JSONObject request, ValueCallback<UserInfoResult> callback);
}
