/*
 * Callbacks of one load in the order GamePlayerEngineDownloader makes them: onPrepair, then, for a
 * download, shouldWaitBeforeDownload, onDownloadStart, progress and onDownloadSuccess, and, for an
 * install, onInstallStart before the ending call. After a stop without report, no further call
 * arrives.
 */
package com.tencent.mtt.game.internal.gameplayer.gameengine;

import android.webkit.ValueCallback;

import com.tencent.mtt.game.internal.gameplayer.GameEngineInfo;
import com.tencent.smtt.gameengine.IGameEngine;

/**
 * The steps of one engine load, reported on the main thread (onPrepair, and a stop's onDownloadStop
 * and onDownloadFail, on the caller's thread). A load ends with onInstallSuccess, onInstallFail or
 * onDownloadFail.
 */
public interface IGamePlayerEngineLoadListener
{
	/** First call of every load. */
	void onPrepair(GameEngineInfo engineInfo);

	/** getTotalSize() gives the package size in bytes. */
	void onDownloadStart(GameEngineInfo engineInfo);

	/** A running download was stopped (stopLoadGameEngine); onDownloadFail(-2) follows, then nothing more. */
	void onDownloadStop(GameEngineInfo engineInfo);

	/** progress in percent */
	void onDownloadProgress(GameEngineInfo engineInfo, int progress);

	/** errorCode -10: too little free space; -2: the download was declined or stopped; -1: the server or the download failed (extraErrCode: the server's code or HTTP status, else 0). */
	void onDownloadFail(GameEngineInfo engineInfo, int errorCode, int extraErrCode);

	/**
	 * Sent once the file is downloaded, before its md5 check and install.
	 */
	void onDownloadSuccess(GameEngineInfo engineInfo);

	/**
	 * Sent for a downloaded or local package only; loading an already installed package goes
	 * straight to onInstallSuccess or onInstallFail.
	 */
	void onInstallStart(GameEngineInfo engineInfo);

	/** errorCode: one of GamePlayerEngineManager's INSTALL_ERR_ codes. */
	void onInstallFail(GameEngineInfo engineInfo, int errorCode);

	/** The engine is created from the installed package; getJarPath() names the package. */
	void onInstallSuccess(GameEngineInfo engineInfo, IGameEngine gameEngine);

	/**
	 * Asked before a download starts. True: the listener will answer through startDownload (true
	 * downloads, false declines); false: the download starts at once.
	 */
	boolean shouldWaitBeforeDownload(GamePlayerEngineDownloader.GameEngineDownloadInfo downloadInfo, ValueCallback<Boolean> startDownload);
}
