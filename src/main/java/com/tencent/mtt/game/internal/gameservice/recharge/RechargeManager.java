/*
 * Starts a recharge from the game menu through Game3rdPartyOrderHelper and posts its outcome as a
 * toast with GameUtils.postToast. The singleton's mRecharging flag is set when a recharge starts
 * and cleared only by ToastListener when one of the four outcomes arrives; while the flag is set,
 * startRecharge returns at once. getPortalRechargeUrl is a separate static helper that fills the
 * portal page template for the current environment.
 */
package com.tencent.mtt.game.internal.gameservice.recharge;

import android.app.Activity;
import android.content.Context;

import com.tencent.mtt.game.base.utils.GameCommonUtils;
import com.tencent.mtt.game.base.utils.GameEnvUtils;
import com.tencent.mtt.game.base.utils.GameLogUtils;
import com.tencent.mtt.game.base.utils.GameResUtils;
import com.tencent.mtt.game.export.GameStartInfo;
import com.tencent.mtt.game.export.gameservice.IGamePlayerDefaultServiceClient;
import com.tencent.mtt.game.export.utils.GameUtils;
import com.tencent.mtt.game.export.utils.info.GameUserInfo;
import com.tencent.mtt.game.internal.gameservice.pay.Game3rdPartyOrderHelper;
import com.tencent.mtt.game.internal.gameservice.pay.IGame3rdPayListener;
import com.tencent.mtt.game.internal.gameservice.pay.PaymentSituation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The menu's recharge: one order and payment at a time for the game's account, whose outcome is
 * toasted. A recharge asked for while one is under way is dropped.
 */
public class RechargeManager
{
	private static final String TAG = "RechargeManager";
	private static final String PORTAL_RECHARGE_URL = "http://games.example/?ch=003503&qbid=%s&nickname=%s#/recharge";
	private static final String PORTAL_RECHARGE_URL_TEST = "http://games-test.example/?ch=003503&qbid=%s&nickname=%s#/recharge";

	private static RechargeManager sInstance;

	/**
	 * Written by startRecharge and by the listener's outcome callbacks; it is volatile so each
	 * sees the other's last write.
	 */
	private volatile boolean mRecharging;

	public static synchronized RechargeManager getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new RechargeManager();
		}
		return sInstance;
	}

	/** The portal's recharge page for the user (empty qbId and nickname: the page asks to log in). */
	public static String getPortalRechargeUrl(String qbId, String nickName)
	{
		// Environment 0 picks the first template and any other value picks the test one. The qbId
		// goes in as given, and only the nickname is URL-encoded.
		String url = GameEnvUtils.getGameEnv() == 0 ? PORTAL_RECHARGE_URL : PORTAL_RECHARGE_URL_TEST;
		return String.format(url, qbId, GameCommonUtils.encodeURL(nickName));
	}

	/**
	 * userInfo must not be null, because its fields are read before the helper is built.
	 */
	public void startRecharge(GameStartInfo startInfo, IGamePlayerDefaultServiceClient client, GameUserInfo userInfo,
			Activity activity)
	{
		if (mRecharging)
		{
			GameLogUtils.d(TAG, "a recharge is under way, dropped");
			return;
		}
		mRecharging = true;
		JSONObject params = new JSONObject();
		try
		{
			params.put("sQBOpenid", userInfo.qbOpenId);
		} catch (JSONException e)
		{
			// JSONObject.put fails only on a null key or a non-finite number, and neither can
			// occur here, so the checked exception is rethrown unchecked.
			throw new IllegalStateException(e);
		}
		// Each recharge gets a new helper and a new listener, and the activity serves as the
		// context of both.
		Game3rdPartyOrderHelper helper = new Game3rdPartyOrderHelper(new ToastListener(activity), activity, client,
				startInfo);
		// A qbId always takes the logged-in path: the account is found by its qbOpenId.
		helper.recharge(new PaymentSituation(), params, null, userInfo.qbId == null ? "" : userInfo.qbId, false);
	}

	/**
	 * Turns each outcome into a resource string and ends the recharge; the two prepare callbacks
	 * do nothing.
	 */
	private class ToastListener implements IGame3rdPayListener
	{
		private final Context mContext;

		ToastListener(Context context)
		{
			mContext = context;
		}

		@Override
		public void on3rdPayPrepairStart()
		{
		}

		@Override
		public void on3rdPayPrepaired()
		{
		}

		@Override
		public void on3rdPaySuccess(int result)
		{
			finish(GameResUtils.getString("game_pay_success"));
		}

		@Override
		public void on3rdPayFail(int code, String msg)
		{
			// For example, code 5 with a null msg fills the fail template with 5 and "".
			finish(String.format(GameResUtils.getString("game_pay_fail"), code, msg == null ? "" : msg));
		}

		@Override
		public void on3rdPayCancel()
		{
			finish(GameResUtils.getString("game_pay_cancel"));
		}

		@Override
		public void on3rdPayNeedRelogin()
		{
			finish(GameResUtils.getString("game_pay_need_relogin"));
		}

		private void finish(String text)
		{
			GameLogUtils.d(TAG, "recharge outcome: " + text);
			// Cleared before the toast is posted, so another recharge can start from this point
			// on.
			mRecharging = false;
			GameUtils.postToast(mContext, text);
		}
	}
}
