/*
 * Receives the loaded engine's callbacks and forwards each one as a single GamePlayer call. Each
 * call is posted through ThreadUtils.runOnUiThread so that GamePlayer changes its views on the
 * main thread, whatever thread the engine calls from. The engine name and jar and so paths are
 * kept only for the log lines.
 */
package com.tencent.mtt.game.internal.gameplayer;

import android.content.Context;

import com.tencent.mtt.game.base.utils.GameLogUtils;
import com.tencent.mtt.game.internal.gameplayer.utils.ThreadUtils;
import com.tencent.smtt.gameengine.IGameEngineRuntimeProxy;

/**
 * What the loaded engine reports, relayed to the player on the main thread: load progress, game
 * ready and network error while loading.
 */
public class GameEngineProxy implements IGameEngineRuntimeProxy
{
	private static final String TAG = "GameEngineProxy";

	private final GamePlayer mGamePlayer;
	private String mEngineName;
	private String mJarPath;
	private String mSoPath;

	public GameEngineProxy(GamePlayer gamePlayer, Context context, String engineName)
	{
		mGamePlayer = gamePlayer;
		mEngineName = engineName;
	}

	public void setGameEngineName(String engineName)
	{
		mEngineName = engineName;
	}

	public void setJarSoPath(String jarPath, String soPath)
	{
		mJarPath = jarPath;
		mSoPath = soPath;
	}

	@Override
	public void onGameLoadProgress(final int progress)
	{
		// progress is final so that the posted Runnable can capture it. Progress calls are not
		// logged.
		ThreadUtils.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mGamePlayer.showLoadingViewForRuntimeLoadGame(progress);
			}
		});
	}

	@Override
	public void onGameReady()
	{
		GameLogUtils.d(TAG, "onGameReady engine:" + mEngineName + " jar:" + mJarPath + " so:" + mSoPath);
		ThreadUtils.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Posted, not called directly, so the game view is shown on the main thread after
				// any progress updates already queued there.
				mGamePlayer.showGameView();
			}
		});
	}

	@Override
	public void onNetworkError()
	{
		GameLogUtils.d(TAG, "onNetworkError engine:" + mEngineName);
		ThreadUtils.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mGamePlayer.showNetworkErrForLoadingGame();
			}
		});
	}
}
