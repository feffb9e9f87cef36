/*
 * Abstract RelativeLayout that fixes what the loading controller may do to a loading screen. The
 * controller writes texts, the download size and progress through the setters, and reads back the
 * base, error and loading status. Implementations must keep those statuses current, because the
 * controller's checks for a shown error and for a paused download depend on getBaseType and
 * getLoadingType.
 */
package com.tencent.mtt.game.internal.gameplayer.view;

import android.content.Context;
import android.widget.RelativeLayout;

import com.tencent.mtt.game.internal.gameplayer.view.GamePlayerLoadingController.BaseStatus;
import com.tencent.mtt.game.internal.gameplayer.view.GamePlayerLoadingController.ErrorType;
import com.tencent.mtt.game.internal.gameplayer.view.GamePlayerLoadingController.LoadingStatus;

/** What the loading controller drives on a loading screen. */
public abstract class GamePlayerLoadingViewBase extends RelativeLayout
{
	public GamePlayerLoadingViewBase(Context context)
	{
		super(context);
	}

	/**
	 * The controller relies on GAME_ERROR here to ignore progress while an error shows.
	 */
	public abstract BaseStatus getBaseType();

	public abstract ErrorType getErrorType();

	public abstract LoadingStatus getLoadingType();

	public abstract void setBaseStatus(BaseStatus status);

	public abstract void setTips(String tips);

	public abstract void setLoadingText(LoadingStatus status, String params, int progress);

	public abstract void setErrorText(ErrorType errorType, String packageName);

	public abstract void setDownloadSize(float downloadSize);

	public abstract void addLoadingTextView(boolean isCreate, boolean isShowPauseText);

	public abstract void removeLoadingTextView();

	public abstract void addErrorRetryTextView(ErrorType errorType);
}
