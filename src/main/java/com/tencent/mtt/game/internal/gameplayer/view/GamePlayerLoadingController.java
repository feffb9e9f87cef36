/*
 * Stands between the player's load callbacks and the loading view. Game-info callbacks and
 * onGamePrepareProgress write texts and errors into the view. mErrorType and mDelegate record what
 * a later button click should act on. A click is decided from the view id, with the error type or
 * loading state captured at click time, and the action is posted to the main looper. The view's
 * own base and loading status decide whether a progress report may still change the screen.
 */
package com.tencent.mtt.game.internal.gameplayer.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.mtt.game.base.utils.GameLogUtils;
import com.tencent.mtt.game.export.IGamePlayerClient.GameEngineLoaderDelegate;

import org.json.JSONObject;

/**
 * Owns the loading screen and maps the player's start steps onto it: 1 information, 2 engine
 * download size, 3 download progress, 4 installing, 5 and 7 game loading; -1/-5 engine load error,
 * -2 load error, -3 space short, -6 engine init error. An error stays on screen until its button
 * is clicked or a new start begins. Button clicks run after the view has handled them: retryable
 * errors load again (the engine loader's retry for the engine's own failures, else the error
 * listener's onRetryLoad), "关闭" shuts the player down, an engine init error reboots; pause and
 * continue go to the engine loader.
 */
public class GamePlayerLoadingController
{
	public enum BaseStatus
	{
		NONE, GAME_LOADING, GAME_ERROR
	}

	public enum ErrorType
	{
		NONE, LOAD_ERROR, ENGINEFRAMEWORK_LOAD_ERROR, ERROR_GAME_IMFORATION, RUNTIME_GAME_LOADING_ERROR, PLUGIN_LOAD_ERROR, CPU_UNSUPPORT, SPACE_NOT_ENOUGHT_ERROR, ENGINE_INIT_ERROR
	}

	public enum LoadingStatus
	{
		NONE, IMFORATION_START, PLUGIN_LOADING, PLUGIN_LOADING_PAUSE, PLUGIN_INSTALLING, RUNTIME_GAME_LOADING
	}

	/** Ids the loading view gives its retry button and its pause/continue text. */
	private static final int ID_RETRY = 0;
	private static final int ID_PAUSE = 2;

	private final GamePlayerLoadingViewBase mView;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private IGamePlayerLoadingErrorListener mErrorListener;
	/**
	 * Latest engine loader delegate, refreshed on every progress report; null until the first
	 * report.
	 */
	private GameEngineLoaderDelegate mDelegate;
	/**
	 * Mirrors the error on screen; reset to NONE by onGameInfoStart and by an engine retry.
	 */
	private ErrorType mErrorType = ErrorType.NONE;
	/** The last load error came from a game already running in the engine (its network failed). */
	private boolean mLoadErrorInGame;

	public GamePlayerLoadingController(Context context)
	{
		// The concrete view is chosen here; everything else goes through
		// GamePlayerLoadingViewBase.
		mView = new GamePlayerLoadingView(context);
		mView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onViewClick(v.getId());
			}
		});
	}

	public void setX5GamePlayerLoadingErrorListener(IGamePlayerLoadingErrorListener listener)
	{
		mErrorListener = listener;
	}

	public void doAttachLoadview(ViewGroup parent, ViewGroup.LayoutParams params)
	{
		// A second attach does nothing while the view still has a parent.
		if (mView.getParent() == null)
		{
			parent.addView(mView, params);
		}
	}

	public void doDettachView(ViewGroup parent)
	{
		parent.removeView(mView);
	}

	public boolean isShowing()
	{
		// Showing means attached, whatever state the view displays.
		return mView.getParent() != null;
	}

	public ErrorType getErrorType()
	{
		return mErrorType;
	}

	public void setErrorText(ErrorType type, String name)
	{
		mErrorType = type;
		mView.setErrorText(type, name);
	}

	public void onGameInfoStart()
	{
		mErrorType = ErrorType.NONE;
		// After this a click on the error button finds NONE and does nothing until a new error is
		// set.
		mView.setLoadingText(LoadingStatus.IMFORATION_START, "", 0);
	}

	public void onGameInfoGet()
	{
		// The information text stays until the engine load reports its first step.
		GameLogUtils.d("GamePlayerLoadingController", "onGameInfoGet");
	}

	public void onGameInfoFail()
	{
		setErrorText(ErrorType.ERROR_GAME_IMFORATION, "");
	}

	public void onGameInfoCpuUnSupport()
	{
		setErrorText(ErrorType.CPU_UNSUPPORT, "");
	}

	public void onGamePrepareProgress(int step, int progress, String name, GameEngineLoaderDelegate delegate, JSONObject args)
	{
		// Stored before the error check, so a retry after an error uses the delegate from the
		// latest report.
		mDelegate = delegate;
		// While an error shows, every progress report is ignored until onErrorButton sets the base
		// status back to loading.
		if (mView.getBaseType() == BaseStatus.GAME_ERROR)
		{
			return;
		}
		// A download paused by the user reports its stop as a failure, and late progress may follow.
		if (mView.getLoadingType() == LoadingStatus.PLUGIN_LOADING_PAUSE && (step == 2 || step == 3 || step == -1))
		{
			return;
		}
		switch (step)
		{
			case 1:
				mView.setLoadingText(LoadingStatus.IMFORATION_START, name, 0);
				break;
			case 2:
				// For step 2, progress carries the download size; for step 3 it carries the
				// percent.
				mView.setDownloadSize(progress);
				mView.setLoadingText(LoadingStatus.PLUGIN_LOADING, name, 0);
				break;
			case 3:
				mView.setLoadingText(LoadingStatus.PLUGIN_LOADING, name, progress);
				break;
			case 4:
				mView.setLoadingText(LoadingStatus.PLUGIN_INSTALLING, name, 0);
				break;
			case 5:
			case 7:
				mView.setLoadingText(LoadingStatus.RUNTIME_GAME_LOADING, name, progress);
				break;
			case -1:
			case -5:
				setErrorText(ErrorType.PLUGIN_LOAD_ERROR, name);
				break;
			case -2:
				// Without a running config the run itself failed; with one, the engine's game load did.
				mLoadErrorInGame = args != null;
				setErrorText(ErrorType.LOAD_ERROR, name);
				break;
			case -3:
				setErrorText(ErrorType.SPACE_NOT_ENOUGHT_ERROR, name);
				break;
			case -6:
				setErrorText(ErrorType.ENGINE_INIT_ERROR, name);
				break;
			// Other steps, such as 6 or -4, leave the screen unchanged.
			default:
				break;
		}
	}

	private void onViewClick(int id)
	{
		if (id == ID_RETRY)
		{
			// Captured now, because mErrorType may change before the posted runnable runs.
			final ErrorType type = mErrorType;
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					onErrorButton(type);
				}
			});
		} else if (id == ID_PAUSE)
		{
			final GameEngineLoaderDelegate delegate = mDelegate;
			// Decided at click time. A running download is paused, a paused one continues, and in
			// any other state the click does nothing.
			final boolean pause = mView.getLoadingType() == LoadingStatus.PLUGIN_LOADING;
			final boolean resume = mView.getLoadingType() == LoadingStatus.PLUGIN_LOADING_PAUSE;
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (pause)
					{
						delegate.pauseDownload();
					} else if (resume)
					{
						// A paused download continues through the delegate's retry.
						delegate.retry();
					}
				}
			});
		}
	}

	private void onErrorButton(ErrorType type)
	{
		if (type == ErrorType.NONE)
		{
			return;
		}
		// These two errors cannot be retried, so their button closes the player.
		if (type == ErrorType.CPU_UNSUPPORT || type == ErrorType.SPACE_NOT_ENOUGHT_ERROR)
		{
			mErrorListener.onShuttdown();
			return;
		}
		if (type == ErrorType.ENGINE_INIT_ERROR)
		{
			mErrorListener.onRetryReboot();
			return;
		}
		// Switching back to loading first lets the following progress reports through
		// onGamePrepareProgress.
		mView.setBaseStatus(BaseStatus.GAME_LOADING);
		boolean engineRetry = type == ErrorType.PLUGIN_LOAD_ERROR || (type == ErrorType.LOAD_ERROR && mLoadErrorInGame);
		if (engineRetry)
		{
			// Example: a LOAD_ERROR from step -2 with args set takes this path; without args it
			// goes to onRetryLoad and mErrorType stays set.
			mErrorType = ErrorType.NONE;
			mDelegate.retry();
		} else
		{
			// The listener reads getErrorType() to choose how to load again.
			mErrorListener.onRetryLoad();
		}
	}
}
