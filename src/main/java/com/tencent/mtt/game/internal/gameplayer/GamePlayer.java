/*
 * Runs one game session. run() reads a launch JSON into a GameInfo, picks an engine load type and
 * asks GamePlayerEngineManager to load the engine, with this object as the load listener. Most
 * listener callbacks become numbered step codes sent through notifyGamePlayerClient, which records
 * the step history and reports progress and stats on the main thread. On install success the
 * engine goes through the main-looper handler to initGameEngine, which initialises it with the
 * launch JSON and attaches its view to the client. pause, resume and onStop pass lifecycle calls
 * on to the engine, and configLoaded decides whether run() parses again.
 */
package com.tencent.mtt.game.internal.gameplayer;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;

import com.tencent.mtt.game.base.thread.GameHanderThreadBase;
import com.tencent.mtt.game.base.thread.GamePlayerAsyncWorkThread;
import com.tencent.mtt.game.base.utils.GameFileUtils;
import com.tencent.mtt.game.base.utils.GameLogUtils;
import com.tencent.mtt.game.export.IGamePlayer;
import com.tencent.mtt.game.export.IGamePlayerClient;
import com.tencent.mtt.game.export.IGamePlayerClientExtension;
import com.tencent.mtt.game.export.IGamePlayerService;
import com.tencent.mtt.game.export.utils.GameUtils;
import com.tencent.mtt.game.export.utils.info.GameInfo;
import com.tencent.mtt.game.internal.gameplayer.gameengine.GamePlayerEngineDownloader;
import com.tencent.mtt.game.internal.gameplayer.gameengine.GamePlayerEngineManager;
import com.tencent.mtt.game.internal.gameplayer.gameengine.IGamePlayerEngineLoadListener;
import com.tencent.mtt.game.internal.gameplayer.gameengine.sandbox.SandboxManager;
import com.tencent.mtt.game.internal.gameplayer.gamepay.GamePlayerPayProxy;
import com.tencent.mtt.game.internal.gameplayer.login.GamePlayerLoginProxy;
import com.tencent.mtt.game.internal.gameplayer.share.GamePlayerShareProxy;
import com.tencent.mtt.game.internal.gameplayer.stat.GameRunningStat;
import com.tencent.mtt.game.internal.gameplayer.utils.GameInternalUtils;
import com.tencent.mtt.game.internal.gameplayer.view.menu.GameTopicCircle;
import com.tencent.smtt.gameengine.IGameEngine;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class GamePlayer implements Handler.Callback, IGamePlayer, IGamePlayerClient.GameEngineLoaderDelegate, IGamePlayerEngineLoadListener
{
	/**
	 * Sent by onInstallSuccess with the engine in msg.obj, so that engine initialisation always
	 * happens on the main looper.
	 */
	private static final int MSG_INSTALL_GAME_ENGINE_FINISH = 100;

	private Context context;

	IGamePlayerClient gamePlayerClient;
	private View gameView;
	/**
	 * Set by run() once the required launch keys are read, and run() does nothing while it is set.
	 * onStop and a failed initGameEngine clear it so that a later run() parses and loads again.
	 */
	private boolean configLoaded;

	/**
	 * Bound to the main looper, so handleMessage and posted notifications run on the UI thread
	 * whatever thread queued them.
	 */
	private Handler handler;

	/**
	 * resume calls the engine's onResume only when this is set, so a resume with no pause before
	 * it leaves the engine alone.
	 */
	private boolean paused;

	/**
	 * Passed to the engine manager. It is 0 by default, 1 when the launch JSON has localDebug, and
	 * 2 when a local engine path is configured for the engine name.
	 */
	private int engineLoadType = 0;
	/**
	 * onStop replaces this with a fresh GameInfo instead of null, so readers after a stop see an
	 * empty object.
	 */
	public GameInfo mGameInfo = new GameInfo();
	/**
	 * Step codes from notifyGamePlayerClient with back-to-back repeats dropped. For example, steps
	 * 1, 2, 3, 3, 3, 4 are stored as [1, 2, 3, 4]. onStop does not clear this list.
	 */
	public ArrayList<Integer> mGameStartStep = new ArrayList<Integer>();
	public GamePlayer(Context context, IGamePlayerClient gamePlayerProxy)
	{
		GameLogUtils.d("GamePlayer", "GamePlayer ctx:" + context + " proxy:" + gamePlayerProxy);

		handler = new Handler(Looper.getMainLooper(), this);
		this.context = context;

		this.gamePlayerClient = gamePlayerProxy;
		runningStat = new GameRunningStat();
	}
	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case MSG_INSTALL_GAME_ENGINE_FINISH:
				GameLogUtils.d("GamePlayer","GamePlayer.handleMessage MSG_INSTALL_GAME_ENGINE_FINISH");
				gameEngine = (IGameEngine) msg.obj;
				initGameEngine();
				break;
			default:
				break;
		}
		return true;
	}
	/**
	 * sendMessage only queues the message, even on the main thread, so handleMessage runs on a
	 * later loop turn and never inside this call.
	 */
	public void dispatchMessage(int what, Object obj)
	{
		Message msg = handler.obtainMessage(what);
		msg.obj = obj;
		handler.sendMessage(msg);
	}

	/**
	 * Any Throwable from the engine calls, or a null view, is reported as step -6, and
	 * configLoaded is cleared so run() can reload later. On success the view is handed to the
	 * client together with the launch JSON.
	 */
	private void initGameEngine()
	{
		boolean hasErr = false;
		Throwable exception = null;
		runningStat.startGameEngine();
		try
		{
			gameEngine.game_engine_set_runtime_proxy(engineProxy);
			GameLogUtils.d("GamePlayer", "init str:" + mGameInfo.gameRunJsonStr);
			gameEngine.game_engine_init(mGameInfo.gameRunJsonStr);
			gameView = gameEngine.game_engine_get_view();

		} catch (Throwable e)
		{
			hasErr = true;
			exception = e;
			e.printStackTrace();
		}
		if (!hasErr)
		{
			if (gameView != null)
			{
				gamePlayerClient.doAttachGameView(gameView,getRunningGame());
				GameLogUtils.d("GamePlayer", "game_engine_get_view");
			} else
			{
				notifyGamePlayerClient(-6, 0, mGameInfo.gameName, "mView is null");
				// retry reset
				configLoaded = false;
			}
		} else
		{
			// The error text has newlines turned into spaces and is then URL-encoded, so "a\nb"
			// becomes "a b" and then "a+b". If encoding throws, the text with spaces is kept.
			String exceptionStr = GameInternalUtils.getErrorString(exception);
			if(!TextUtils.isEmpty(exceptionStr))
			{
				exceptionStr = exceptionStr.replace("\n", " ");
				try
				{
					exceptionStr = URLEncoder.encode(exceptionStr,"utf-8");
				} catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				GameLogUtils.d("GamePlayer","excetpion " + exceptionStr);

			}
			// Sent even when the error text is empty, so the client always gets step -6 on a
			// failed init.
			notifyGamePlayerClient(-6, 0, mGameInfo.gameName, exceptionStr);
			// retry reset
			configLoaded = false;
		}
	}

	private GameEngineProxy engineProxy;
	private IGameEngine gameEngine;
	private IGamePlayerService gamePlayerService;
	private GamePlayerPayProxy payProxy;
	private GamePlayerShareProxy shareProxy;
	private GamePlayerLoginProxy loginProxy;

	/**
	 * Stops any engine download, pauses and stops the engine, unhooks the sandbox, detaches the
	 * view and clears session state. A failing engine call is caught, so the engine reference is
	 * still dropped.
	 */
	public void onStop()
	{
		GameLogUtils.d("GamePlayer","GameEngineProxy.onStop engineName:" + mGameInfo.gameEngineName );

		stopDownload();

		if (gameEngine != null)
		{
			try{
				gameEngine.game_engine_onPause();
				gameEngine.game_engine_onStop();
			}catch (Exception e){
				e.printStackTrace();
			}
			gameEngine = null;
		}

		SandboxManager.unhook();

		// Detach receives the old view and the current launch JSON. This call must stay before
		// mGameInfo is replaced below, or getRunningGame would return the new empty info.
		gamePlayerClient.doDetachGameView(gameView, getRunningGame());
		configLoaded = false;
		gamePlayerService = null;
		gameView = null;

		mGameInfo = new GameInfo();
	}
	/**
	 * Blocking download. showGameView runs it on the async work thread, never on the UI thread.
	 */
	void downloadGameIcon()
	{
		String gameIconUrl = mGameInfo.gameIconUrl;
		if (!TextUtils.isEmpty(gameIconUrl))
		{
			mGameInfo.gameIconBitmap = GameUtils.downloadIconSync(context, gameIconUrl);
		}
	}
	@Override
	public void run(JSONObject gameRunJson)
	{
		GameLogUtils.d("GamePlayer","run:" + gameRunJson);
		if (!configLoaded)
		{
			try
			{
				mGameInfo.gameEngineName = gameRunJson.getString("engineName");

				mGameInfo.gameId = gameRunJson.optString("gameId");
				mGameInfo.gameSchemeUrl = "http://games.example/h5Detail.html?gameId=" + mGameInfo.gameId;

				String engineName = mGameInfo.gameEngineName;
				// Both cocos versions share the local-path key "cocos". Only this lookup uses the
				// folded name; the engine manager still gets the original gameEngineName.
				if ("cocos-v2".equals(engineName) || "cocos-v3".equals(engineName))
				{
					engineName = "cocos";
				}
				String engineLocalPath = null;
				if (GameEngineInfo.sLocalEnginePaths != null && GameEngineInfo.sLocalEnginePaths.containsKey(engineName))
				{
					engineLocalPath = GameEngineInfo.sLocalEnginePaths.get(engineName);
				}
				boolean hasFoundLocalLoad = false;
				if (engineLocalPath != null && engineLocalPath.length() > 0)
				{
					hasFoundLocalLoad = true;
				}

				// localDebug wins over a configured local path: with both present, the load type
				// is 1.
				if (gameRunJson.optBoolean("localDebug"))
				{
					engineLoadType = 1;
				} else if (hasFoundLocalLoad)
				{
					engineLoadType = 2;
				}

				// optString gives "" for a missing key, so the equals calls cannot throw. Any
				// value other than portrait or landscape leaves screenOrientation unchanged.
				String screenOrientation = gameRunJson.optString("orientation");
				if (screenOrientation.equals("portrait"))
				{
					mGameInfo.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				} else if (screenOrientation.equals("landscape"))
				{
					mGameInfo.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

				}
				mGameInfo.gameName = gameRunJson.getString("gameName");
				mGameInfo.gameIconUrl = gameRunJson.getString("gameIconUrl");
				mGameInfo.gameUrl = gameRunJson.getString("gameUrl");
				mGameInfo.runUrl = gameRunJson.optString("runUrl");
				configLoaded = true;
				mGameInfo.gameRunJsonStr = gameRunJson.toString();
				mGameInfo.gameRunJson = gameRunJson;
			} catch (JSONException e)
			{
				notifyGamePlayerClient(-2, 0, mGameInfo.gameName, e.getMessage());
				e.printStackTrace();
			}

			// The proxy is created once and reused across runs; later runs only update its engine
			// name.
			if (engineProxy == null)
			{
				engineProxy = new GameEngineProxy(this,context,mGameInfo.gameEngineName);
			}else{
				engineProxy.setGameEngineName(mGameInfo.gameEngineName);
			}

			GamePlayerEngineManager.getInstance().startLoadGameEngine(context, mGameInfo.gameEngineName, this, engineLoadType);
		}
	}

	@Override
	public void reset()
	{
		GameLogUtils.d("GamePlayer","GamePlayer.reset");
		onStop();
	}
	@Override
	public void exit()
	{
		GameLogUtils.d("GamePlayer","GamePlayer.exit");
		// Running time is taken before onStop replaces mGameInfo. doCloseGamePlayer is called
		// after onStop, so it receives the fresh GameInfo's gameRunJson.
		runningStat.exit();
		mGameInfo.gameRunningTime =  runningStat.getGameRunningTime();
		GameRunningStat.gameRunningTimeStat(context,mGameInfo.gameRunningTime,runningStat);
		onStop();
		gamePlayerClient.doCloseGamePlayer(getRunningGame());

	}

	@Override
	public JSONObject getRunningGame()
	{
		return mGameInfo == null ? null : mGameInfo.gameRunJson;
	}

	@Override
	public void onHoverMenuStateChanged(boolean visible)
	{
		try
		{
			JSONObject msg = new JSONObject();
			if (visible)
			{
				msg.put("type", "hover_menu_show");
			} else
			{

				msg.put("type", "hover_menu_hide");
			}

			if (gameEngine != null)
			{
				gameEngine.game_engine_send_msg(msg);
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public void setGamePlayerClient(IGamePlayerClient clientImp){
		this.gamePlayerClient = clientImp;
	}
	public IGamePlayerClient getGamePlayerClient(){
		return gamePlayerClient;
	}

	@Override
	public GameInfo getGameInfo()
	{
		return mGameInfo;
	}

	@Override
	public void pause()
	{
		GameLogUtils.d("GamePlayer","GameEngineProxy.onPause");
		if (gameEngine != null)
		{
			gameEngine.game_engine_onPause();
		}
		// Set even when no engine is loaded yet.
		paused = true;
		runningStat.pause();
		GameLogUtils.d("GamePlayer","gameTime:" + mGameInfo.gameRunningTime);

	}

	@Override
	public void resume()
	{
		GameLogUtils.d("GamePlayer", "GameEngineProxy.onResume");
		if (gameEngine != null && paused)
		{
			gameEngine.game_engine_onResume();
		}
		paused = false;
		runningStat.resume();

	}

	public GamePlayerPayProxy getPayProxy(){
		return payProxy;
	}
	public GamePlayerShareProxy getShareProxy(){
		return shareProxy;
	}
	public GamePlayerLoginProxy getLoginProxy(){
		return loginProxy;
	}
	/**
	 * Reports step 8 at once, then fetches the icon bitmap off the UI thread.
	 */
	public void showGameView(){
		GameLogUtils.d("GamePlayer","showGameView");
		notifyGamePlayerClient(8, 0, mGameInfo.gameName, "");
		GamePlayerAsyncWorkThread.getInstance().post(new Runnable() {
			@Override
			public void run() {
				downloadGameIcon();
			}
		});
	}

	public void showNetworkErrForLoadingGame(){
		GameLogUtils.d("GamePlayer","showNetworkErrForLoadingGame");
		notifyGamePlayerClient(-2, 0, mGameInfo.gameName, "");
	}
	public void showLoadingViewForRuntimeLoadGame(int progress){
		GameLogUtils.d("GamePlayer","showLoadingViewForRuntimeLoadGame");
		// Step 7 is reported only after initGameEngine has obtained a view.
		if(gameView != null ){
			notifyGamePlayerClient(7, progress, mGameInfo.gameName, "");
		}
	}

	@Override
	public void openGameTopicCircle()
	{
		GameLogUtils.d("GamePlayer","openGameTopicCircle");
		if(TextUtils.isEmpty(mGameInfo.gameCommunityUrl)){
			GameTopicCircle.getInstance().setGamePlayer(this);
			GameTopicCircle.getInstance().setGameId(mGameInfo.gameId);
			GameTopicCircle.getInstance().getCircleConfig();
		}else if(gamePlayerClient != null) {
			gamePlayerClient.doOpenUrl(mGameInfo.gameCommunityUrl,getRunningGame());
		}
	}

	@Override
	public void doShare() {
		JSONObject extObject = new JSONObject();
		try {
			extObject.put("title", mGameInfo.gameName);
			extObject.put("description", "我正在玩"+mGameInfo.gameName+"快来和我一块玩吧!");
			extObject.put("img_title",mGameInfo.gameName);
			extObject.put("img_url",mGameInfo.gameIconUrl);
			extObject.put("url", mGameInfo.gameUrl);
			extObject.put("from_where",18);
			extObject.put("type",0);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// shareProxy is only created in setGamePlayerService, so that must be called before
		// doShare.
		shareProxy.share(extObject.toString(), null, mGameInfo);
	}

	GameRunningStat runningStat;

	@Override
	public IGamePlayerService getGamePlayerService() {
		return gamePlayerService;
	}

	@Override
	public void setGamePlayerService(IGamePlayerService service) {
		gamePlayerService = service;
		loginProxy = new GamePlayerLoginProxy(gamePlayerService);
        shareProxy = new GamePlayerShareProxy(this);
        payProxy =   new GamePlayerPayProxy(gamePlayerService);
	}

	@Override
	public void useLocalEngine(String engineName, String enginePath)
	{
		// Stored in GameEngineInfo's static map, which run() reads. It only affects load type when
		// called before run().
		GameEngineInfo.configLocalEngine(engineName,enginePath);
	}


	@Override
	public void onPrepair(GameEngineInfo engineInfo)
	{
		// Kept so that getPluginVersion and buildEngineInfo can read the plugin data.
		this.engineInfo = engineInfo;
		notifyGamePlayerClient(1, 0, engineInfo.getGameEngineShowName(), "");
	}

	@Override
	public void onDownloadStart(GameEngineInfo engineInfo)
	{
		// The total size is cast to int and travels in the progress argument.
		notifyGamePlayerClient(2, (int) engineInfo.getTotalSize(), engineInfo.getGameEngineShowName(), "");
	}

	@Override
	public void onDownloadStop(GameEngineInfo engineInfo)
	{

	}

	@Override
	public void onDownloadProgress(GameEngineInfo engineInfo, int progress)
	{
		notifyGamePlayerClient(3, progress, engineInfo.getGameEngineShowName(), "");
	}

	@Override
	public void onDownloadFail(GameEngineInfo engineInfo, int errorCode,int extraErrCode)
	{
		GameLogUtils.d("GamePlayer","onDownloadFail errorCode:" + errorCode +" extraErrorCode:" + extraErrCode);
		// Error code 0 reports nothing. Code -10 maps to step -3 with free data space as the
		// message, -2 maps to step -1 with "canceled", and any other code maps to step -1 with no
		// message. extraErrCode goes in the progress argument.
		if(errorCode != 0){
			if (errorCode == -10)
			{
				GameLogUtils.d("GamePlayer", "GameEnginePlayer.onPrepareFinished no space");
				notifyGamePlayerClient(-3, extraErrCode, engineInfo.getGameEngineShowName(), String.valueOf(GameFileUtils.getDataFreeSpace(context)));
			}else if(errorCode == -2){
				notifyGamePlayerClient(-1, extraErrCode, engineInfo.getGameEngineShowName(),"canceled");
				
			}else{
				notifyGamePlayerClient(-1, extraErrCode, engineInfo.getGameEngineShowName(),"");					
			}
		}

	}

	@Override
	public void onDownloadSuccess(GameEngineInfo engineInfo){
	}

	@Override
	public void onInstallStart(GameEngineInfo engineInfo){
		notifyGamePlayerClient(4, 0, engineInfo.getGameEngineShowName(), "");
	}
	@Override
	public void onInstallFail(GameEngineInfo engineInfo, int errorCode) {
		notifyGamePlayerClient(-5, 0, engineInfo.getGameEngineShowName(), "");
	}
	@Override
	public void onInstallSuccess(GameEngineInfo engineInfo, IGameEngine gameEngine) {
		GameLogUtils.d("GamePlayer","onInstallSuccess " + engineInfo.toString());
		this.engineInfo = engineInfo;
		// The jar and so paths reach the proxy before the engine is queued for initialisation.
		engineProxy.setJarSoPath(engineInfo.getJarPath(), engineInfo.getSoPath());
		// On the main thread, step 5 below is reported before initGameEngine runs, because this
		// message is only queued. From another thread both go onto the same handler in call order,
		// so initialisation runs first.
		dispatchMessage(MSG_INSTALL_GAME_ENGINE_FINISH, gameEngine);
		notifyGamePlayerClient(5, 0, engineInfo.getGameEngineShowName(), "");
	}

	/**
	 * Runs the notification inline on the main thread and posts it to the handler otherwise, so
	 * the client callback and step list are updated on the UI thread.
	 */
	public void notifyGamePlayerClient(final int step, final int progress, final String name, final String message){
		Runnable notifyRunnable = new Runnable() {

			@Override
			public void run() {
				int mStepsSize = mGameStartStep.size();
				// record the step only when it differs from the last one
				if(mStepsSize  <= 0 ){
					mGameStartStep.add(step);
				}
				else {
					Integer cacheStep = mGameStartStep.get(mStepsSize-1);
					// cacheStep is unboxed here, so the values are compared, not the references.
					if(cacheStep != null && cacheStep != step)
					mGameStartStep.add(step);
				}
				gamePlayerClient.onGamePrepareProgress(step, progress, name, GamePlayer.this, getRunningGame());
				runningStat.statResourceLoad(step, progress, message,GameRunningStat.getGamePlayerStepStatus(mGameStartStep),getPluginVersion(),mGameInfo !=null ? mGameInfo.gameEngineName:"");
				GameLogUtils.d("GamePlayer", "notifyGamePlayerClient: " + String.format("pluginver:%s engine:%s",getPluginVersion(),mGameInfo !=null ? mGameInfo.gameEngineName:""));
			}
		};
		
		if(GameHanderThreadBase.isMainThread()){
			notifyRunnable.run();
		}else{
			handler.post(notifyRunnable);
		}
	}

	@Override
	public void retry()
	{
		if(gameEngine == null){
			resumeDownload();
		}else{
			try
			{
				JSONObject msg = new JSONObject();
				msg.put("type", "reload_game");
				gameEngine.game_engine_send_msg(msg);
			} catch (JSONException e)
			{

			}
		}	
	}

	public void stopDownload()
	{
		GamePlayerEngineManager.getInstance().stopLoadGameEngine(mGameInfo.gameEngineName);
	}

	@Override
	public void pauseDownload()
	{
		GamePlayerEngineManager.getInstance().stopLoadGameEngine(mGameInfo.gameEngineName);
	}

	public void resumeDownload(){
		GamePlayerEngineManager.getInstance().startLoadGameEngine(context, mGameInfo.gameEngineName, this, engineLoadType);
	}

	private IGamePlayerClientExtension clientExtension = null;
	@Override
	public void setGamePlayerClientExtension(IGamePlayerClientExtension mIGPClientEx)
	{
		this.clientExtension = mIGPClientEx;
	}

	public IGamePlayerClientExtension getGamePlayerClientExtension(){
		return clientExtension;
	}
	
	@Override
	public Object invokeMiscMethod(String name, Bundle params)
	{
		Object result = null;
		if("x5gameframework_getEngineInfo".equals(name)){
			result = buildEngineInfo();
			return result;
		}else if("x5gameframework_setQua".equals(name)){
			return result;
		}else if("x5gameframework_getStartStep".equals(name)){
			result = GameRunningStat.getGamePlayerStepStatus(mGameStartStep);
			return result;
		}else if("x5gameframework_getPluginVersion".equals(name)){
			return getPluginVersion();
		}
		try
		{
			if (gameEngine != null)
				result = gameEngine.game_engine_invoke_method(name, params);
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
		return result;
	}
	@Override
	public boolean shouldWaitBeforeDownload(GamePlayerEngineDownloader.GameEngineDownloadInfo downloadInfo, ValueCallback<Boolean> startDownCallBack)
	{
		boolean result = false;
		if(this.clientExtension != null && downloadInfo != null){
			if(downloadInfo.mDownloadSize > 0){
				if(downloadInfo.mDownloadType == 1){
					// no need to ask the host, the download starts directly
				}else{
					result = true;
					this.clientExtension.onNeedDownloadEngine(downloadInfo.mDownloadSize,(downloadInfo.mDownloadType == 2
							|| downloadInfo.mDownloadType == 3) ? true : false, this, startDownCallBack);
				}
			}
		}
		return result;
	}
	private GameEngineInfo engineInfo;
	/**
	 * Jar properties become top-level keys. So properties go under SoPluginInfo only when the so
	 * path is non-empty and differs from the jar path, ignoring case. Returns null with no
	 * engineInfo, or on any exception, including a non-String property cast.
	 */
	private JSONObject buildEngineInfo(){
		try{
			if(engineInfo != null){
				JSONObject retObject = new JSONObject();
				String jarPath = engineInfo.getJarPath();
				String soPath = engineInfo.getSoPath();
				Properties jarProperties = GameInternalUtils.getPluginProperty(jarPath,engineInfo.mName);
				if(jarProperties != null){
					Iterator<Entry<Object, Object>> it = jarProperties.entrySet().iterator();
					while (it.hasNext()) {
						Entry<Object, Object> entry = it.next();
						retObject.put((String)entry.getKey(), (String)entry.getValue());
					}
				}
				if(!TextUtils.isEmpty(soPath) &&  !soPath.equalsIgnoreCase(jarPath)){
					Properties soProperties = GameInternalUtils.getPluginProperty(soPath,engineInfo.mName);
					if(soProperties != null){
						JSONObject soInfo = new JSONObject();
						Iterator<Entry<Object, Object>> it = soProperties.entrySet().iterator();
						while (it.hasNext()) {
							Entry<Object, Object> entry = it.next();
							soInfo.put((String)entry.getKey(), (String)entry.getValue());
						}
						retObject.put("SoPluginInfo", soInfo);
					}
				}
				GameLogUtils.d("GamePlayer","so pro" + retObject.toString());
				return retObject;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Empty until onPrepair or onInstallSuccess has stored engineInfo.
	 */
	public String getPluginVersion(){
		return  engineInfo != null ? engineInfo.mPluginVersion :"";
	}

}
