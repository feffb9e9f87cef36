/*
 * A single hook whose answer comes through the startDownload callback rather than a return value;
 * the loader delegate is passed along too.
 */
package com.tencent.mtt.game.export;

import android.webkit.ValueCallback;

/**
 * Optional host hooks. onNeedDownloadEngine asks the host before the engine package is downloaded
 * (ask is true on a mobile network); the host answers through startDownload.
 */
public interface IGamePlayerClientExtension
{
	void onNeedDownloadEngine(long size, boolean ask, IGamePlayerClient.GameEngineLoaderDelegate delegate, ValueCallback<Boolean> startDownload);
}
