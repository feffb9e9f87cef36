/*
 * Runs one game login in three steps. startLogin asks GameLoginUtils for the host's cached account
 * of the requested type. loginGameCenter then shows a loading dialog and starts a
 * GameLoginGameCenterController. onGameCenterLoginFinish hides the dialog and, on success, saves
 * the game's auth, marks the game logged in and notifies the login listeners. The request data,
 * service client and result listener must all be set before startLogin. Every path ends in answer,
 * which makes sure the listener hears only once.
 */
package com.tencent.mtt.game.internal.gameservice.account;

import android.app.Activity;
import android.content.Context;
import android.webkit.ValueCallback;

import com.tencent.mtt.game.base.utils.GameLogUtils;
import com.tencent.mtt.game.export.gameservice.IGamePlayerDefaultServiceClient;
import com.tencent.mtt.game.export.utils.info.GameResultCode;
import com.tencent.mtt.game.export.utils.info.GameUserInfo;
import com.tencent.mtt.game.internal.gameplayer.utils.ThreadUtils;

/**
 * One login of a game with the host's account of the requested type: asks the host for that
 * account, logs it in to the game center (with a loading dialog over an Activity meanwhile), and on
 * success saves the game's auth, marks the game logged in and tells the login listeners. The
 * listener is answered once.
 */
public class GameLoginController implements IGameLoginController
{
	private static final String TAG = "GameLoginController";

	public interface OnLoginResultListener
	{
		void onLoginResult(IGameLoginController.LoginResultData data);
	}

	private final Context context;
	/**
	 * Read in startLogin and passed to the game-center controller, so it must be set first.
	 */
	private IGameLoginController.LoginRequestData requestData;
	private IGamePlayerDefaultServiceClient serviceClient;
	private OnLoginResultListener resultListener;
	/** The host's account being logged in. */
	private GameUserInfo account;
	private GameLoadingDialog loadingDialog;
	/**
	 * Guarded by the synchronized answer, so a second result is logged but never delivered.
	 */
	private boolean answered;

	public GameLoginController(Context context)
	{
		this.context = context;
	}

	public void setLoginRequestData(IGameLoginController.LoginRequestData data)
	{
		requestData = data;
	}

	public void setServiceClient(IGamePlayerDefaultServiceClient client)
	{
		serviceClient = client;
	}

	public void setOnLoginResultListener(OnLoginResultListener listener)
	{
		resultListener = listener;
	}

	public void startLogin()
	{
		GameLogUtils.d(TAG, "startLogin loginType:" + requestData.loginType + " appid:" + requestData.appid);
		GameLoginUtils.getCachedAccountInfo(requestData.loginType, serviceClient, new ValueCallback<GameUserInfo>()
		{
			@Override
			public void onReceiveValue(GameUserInfo hostAccount)
			{
				// With no host account the login fails at once, and no dialog is ever shown.
				if (hostAccount == null)
				{
					answer(new IGameLoginController.LoginResultData(GameResultCode.RET_FAILED,
							"no host account of type " + requestData.loginType));
				} else
				{
					loginGameCenter(hostAccount);
				}
			}
		});
	}

	private void loginGameCenter(GameUserInfo hostAccount)
	{
		// Kept because the game-center answer lacks tencentUin and type, so they are taken from
		// here when the auth is built.
		account = hostAccount;
		showLoading();
		GameLoginGameCenterController controller = new GameLoginGameCenterController(context, account, requestData);
		controller.setGamePlayerDefaultServiceClient(serviceClient);
		controller.setOnLoginFinishListener(new GameLoginGameCenterController.OnLoginFinishListener()
		{
			@Override
			public void onLoginFinish(IGameLoginController.LoginResultData data)
			{
				onGameCenterLoginFinish(data);
			}
		});
		controller.login();
	}

	private void onGameCenterLoginFinish(IGameLoginController.LoginResultData data)
	{
		// The dialog is hidden for both success and failure, before the listener is told.
		hideLoading();
		if (data.result == GameResultCode.RET_SUCCESS)
		{
			// Merges the answer's identity with the host account's uin and type. valid = 0 marks
			// the auth as logged in, and logout later sets it to 1.
			GameUserInfo auth = new GameUserInfo();
			auth.qbId = data.qbId;
			auth.qbOpenId = data.qbopenid;
			auth.nickName = data.nickName;
			auth.avatarUrl = data.avatarUrl;
			auth.tencentUin = account.tencentUin;
			auth.type = account.type;
			auth.valid = 0;
			// Stored under the appid from the answer, not the one from the request.
			GameAccountManager.getInstance().saveGameAuthInfo(data.appid, auth);
			GameAccountManager.getInstance().setCurrentGameLogined(true);
			// Saving and flagging come before firing, so listeners already see the saved auth and
			// the logged-in state.
			GameAccountManager.getInstance().fireOnLoginListeners(data.qbId, data.qbopenid, data.nickName);
		}
		answer(data);
	}

	/**
	 * A failure before or after the game-center step reaches the listener at most once.
	 */
	private synchronized void answer(IGameLoginController.LoginResultData data)
	{
		GameLogUtils.d(TAG, "login result:" + data.result + " " + data.msg);
		if (!answered)
		{
			answered = true;
			resultListener.onLoginResult(data);
		}
	}

	private void showLoading()
	{
		// The dialog needs an Activity. With any other context none is shown, and hideLoading then
		// finds loadingDialog null.
		if (!(context instanceof Activity))
		{
			return;
		}
		ThreadUtils.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// loadingDialog is only read and written inside runnables given to
				// ThreadUtils.runOnUiThread.
				loadingDialog = new GameLoadingDialog(context);
				loadingDialog.show();
			}
		});
	}

	private void hideLoading()
	{
		ThreadUtils.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (loadingDialog != null)
				{
					loadingDialog.dismiss();
					loadingDialog = null;
				}
			}
		});
	}
}
