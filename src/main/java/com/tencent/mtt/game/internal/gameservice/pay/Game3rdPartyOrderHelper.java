/*
 * Creates a third-party recharge order and hands its payment data on. recharge finds the signed-in
 * account by sQBOpenid, fetches a token through the service client and then calls sendMidasOrder,
 * which posts a createMidasOrder HTTPS request with this object as callback; a null userQbId sends
 * an anonymous order instead. onHttpsTaskSuccess and onHttpsTaskFail turn the outcome into a
 * result JSON for handleQbRechargeResult, which starts Midas or WeChat payment through a new
 * Game3rdPartyPayHelper. An iResult of 19 triggers one token refresh and resend, using the order
 * fields kept on the instance.
 */
package com.tencent.mtt.game.internal.gameservice.pay;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.tencent.mtt.game.base.net.GameHttpsRequest;
import com.tencent.mtt.game.base.net.GameHttpsResponse;
import com.tencent.mtt.game.base.net.IGameHttpsRequestCallBack;
import com.tencent.mtt.game.base.utils.GameHttpsRequestProxy;
import com.tencent.mtt.game.base.utils.GameLogUtils;
import com.tencent.mtt.game.export.GameStartInfo;
import com.tencent.mtt.game.export.gameservice.IGamePlayerDefaultServiceClient;
import com.tencent.mtt.game.export.stat.GamePlayerStatistics;
import com.tencent.mtt.game.export.utils.GameUtils;
import com.tencent.mtt.game.export.utils.info.GameResultCode;
import com.tencent.mtt.game.export.utils.info.GameStatEventInfo;
import com.tencent.mtt.game.export.utils.info.GameUserInfo;
import com.tencent.mtt.game.internal.gameservice.account.GameAccountManager;
import com.tencent.mtt.game.internal.gameservice.network.GameHttpsCertificatesUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Game3rdPartyOrderHelper implements IGameHttpsRequestCallBack {
	/**
	 * RECHARGE_APP_TYPE_DEFAULT is the appType written when the reply has no stParam; its -1
	 * equals RECHARGE_PAY_PLAT_TYPE_DEFAULT, so handleQbRechargeResult sends that case to Midas.
	 */
	public static final int RECHARGE_APP_TYPE_DEFAULT = -1;
	public static final int RECHARGE_APP_TYPE_MIDAS = 0;
	public static final int RECHARGE_APP_TYPE_WXPAY = 1;
	public static final int RECHARGE_APP_TYPE_WX_SCAN = 2;

	/**
	 * Values of stParam.iPlatType, copied into appType and switched on in handleQbRechargeResult:
	 * -1, 0, 1 and 5 open Midas, with 5 skipping the account, 2 and 3 open WeChat pay, and 4
	 * matches no case, so nothing is launched though a success event is still recorded.
	 */
	public static final int RECHARGE_PAY_PLAT_TYPE_DEFAULT = -1;
	public static final int RECHARGE_PAY_PLAT_TYPE_MIDAS_SDK = 0;
	public static final int RECHARGE_PAY_PLAT_TYPE_MIDAS_H5 = 1;
	public static final int RECHARGE_PAY_PLAT_TYPE_WXPAY_APP = 2;
	public static final int RECHARGE_PAY_PLAT_TYPE_WXPAY_H5 = 3;
	public static final int RECHARGE_PAY_PLAT_TYPE_WXPAY_QRCODE = 4;
	public static final int RECHARGE_PAY_PLAT_TYPE_MIDAS_ANOMYNOUS = 5; // 匿名

	private Context context;

	private IGame3rdPayListener listener;

	/** 准备支付参数 START **/
	PaymentSituation paymentSituation;
	/**
	 * Set by sendMidasOrder to the account the order went out with, or null for an anonymous
	 * order; handed to the pay helper and used by refreshTokenAndRetry.
	 */
	GameUserInfo userInfo;
	/**
	 * paymentSituation, rechargeParams and coupon are saved only by recharge's signed-in branch,
	 * so refreshTokenAndRetry can resend the same order.
	 */
	JSONObject rechargeParams;
	CouponInfo coupon;
	/** 准备支付参数 END **/

	private GameStartInfo startInfo;

	private IGamePlayerDefaultServiceClient serviceClient;

	/**
	 * Starts true and is cleared on an anonymous order or on the first iResult 19; nothing sets it
	 * back, so each instance refreshes the token at most once.
	 */
	private boolean allowRetry = true;

	public Game3rdPartyOrderHelper(IGame3rdPayListener listener, Context context,
			IGamePlayerDefaultServiceClient client, GameStartInfo startInfo) {
		this.context = context;
		this.listener = listener;
		this.serviceClient = client;
		this.startInfo = startInfo;
	}

	/**
	 * The listener hears that preparation started before any work. Without a matching account the
	 * listener is asked to relogin and no order is sent.
	 */
	public void recharge(final PaymentSituation paymentSituation, final JSONObject params,
			final CouponInfo coupon, final String userQbId, final boolean skipAccount) {
		if (listener != null) {
			listener.on3rdPayPrepairStart();
		}

		GameLogUtils.d("Game3rdPartyOrderHelper", "recharge " + paymentSituation);

		if (userQbId == null) {//匿名登录
			sendMidasOrder(paymentSituation, null, coupon, params);
		} else {
			String qbOpenId = params.optString("sQBOpenid");

			this.paymentSituation = paymentSituation;
			this.rechargeParams = params;
			this.coupon = coupon;

			final GameUserInfo userInfo = GameAccountManager.getInstance()
					.getGameAccountByQbOpenId(qbOpenId);
			if (userInfo != null) {
				ValueCallback callback = new ValueCallback() {
					@Override
					public void onReceiveValue(Object value) {
						onTokenReceived((JSONObject) value);
					}

					public void onTokenReceived(JSONObject data) {
						GameLogUtils.d("Game3rdPartyOrderHelper", "get token " + data.toString());

						// Storing the token on the account lets sendMidasOrder's non-empty token
						// check pass.
						userInfo.tencentToken = data.optString("token");

						sendMidasOrder(paymentSituation, userInfo, coupon, params);

					}
				};
				serviceClient.getToken(userInfo.getLoginTypeString(), userInfo.tencentUin, callback);

			} else {
				if (listener != null) {
					listener.on3rdPayNeedRelogin();
				}
			}
		}
	}

	/**
	 * A signed-in order is sent only when the account reports logged in and has a non-empty token;
	 * otherwise the listener is asked to relogin, a 902 error is recorded and nothing is sent. An
	 * anonymous order turns retry off because refreshTokenAndRetry needs an account.
	 */
	private void sendMidasOrder(PaymentSituation paymentSituation, GameUserInfo userInfo,
			CouponInfo coupon, JSONObject params) {
		if (userInfo == null) {
			allowRetry = false;
			this.userInfo = null;
		} else {
			GameLogUtils.d("Game3rdPartyOrderHelper", "AccountInfo: " + userInfo.tencentUin + "  "
					+ userInfo.tencentToken);
			this.userInfo = userInfo;
			if (this.userInfo != null && this.userInfo.isLogined()
					&& !TextUtils.isEmpty(this.userInfo.tencentToken)) {
				// allowRetry is left as it is, so a 19 after the resend fails.
			} else {
				GameLogUtils.d("Game3rdPartyOrderHelper", "AccountInfo Invalid");
				if (listener != null) {
					listener.on3rdPayNeedRelogin();
				}

				GameStatEventInfo statEventInfo = GameStatEventInfo.createErrorStatEvent(
						8, 902, 0,
						"AccountInfo Invalid");
				GamePlayerStatistics.getInstance().statGameQuality(statEventInfo);
				return;
			}
		}

		// A JSONException is reported to the listener as failure -1, yet the trigger event below is
		// still recorded whether or not the request went out.
		try {
			GameLogUtils.d("Game3rdPartyOrderHelper", "mDoMidasOrder allow retry: " + allowRetry);

			JSONObject jsonProxy = GamePayRequestFactory.getMidasOderRequst(paymentSituation,
					userInfo, coupon, params, startInfo, serviceClient);

			GameLogUtils.d("Game3rdPartyOrderHelper", "jsonproxy :" + jsonProxy.toString());

			GameHttpsRequest request = new GameHttpsRequest();
			request.setServerName(GameUtils.getGamePayServer(startInfo));
			request.setFuncName("createMidasOrder");
			request.setHttpsCallBack(this);
			// The sign key is the account's qbOpenId, or the fixed string nologin for an anonymous
			// order.
			request.setSignKey(userInfo != null ? userInfo.qbOpenId : "nologin");
			request.put(jsonProxy);
			request.setTrustCertificate(false);

			GameHttpsRequestProxy.send(request);

			GameLogUtils.d(
					"Game3rdPartyOrderHelper",
					"wup - doRecharge "
							+ String.format("server:%s func:%s", request.getServerName(),
									request.getFuncName()));
		} catch (JSONException e) {
			e.printStackTrace();
			if (listener != null) {
				listener.on3rdPayFail(-1, e.getMessage());
			}
		}

		GameStatEventInfo statEventInfo = GameStatEventInfo
				.createTriggerStatEvent(8);
		GamePlayerStatistics.getInstance().statGameQuality(statEventInfo);
	}

	/**
	 * Takes the proxy JSON from onHttpsTaskSuccess or onHttpsTaskFail. A result equal to
	 * RET_SUCCESS dispatches on appType and records a success event with sResult and msg; any
	 * other result records a 900 error and reports result and msg as failure. A missing field such
	 * as appType or payUrl on the success path reports failure -1.
	 */
	private void handleQbRechargeResult(String result) {
		Game3rdPartyPayHelper gamePayHelper = new Game3rdPartyPayHelper(listener, context,
				serviceClient, startInfo, userInfo);

		GameLogUtils.d("Game3rdPartyOrderHelper", "QBPay.requestRechargeCallback:" + result);

		try {
			JSONObject json = new JSONObject(result);
			int res = json.getInt("result");
			if (res == GameResultCode.RET_SUCCESS) {
				int appType = json.getInt("appType");
				switch (appType) {
				case RECHARGE_PAY_PLAT_TYPE_DEFAULT:
				case RECHARGE_PAY_PLAT_TYPE_MIDAS_SDK:
				case RECHARGE_PAY_PLAT_TYPE_MIDAS_H5:
				case RECHARGE_PAY_PLAT_TYPE_MIDAS_ANOMYNOUS:
					// Example: appType 5 calls callMidas(payUrl, true), so the pay helper passes
					// no uin or token.
					gamePayHelper.callMidas(json.getString("payUrl"),
							appType == RECHARGE_PAY_PLAT_TYPE_MIDAS_ANOMYNOUS);
					break;

				case RECHARGE_PAY_PLAT_TYPE_WXPAY_APP:
				case RECHARGE_PAY_PLAT_TYPE_WXPAY_H5:
					gamePayHelper.callWxPay(json.getString("payParam"), json.getString("payUrl"));
					break;

				default:
					break;
				}

				GameStatEventInfo statEventInfo = GameStatEventInfo
						.createSuccessStatEvent(8);
				statEventInfo.extraErrCode = json.optInt("sResult", 0);
				statEventInfo.expand = json.optString("msg", "");
				GamePlayerStatistics.getInstance().statGameQuality(statEventInfo);
			} else {
				GameStatEventInfo statEventInfo = GameStatEventInfo.createErrorStatEvent(
						8, 900,
						json.optInt("sResult", 0), json.optString("msg", ""));
				GamePlayerStatistics.getInstance().statGameQuality(statEventInfo);

				listener.on3rdPayFail(res, json.optString("msg", ""));
			}
		} catch (JSONException e) {
			e.printStackTrace();

			GameStatEventInfo statEventInfo = GameStatEventInfo.createErrorStatEvent(
					8, 900, 0,
					e.getMessage());
			GamePlayerStatistics.getInstance().statGameQuality(statEventInfo);

			listener.on3rdPayFail(-1, e.getMessage());
		}
	}

	/**
	 * Only reached when allowRetry is true, which sendMidasOrder clears for an anonymous order, so
	 * userInfo is non-null here. A phase 1 event is recorded before the refresh, and a
	 * phase 2 event after it.
	 */
	private void refreshTokenAndRetry() {
		GameLogUtils.d("Game3rdPartyOrderHelper", "refreshAccountInfoAndRetry");

		GameStatEventInfo statEventInfo = new GameStatEventInfo();
		statEventInfo.eventType = 8;
		statEventInfo.eventResult = 4;
		statEventInfo.phase = 1;
		GamePlayerStatistics.getInstance().statGameQuality(statEventInfo);

		ValueCallback callback = new ValueCallback() {
			@Override
			public void onReceiveValue(Object value) {
				onTokenRefreshed((JSONObject) value);
			}

			public void onTokenRefreshed(JSONObject data) {
				GameLogUtils.d("Game3rdPartyOrderHelper", "refreshToken value" + data.toString());

				// A reply without result counts as -2, a failure. On 0 the saved order is resent
				// with the new token; otherwise need_relogin chooses between a relogin request
				// with a 902 error and a failure report carrying result with a 900 error.
				int result = data.optInt("result", -2);

				if (result == 0) {
					userInfo.tencentToken = data.optString("token");
					sendMidasOrder(paymentSituation, userInfo, coupon, rechargeParams);
				} else {
					if (data.optBoolean("need_relogin", false)) {
						GameLogUtils.d("Game3rdPartyOrderHelper", "onRefreshToken fail INVALIDATE");
						if (listener != null) {
							listener.on3rdPayNeedRelogin();
						}
						GameStatEventInfo statEventInfo = GameStatEventInfo.createErrorStatEvent(
								8, 902,
								data.optInt("errorCode"), "onRefreshToken fail INVALIDATE");
						GamePlayerStatistics.getInstance().statGameQuality(statEventInfo);
					} else {
						GameLogUtils.d("Game3rdPartyOrderHelper", "onRefreshToken fail OTHER ERROR");
						if (listener != null) {
							listener.on3rdPayFail(result, "onRefreshToken fail OTHER ERROR");
						}

						GameStatEventInfo statEventInfo = GameStatEventInfo.createErrorStatEvent(
								8, 900,
								data.optInt("errorCode"), "onRefreshToken fail OTHER ERROR");
						GamePlayerStatistics.getInstance().statGameQuality(statEventInfo);
					}
				}

				GameStatEventInfo statEventInfo = new GameStatEventInfo();
				statEventInfo.eventType = 8;
				statEventInfo.eventResult = 4;
				statEventInfo.phase = 2;
				statEventInfo.extraErrCode = result;
				GamePlayerStatistics.getInstance().statGameQuality(statEventInfo);

			}
		};

		// The refresh type is wx for a WeChat account and qq for any other.
		String type = userInfo.isWXAccount() ? "wx" : "qq";
		serviceClient.refreshToken(type, userInfo.tencentUin, callback);
	}

	/**
	 * Maps iResult to a result code: 0 success, 3 need-refresh-token, 19 a one-time token refresh,
	 * anything else failure. Any exception while reading the reply, such as a missing rsp, iResult
	 * or sErrMsg, reports failure -1.
	 */
	@Override
	public void onHttpsTaskSuccess(GameHttpsRequest request, GameHttpsResponse response) {
		try {
			String obj = response.getResponseData("rsp").toString();
			GameLogUtils.d("Game3rdPartyOrderHelper", "GamePay.handleResponse rsp=" + obj);

			JSONObject json = new JSONObject(obj);
			JSONObject proxy = new JSONObject();

			int iRet = json.getInt("iResult");
			if (iRet == 0) {
				proxy.put("result", GameResultCode.RET_SUCCESS);
			} else if (iRet == 3) {
				proxy.put("result", GameResultCode.RET_NEED_REFRESH_TOKEN);
			} else if (iRet == 19) {
				// 刷新票据后只重试一次
				if (allowRetry) {
					allowRetry = false;
					refreshTokenAndRetry();
					// Returning here leaves the listener waiting until the refreshed order gets
					// its own reply.
					return;
				}
				proxy.put("result", GameResultCode.RET_FAILED);
			} else {
				proxy.put("result", GameResultCode.RET_FAILED);
			}

			proxy.put("sResult", iRet);
			proxy.put("msg", json.getString("sErrMsg"));

			// Example: stParam {iPlatType 2, sUrl u, sParam p} gives appType 2, payUrl u and
			// payParam p, which become callWxPay(p, u); with no stParam, or no iPlatType, payUrl
			// comes from sMdsPayUrl and Midas is used.
			JSONObject payParam = json.optJSONObject("stParam");
			if (payParam == null) {
				proxy.put("payUrl", json.getString("sMdsPayUrl"));
				proxy.put("appType", RECHARGE_APP_TYPE_DEFAULT);
			} else {
				int iAppType = payParam.optInt("iPlatType", -1);
				proxy.put("appType", iAppType);
				if (iAppType == -1) {
					/*
					 * 没有iPlatType字段时使用米大师的支付地址
					 */
					proxy.put("payUrl", json.getString("sMdsPayUrl"));
				} else {
					proxy.put("payUrl", payParam.optString("sUrl", ""));
					proxy.put("payParam", payParam.optString("sParam", ""));
				}
			}

			handleQbRechargeResult(proxy.toString());
		} catch (Throwable t) {
			t.printStackTrace();
			if (listener != null) {
				listener.on3rdPayFail(-1, t.getMessage());
			}
		}
	}

	@Override
	public void onHttpsTaskFail(GameHttpsRequest request) {
		GameLogUtils.d("Game3rdPartyOrderHelper", "GamePay.handleHttpsPostException");
		try {
			int httpRspCode = request.getHttpRspCode();
			String failedReason = request.getFailedReason();

			JSONObject json = new JSONObject();
			json.put("result", httpRspCode);
			json.put("msg", failedReason);

			handleQbRechargeResult(json.toString());
		} catch (Throwable t) {
			t.printStackTrace();
			if (listener != null) {
				listener.on3rdPayFail(-1, t.getMessage());
			}
		}
	}

	@Override
	public void onHttpsAlert(GameHttpsRequest httpsRequest) {
		// Certificate problems are shown in a dialog using the default certificate listener.
		GameHttpsCertificatesUtils.showCertificateNotifyDialog(context, httpsRequest,
				GameHttpsCertificatesUtils.getDefaultUserCertificatesListener());
	}

}
