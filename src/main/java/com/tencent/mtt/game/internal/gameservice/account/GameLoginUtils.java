/*
 * Static helpers that answer game-service calls by combining the host's service client,
 * GameAccountManager and the login controller, and that turn JSON replies into result objects
 * handed to a ValueCallback. doLogin drives a full login, while getCachedAccountInfo and getToken
 * read the host's stored account. doGetAvailableLoginType fans out two cached-account lookups and
 * joins them with a CallbackCounter before answering.
 */
package com.tencent.mtt.game.internal.gameservice.account;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.tencent.mtt.game.base.utils.GameLogUtils;
import com.tencent.mtt.game.export.GameStartInfo;
import com.tencent.mtt.game.export.IGamePlayerService;
import com.tencent.mtt.game.export.gameservice.IGamePlayerDefaultServiceClient;
import com.tencent.mtt.game.export.utils.info.GameResultCode;
import com.tencent.mtt.game.export.utils.info.GameUserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class GameLoginUtils {

	public static final String tKey = "YOUR_T_KEY_HERE";
	private static String logTag = "QBGameLoginUtils";

	public static void doLogin(Context context,
							   final IGamePlayerDefaultServiceClient serviceClient, String loginType, String tencentAppId, String wxAppId,
							   String appVersion, final ValueCallback<IGamePlayerService.LoginResult> callback, String rawJson,
							   GameStartInfo startInfo) {
		GameLogUtils.d(logTag, "doLogin: " + rawJson);
		// With no callback, nothing is parsed or started, since the result would have no receiver.
		if (callback != null) {
			try {
				JSONObject jsonObj = new JSONObject(rawJson);

				IGameLoginController.LoginRequestData requestData = new IGameLoginController.LoginRequestData(jsonObj);
				requestData.mStartInfo = startInfo;

				GameLoginController loginController = new GameLoginController(context);
				loginController.setLoginRequestData(requestData);
				loginController.setServiceClient(serviceClient);
				// Maps the controller's result onto the public LoginResult handed to the caller.
				loginController.setOnLoginResultListener(new GameLoginController.OnLoginResultListener() {
					@Override
					public void onLoginResult(IGameLoginController.LoginResultData data) {
						callback.onReceiveValue(new IGamePlayerService.LoginResult(data.result, data.msg, data.qbopenid, data.nickName, data.avatarUrl, data.qbopenkey, data.expire, data.refreshToken, data.rspsig));
					}
				});
				loginController.startLogin();
			} catch (JSONException e) {
				e.printStackTrace();
				callback.onReceiveValue(new IGamePlayerService.LoginResult(GameResultCode.RET_FAILED, e.getMessage(), "", "", "", "", 0, "", ""));
			}
		}
	}

	public static void doRefreshToken(IGamePlayerDefaultServiceClient serviceClient, final String gameId, String refreshToken,
									  String qbOpenid, ValueCallback<IGamePlayerService.RefreshTokenResult> callback, String tencentAppId,
									  GameStartInfo startInfo) {
		GameAccountTokenRefreshManager.getInstance().refreshToken(gameId, refreshToken, qbOpenid, callback, serviceClient, startInfo);
	}

	public static void logout(JSONObject rawJson, ValueCallback<IGamePlayerService.LogoutResult> callback) {
		try {
			// A missing "appid" throws before anything changes, so the account stays logged in and
			// the callback is told the logout failed.
			String appid = rawJson.getString("appid");
			GameAccountManager.getInstance().logout(appid);
			if (callback != null) {
				// The success callback runs before the logged-in flag is cleared and before the
				// login listeners are fired with nulls.
				callback.onReceiveValue(new IGamePlayerService.LogoutResult(GameResultCode.RET_SUCCESS, "logout succeed"));
			}
			GameAccountManager.getInstance().setCurrentGameLogined(false);
			GameAccountManager.getInstance().fireOnLoginListeners(null, null, null);
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onReceiveValue(new IGamePlayerService.LogoutResult(GameResultCode.RET_FAILED, e.getMessage()));
			}
		}
	}

	public static void getCachedAccountInfo(final String loginType, IGamePlayerDefaultServiceClient serviceClient, final ValueCallback<GameUserInfo> callback)
	{

		GameLogUtils.d(logTag, "getCachedAccountInfo loginType:" + loginType);
		// The callback always receives a value: a filled GameUserInfo when the reply has result 0,
		// and null when the reply is null or has any other result, including a missing one (-2).
		// It is called without a null check, so callers must pass one.
		serviceClient.getExistAccount(loginType, new ValueCallback() {
			@Override
			public void onReceiveValue(Object value) {
				handleCachedAccountInfo((JSONObject) value);
			}
			public void handleCachedAccountInfo(JSONObject json) {
				// only the result code is logged, the reply carries the token
				GameLogUtils.d(logTag, "getCachedAccountInfo.onReceiveValue:" + (json != null ? json.optInt("result", -2) : null));
				GameUserInfo accountInfo = null;
				if (json != null) {
					int ret = json.optInt("result", -2);
					if (ret == 0) {
						accountInfo = new GameUserInfo();
						// Example: a reply without accountType but with loginType 1 gives type 1;
						// a reply with neither key leaves the type at -1.
						accountInfo.type = json.optInt("accountType", -1);
						if (accountInfo.type < 0 ) {
							// fall back to the "loginType" key
							accountInfo.type = json.optInt("loginType", -1);
						}
						accountInfo.tencentUin = json.optString("uin");
						accountInfo.tencentToken = json.optString("token");
						accountInfo.avatarUrl = json.optString("avatar");
						accountInfo.nickName = json.optString("nickName");
						accountInfo.qbId = json.optString("qbid");
					}
				}
				callback.onReceiveValue(accountInfo);
			}
		});
	}

	public static void getToken(final IGamePlayerDefaultServiceClient serviceClient, final String loginType, final String uin, final  ValueCallback<String> callback)
	{
		GameLogUtils.d(logTag, "getToken loginType:" +loginType);
		// The callback gets the token only when the result is 0; a null reply or any other result
		// gives an empty string.
		serviceClient.getToken(loginType, uin, new ValueCallback() {
			@Override
			public void onReceiveValue(Object value) {
				handleToken((JSONObject) value);
			}
			public void handleToken(JSONObject json) {
				// only the result code is logged, the reply carries the token
				GameLogUtils.d(logTag, "getToken.onReceiveValue:" + (json != null ? json.optInt("result", -2) : null));
				String token = "";
				if (json != null) {
					int ret = json.optInt("result", -2);
					if (ret == 0) {
						token = json.optString("token");
					}
				}
				callback.onReceiveValue(token);
			}
		});
	}

	public static void doGetAvailableLoginType(Context context, final IGamePlayerDefaultServiceClient serviceClient,
											   String appid, final ValueCallback<IGamePlayerService.AvailableLoginTypeResult> callback, String rawJson)
	{
		GameLogUtils.d(logTag, "doGetAvailableLoginType " + String.format("appid:%s rawJson:%s", appid,  rawJson));

		// One-element arrays let the anonymous callbacks below assign the lookup results, since
		// captured locals must be final. The list is synchronized because both callbacks add to
		// it.
		final GameUserInfo [] wxAccount = {null};
		final GameUserInfo [] qqAccount = {null};
		final List<IGamePlayerService.LoginType> loginTypes = Collections.synchronizedList(new ArrayList<IGamePlayerService.LoginType>());
		// Sends the collected types as RET_SUCCESS. It runs once, either directly for the two
		// recognised host packages or when the counter reaches zero.
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				IGamePlayerService.AvailableLoginTypeResult ret = new IGamePlayerService.AvailableLoginTypeResult(GameResultCode.RET_SUCCESS, "get login types succeed", loginTypes);
				if (callback != null) {
					callback.onReceiveValue(ret);
				}
				GameLogUtils.d(logTag, "doGetAvailableLoginType callback: " + ret);
			}
		};
		String packageName = context.getApplicationContext().getPackageName();
		// Inside either of these two host packages, only the matching type is offered and no
		// cached accounts are read.
		if ("com.tencent.mobileqq".equalsIgnoreCase(packageName)) {
			loginTypes.add(new IGamePlayerService.LoginType("qq"));
			runnable.run();
		} else if ("com.tencent.mm".equalsIgnoreCase(packageName)) {
			loginTypes.add(new IGamePlayerService.LoginType("wx"));
			runnable.run();
		} else {
			// the result is delivered once both the wx and the qq lookups are done
			final CallbackCounter counter = new CallbackCounter(2, runnable);
			final GameUserInfo gameAuthInfo = GameAccountManager.getInstance().getGameAuthInfo(appid);
			//wx login
			String wxAppId = serviceClient.getHostAppId("wx");
			// An empty host app id means this type is not offered; counting down anyway keeps the
			// join from waiting forever. If both ids are empty, the result is sent at once with an
			// empty list.
			if (!TextUtils.isEmpty(wxAppId)) {
				getCachedAccountInfo("wx", serviceClient, new ValueCallback() {
					@Override
					public void onReceiveValue(Object value) {
						handleWxAccountInfo((GameUserInfo) value);
					}
					public void handleWxAccountInfo(GameUserInfo accountInfo) {
						wxAccount[0] = accountInfo;
						if (wxAccount[0] != null) {
							// Example: with a cached wx account and a valid wx game authorisation
							// (valid == 1), the plain "wx" entry is added. If the game is
							// authorised with qq instead, the entry carries the cached nickname
							// and avatar. With no cached account, the plain entry is added too.
							if (gameAuthInfo != null && gameAuthInfo.isWXAccount() && gameAuthInfo.valid == 1) {
								loginTypes.add(new IGamePlayerService.LoginType("wx"));
							} else {
								loginTypes.add(new IGamePlayerService.LoginType("wx", wxAccount[0].nickName, wxAccount[0].avatarUrl));
							}
						} else {
							loginTypes.add(new IGamePlayerService.LoginType("wx"));
						}
						counter.countDown();
					}
				});
			} else {
				counter.countDown();
			}
			//qq login
			String qqAppId = serviceClient.getHostAppId("qq");
			if (!TextUtils.isEmpty(qqAppId)) {
				getCachedAccountInfo("qq", serviceClient, new ValueCallback() {
					@Override
					public void onReceiveValue(Object value) {
						handleQqAccountInfo((GameUserInfo) value);
					}
					public void handleQqAccountInfo(GameUserInfo accountInfo) {
						qqAccount[0] = accountInfo;
						if (qqAccount[0] != null) {
							// Same rule as the wx branch, checked against a qq authorisation.
							if (gameAuthInfo != null && gameAuthInfo.isQQAccount() && gameAuthInfo.valid == 1) {
								loginTypes.add(new IGamePlayerService.LoginType("qq"));
							} else {
								loginTypes.add(new IGamePlayerService.LoginType("qq", qqAccount[0].nickName, qqAccount[0].avatarUrl));
							}
						} else {
							loginTypes.add(new IGamePlayerService.LoginType("qq"));
						}
						counter.countDown();
					}
				});
			} else {
				counter.countDown();
			}

		}
	}

	public static void doGetUserInfo(IGamePlayerDefaultServiceClient serviceClient, String appid,
									 String loginType, String accountInfoRawJson, final ValueCallback<IGamePlayerService.UserInfoResult> callback,
									 String rawJson)
	{

		// Only the nickname and avatar come from the stored authorisation; the remaining profile
		// fields are sent as empty strings.
		GameUserInfo accountInfo = GameAccountManager.getInstance().getGameAuthInfo(appid);
		if (accountInfo == null) {
			callback.onReceiveValue(new IGamePlayerService.UserInfoResult(GameResultCode.RET_FAILED, "account info is empty", null));
		} else {
			IGamePlayerService.UserInfoData userInfoData = new IGamePlayerService.UserInfoData();
			userInfoData.nickName = accountInfo.nickName;
			userInfoData.avatarUrl = accountInfo.avatarUrl;
			userInfoData.city = "";
			userInfoData.country = "";
			userInfoData.language = "";
			userInfoData.province = "";
			userInfoData.sex = "";
			callback.onReceiveValue(new IGamePlayerService.UserInfoResult(GameResultCode.RET_SUCCESS, "success", userInfoData));
		}
	}

	/**
	 * Joins a fixed number of asynchronous completions: the callback runs on the countDown call
	 * that brings the count to zero.
	 */
	private static class CallbackCounter {
		private AtomicInteger counter = null;
		private Runnable callback = null;
		
		public CallbackCounter(int count, Runnable callback) {
			this.counter = new AtomicInteger(count);
			this.callback = callback;
		}
		
		public void countDown() {
			// addAndGet makes the decrement and the zero check one atomic step, so two threads
			// finishing together still run the callback only once. Later calls drive the count
			// below zero and do nothing.
			if(counter.addAndGet(-1) == 0 && callback != null) {
				callback.run();
			}
		}
	}
}
