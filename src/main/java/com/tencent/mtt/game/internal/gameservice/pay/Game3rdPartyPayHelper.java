/*
 * Starts the payment chosen after an order is created and reports how it ends. callMidas and
 * callWxPay pack their arguments and post them to a Handler on the main looper, where
 * handleMessage records trigger event 9 and opens Midas, in a GamePayWebViewDialog or through the
 * host's Midas SDK, or WeChat pay. Results from the dialog and from both service-client callbacks
 * meet in notifyPayFinish, which calls the listener and records the final event 9.
 */
package com.tencent.mtt.game.internal.gameservice.pay;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.tencent.mtt.game.base.utils.GameCommonUtils;
import com.tencent.mtt.game.base.utils.GameEnvUtils;
import com.tencent.mtt.game.base.utils.GameLogUtils;
import com.tencent.mtt.game.export.GameStartInfo;
import com.tencent.mtt.game.export.gameservice.IGamePlayerDefaultServiceClient;
import com.tencent.mtt.game.export.stat.GamePlayerStatistics;
import com.tencent.mtt.game.export.utils.info.GameStatEventInfo;
import com.tencent.mtt.game.export.utils.info.GameUserInfo;

import org.json.JSONObject;

/**
 * QB游戏第三方支付
 */
public class Game3rdPartyPayHelper implements Handler.Callback,
		GamePayWebViewDialog.PayWebViewDialogListener {

	/**
	 * Outcome codes shared by notifyPayFinish, the dialog's onPayFinish and the result field of
	 * the service client's pay replies.
	 */
	public static final int RET_SUCCESS = 0;
	public static final int RET_CANCEL = -1;
	public static final int RET_FAILED = -2;
	public static final int RET_NEED_RELOGIN = -3;

	private Handler handler;

	/**
	 * Set by cancel and checked only before opening the H5 dialog, so it does not stop SDK or
	 * WeChat payments.
	 */
	private boolean cancelled;

	private GamePayWebViewDialog webViewDialog;

	IGame3rdPayListener listener;

	private Context context;

	private IGamePlayerDefaultServiceClient serviceClient;
	private GameStartInfo startInfo;

	GameUserInfo userInfo;

	public Game3rdPartyPayHelper(IGame3rdPayListener listener, Context context,
			IGamePlayerDefaultServiceClient client, GameStartInfo startInfo, GameUserInfo userInfo) {
		this.context = context;
		this.listener = listener;
		this.serviceClient = client;
		this.startInfo = startInfo;
		this.userInfo = userInfo;
		// Posting to the main looper runs the dialog and the service-client pay calls on the main
		// thread, whatever thread calls callMidas or callWxPay.
		handler = new Handler(Looper.getMainLooper(), this);
	}

	@Override
	public boolean handleMessage(Message message) {
		// what 0 carries MidasParams and what 1 WxPayParams; any other message returns false,
		// leaving it unhandled.
		if (message.what == 0) {
			//Midas支付
			MidasParams params = (MidasParams) message.obj;

			GameStatEventInfo statEventInfo = GameStatEventInfo
					.createTriggerStatEvent(9);
			if (userInfo != null) {
				statEventInfo.qbopenid = userInfo.qbOpenId;
				statEventInfo.loginType = userInfo.type;
			}
			GamePlayerStatistics.getInstance().statGameQuality(statEventInfo);

			if (params.useWebView) {//使用H5米大师

				// A second message while a dialog is showing, or any after cancel, is dropped.
				if ((webViewDialog != null && webViewDialog.isShowing()) || cancelled) {
					return true;
				}

				webViewDialog = new GamePayWebViewDialog(context);
				webViewDialog.setMidasPayListener(this);
				webViewDialog.setUrl(params.payUrl);
				if (!params.skipAccount) {
					webViewDialog.setUinAndToken(params.tencentUin, params.tencentToken,
							params.loginType);
				}
				// The dialog reports back through onPayPrepair, onPayFinish and
				// shouldOverrideSmsBehavior, since this object was set as its listener.
				webViewDialog.prepair();

			} else {//使用SDK米大师

				boolean isTestEnv = false;
				if (startInfo != null) {
					isTestEnv = startInfo.sandboxEnv == 1;
				}

				// Test mode is on when sandboxEnv is 1 or the game environment is nonzero;
				// sandboxEnv 0 with environment 2 still gives true.
				isTestEnv = GameEnvUtils.getGameEnv() != 0 ? true
						: isTestEnv;

				//平台
				final String platform = userInfo.getLoginTypeString();
				final String openId = params.tencentUin;
				final String metaData = params.queryParams;

				ValueCallback payCallback = new ValueCallback() {

					@Override
					public void onReceiveValue(Object value) {
						onPayResult((JSONObject) value);
					}

					// Maps result: 0 success, -1 cancel, -3 relogin, anything else or missing
					// failure; errorCode is then replaced by the reply's own errorCode. Example:
					// {result -5, errorCode 1002, msg x} becomes notifyPayFinish(-2, x, 1002),
					// reported as on3rdPayFail(1002, x). A null reply is a failure with code 0 and
					// an empty message.
					public void onPayResult(JSONObject data) {
						int result = RET_FAILED;
						int errorCode = 0;
						String retMsg = "";

						if (data != null) {
							errorCode = data.optInt("result", RET_FAILED);
							if (errorCode == RET_SUCCESS) {
								result = RET_SUCCESS;
							} else if (errorCode == RET_CANCEL) {
								result = RET_CANCEL;
							} else {
								result = errorCode == RET_NEED_RELOGIN ? RET_NEED_RELOGIN : RET_FAILED;
							}
							retMsg = data.optString("msg");
							errorCode = data.optInt("errorCode", 0);
						}

						notifyPayFinish(result, retMsg, errorCode);

					}

				};

				serviceClient.doPayMidasOrder(platform, openId, serviceClient.getHostMidasOfferId(),
						metaData, isTestEnv, payCallback);
			}

			return true;
		} else if (message.what == 1) { //微信支付

			GameStatEventInfo statEventInfo = GameStatEventInfo
					.createTriggerStatEvent(9);
			if (userInfo != null) {
				statEventInfo.qbopenid = userInfo.qbOpenId;
				statEventInfo.loginType = userInfo.type;
			}
			GamePlayerStatistics.getInstance().statGameQuality(statEventInfo);

			boolean isTestEnv = false;
			if (startInfo != null) {
				isTestEnv = startInfo.sandboxEnv == 1;
			}

			isTestEnv = GameEnvUtils.getGameEnv() != 0 ? true : isTestEnv;

			WxPayParams params = (WxPayParams) message.obj;

			ValueCallback payCallback = new ValueCallback() {

				@Override
				public void onReceiveValue(Object value) {
					onPayResult((JSONObject) value);
				}

				// Same mapping as the Midas SDK reply.
				public void onPayResult(JSONObject data) {
					int result = RET_FAILED;

					int errorCode = 0;
					String retMsg = "";

					if (data != null) {
						errorCode = data.optInt("result", RET_FAILED);
						if (errorCode == RET_SUCCESS) {
							result = RET_SUCCESS;
						} else if (errorCode == RET_CANCEL) {
							result = RET_CANCEL;
						} else {
							result = errorCode == RET_NEED_RELOGIN ? RET_NEED_RELOGIN : RET_FAILED;
						}
						retMsg = data.optString("msg");
						errorCode = data.optInt("errorCode", 0);
					}
					notifyPayFinish(result, retMsg, errorCode);
				}

			};
			serviceClient.doPayWxPayOrder(params.payParam, params.payUrl, isTestEnv, payCallback);
			return true;
		}

		return false;
	}

	public void cancel() {
		cancelled = true;
	}

	/**
	 * A URL containing params= is kept as payUrl, and the decoded params query value becomes
	 * queryParams, falling back to the whole URL if that fails; any other string becomes
	 * queryParams with an empty payUrl. The H5 dialog is used when the host lacks Midas support or
	 * has no offer ID.
	 */
	public void callMidas(String tencentUrl, boolean skipAccount) {
		MidasParams params = new MidasParams();
		params.skipAccount = skipAccount;

		if (tencentUrl.contains("params=")) {
			params.payUrl = tencentUrl;

			Uri uri = Uri.parse(tencentUrl);
			if (uri != null) {
				try {
					params.queryParams = GameCommonUtils.urlDecode(uri.getQueryParameter("params"));
				} catch (Throwable t) {
					t.printStackTrace();
					params.queryParams = tencentUrl;
				}
			} else {
				params.queryParams = tencentUrl;
			}

		} else {
			params.queryParams = tencentUrl;
			params.payUrl = "";
		}

		if (!serviceClient.getHostMidasSupport()
				|| TextUtils.isEmpty(serviceClient.getHostMidasOfferId())) {
			params.useWebView = true;
		} else {
			params.useWebView = false;
		}

		// Account fields are copied only for a signed-in order, which needs userInfo non-null.
		if (!params.skipAccount) {
			params.tencentUin = userInfo.tencentUin;
			params.tencentToken = userInfo.tencentToken;
			params.loginType = userInfo.type;
		}

		Message msg = handler.obtainMessage(0);
		msg.obj = params;
		handler.sendMessage(msg);
	}

	public void callWxPay(String payParam, String payUrl) {
		WxPayParams params = new WxPayParams();
		params.payParam = payParam;
		params.payUrl = payUrl;

		Message msg = handler.obtainMessage(1);
		msg.obj = params;
		handler.sendMessage(msg);
	}

	/**
	 * Cancel records error event 9 with code 0, success records a success event, and anything else
	 * records a 1000 error carrying msg and errorCode, relogin included.
	 */
	void notifyPayFinish(int result, String msg, int errorCode) {
		GameLogUtils.d("Game3rdPartyPayHelper", "onPayFinish: " + result + "  " + msg);

		if (result == RET_CANCEL) {
			if (listener != null) {
				listener.on3rdPayCancel();
			}

			GameStatEventInfo statEventInfo = GameStatEventInfo.createErrorStatEvent(
					9, 0);
			GamePlayerStatistics.getInstance().statGameQuality(statEventInfo);
		} else if (result == RET_SUCCESS) {
			if (listener != null) {
				listener.on3rdPaySuccess(RET_SUCCESS);
			}

			GameStatEventInfo statEventInfo = GameStatEventInfo
					.createSuccessStatEvent(9);
			GamePlayerStatistics.getInstance().statGameQuality(statEventInfo);
		} else {
			if (listener != null) {
				if (result == RET_NEED_RELOGIN) {
					listener.on3rdPayNeedRelogin();
				} else {
					listener.on3rdPayFail(errorCode, msg);
				}
			}

			GameStatEventInfo statEventInfo = GameStatEventInfo.createErrorStatEvent(
					9, 1000);
			statEventInfo.expand = msg;
			statEventInfo.extraErrCode = errorCode;

			GamePlayerStatistics.getInstance().statGameQuality(statEventInfo);
		}
	}

	@Override
	public void onPayFinish(int result, String msg, int errorCode) {
		notifyPayFinish(result, msg, errorCode);
	}

	@Override
	public void onPayPrepair() {
		if (listener != null) {
			listener.on3rdPayPrepaired();
		}
	}

	@Override
	public boolean shouldOverrideSmsBehavior(String url, String msg) {
		if (serviceClient != null) {
			return serviceClient.shouldOverrideSmsBehavior(url, msg);
		}

		return false;
	}

	/**
	 * Payload of message 0, filled by callMidas; the account fields stay unset when skipAccount is
	 * true.
	 */
	private class MidasParams {

		public boolean useWebView;
		public String payUrl;
		public String queryParams;
		public String tencentUin;
		public String tencentToken;
		public int loginType;
		public boolean skipAccount;
	}

	private class WxPayParams {

		public String payParam;
		public String payUrl;
	}
}
