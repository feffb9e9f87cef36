/*
 * Hosts a game player inside a FrameLayout. A start request, either raw JSON or a GameStartInfo
 * that GameInformationParser turns into run JSON, goes to GamePlayer, which calls back here as its
 * client to attach the game view and report preparation progress. A loading overlay covers the
 * view until progress phase 8. At that phase the overlay is removed, a success stat is sent, and a
 * main-thread Handler message builds the hover menu. Screen-mode changes drive pause/resume, the
 * minimize button and the system bar flags. Menu clicks, push messages and back-key presses are
 * routed to the player, the view client or the menu, and the start, progress and error-report
 * paths share statistics state.
 */
package com.tencent.mtt.game.internal.gameplayer.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.tencent.mtt.game.base.data.ToastOnMenuInfo;
import com.tencent.mtt.game.base.utils.GameCommonUtils;
import com.tencent.mtt.game.base.utils.GameDeviceUtils;
import com.tencent.mtt.game.base.utils.GameEnvUtils;
import com.tencent.mtt.game.base.utils.GameLogUtils;
import com.tencent.mtt.game.export.GamePlayerView;
import com.tencent.mtt.game.export.GameRuntimeEnv;
import com.tencent.mtt.game.export.GameStartInfo;
import com.tencent.mtt.game.export.IGamePlayer;
import com.tencent.mtt.game.export.IGamePlayerClient;
import com.tencent.mtt.game.export.IGamePlayerClientExtension;
import com.tencent.mtt.game.export.IGamePlayerDefaultService;
import com.tencent.mtt.game.export.IGamePlayerMinButtonClickListener;
import com.tencent.mtt.game.export.IGamePlayerScreenChangeListener;
import com.tencent.mtt.game.export.IGamePlayerService;
import com.tencent.mtt.game.export.IGamePlayerViewClient;
import com.tencent.mtt.game.export.gameservice.IGamePlayerDefaultServiceClient;
import com.tencent.mtt.game.export.stat.GamePlayerStatistics;
import com.tencent.mtt.game.export.utils.info.GameInfo;
import com.tencent.mtt.game.export.utils.info.GameStatEventInfo;
import com.tencent.mtt.game.export.utils.info.GameUserInfo;
import com.tencent.mtt.game.internal.gameplayer.GamePlayer;
import com.tencent.mtt.game.internal.gameplayer.screen.GamePlayerScreenController;
import com.tencent.mtt.game.internal.gameplayer.stat.GamePlayerStatAsyncWorkThread;
import com.tencent.mtt.game.internal.gameplayer.utils.ThreadUtils;
import com.tencent.mtt.game.internal.gameplayer.view.menu.GameMinimizeContainer;
import com.tencent.mtt.game.internal.gameplayer.view.menu.GamePlayerMenuController;
import com.tencent.mtt.game.internal.gameplayer.view.menu.IGamePlayerMenuClickListener;
import com.tencent.mtt.game.internal.gameservice.GamePlayerDefaultService;
import com.tencent.mtt.game.internal.gameservice.account.GameAccountManager;
import com.tencent.mtt.game.internal.gameservice.recharge.RechargeManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the player's client, the screen controller's listener, the parser's listener, the
 * input-method listener, the loading-error listener and the menu/minimize listener at once, so
 * most callbacks from those collaborators land in this one object.
 */
public class GamePlayerViewImpl extends GamePlayerView implements Handler.Callback, IGamePlayerClient, IGamePlayerScreenChangeListener, GameInformationParser.IQBGameInformationParseListener, GameInputMethodMonitor.IGameInputMethodListener, IGameMileStoneListener, IGamePlayerLoadingErrorListener, GameMinimizeContainer.IGameMinmizeBtnListener, IGamePlayerMenuClickListener {

    /**
     * Created once in the constructor and not reassigned in this class, so the thin public
     * delegates below dereference it without a null check.
     */
    protected IGamePlayer             mGamePlayer;
    private IGamePlayerViewClient     viewClient;
    private Context                   context;

    /**
     * The JSON last handed to the player. It is replaced by run(JSONObject) and by onGameInfoGet,
     * and reused by onRetryLoad, onShuttdown and the crash-message calls.
     */
    private JSONObject                runJson;
    private GamePlayerScreenController screenController;
    /**
     * Set to null by removeLoadingView once phase 8 arrives, which is why every callback that
     * forwards to it checks for null first.
     */
    GamePlayerLoadingController loadingController;
    /**
     * Receives every GameStartInfo run and answers through the parse-listener callbacks
     * implemented here.
     */
    private GameInformationParser     informationParser;
    protected GameInputMethodMonitor   mInputMethodMonitor;

    private View                      gameView;
    private GameRuntimeEnv            runtimeEnv;

    IGamePlayerDefaultService defaultService;
    /**
     * Defaults to this view in the constructor. A replacement listener takes over the phase-5
     * engine info, so the crash message is only filled in if the replacement does it too.
     */
    protected IGameMileStoneListener mMileStoneListener;

    // 游戏统计相关参数
    private GameStartInfo startInfo = null;
    // 游戏登录的X5游戏定制化参数
    private String x5Custom = "";
    // 游戏的特殊渠道号
    private String channel = "";
    // 引擎加载的阶段（统计用）
    private int phase = 0;
    // 某一阶段的进度
    private int progress = -1;
    // 启动计时起点
    private long startTime = System.currentTimeMillis();

    /**
     * 菜单相关控制器
     */
    GamePlayerMenuController menuController;
    protected GameMinimizeContainer           mMinimizeBtn;
    /**
     * Bound to the main looper, so messages sent from any thread are handled by handleMessage on
     * the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), this);

    protected IGamePlayerMinButtonClickListener mMinButtonClickListener;
    protected IGamePlayerScreenChangeListener   mScreenChangedListener;

    /**
     * The two %s slots take the id and the URL-encoded nickname in OnOpenUsercenterOfMenuClick.
     * The test address is chosen whenever the environment value is not 0.
     */
    public static final String GAME_USER_CENTER_URL      = "http://games.example/?ch=003503&qbid=%s&nickname=%s#/usercenter";
    public static final String GAME_USER_CENTER_URL_TEST = "http://games-test.example/?ch=003503&qbid=%s&nickname=%s#/usercenter";

    /**
     * Handler消息id
     */
    private static final int  MSG_MINIMIZE_BTN_SUB  = 1;
    /**
     * Handled by asking the parent to lay out again after window focus returns on KitKat or later.
     */
    private static final int  MSG_REQUEST_LAYOUT   = 2;
    /**
     * Sent at phase 8 so the menu is built on the UI thread after the loading view is gone.
     */
    private static final int  MSG_SHOW_GAME_MENU   = 3;

    /**
     * QBX5游戏容器的构造方法
     *
     * @param context
     */
    public GamePlayerViewImpl(Context context) {
        // Builds a fresh GameRuntimeEnv from the same context. The env's mode later decides
        // whether a minimize button is ever shown.
        this(context, new GameRuntimeEnv(context));
    }

    /**
     * The order matters. The screen controller and input monitor need this view, the loading
     * overlay is attached before any run so it covers the empty container, and the player is
     * created with this as its client.
     */
    public GamePlayerViewImpl(Context context, GameRuntimeEnv env) {
        super(context);
        this.context = context;
        this.runtimeEnv = env;
        this.screenController = new GamePlayerScreenController(this, runtimeEnv, this);
        this.mInputMethodMonitor = new GameInputMethodMonitor(this, this);
        GameLogUtils.d("QBGamePlayerView", "X5GamePlayerView ctx: " + this.context);
        setFocusableInTouchMode(true);
        setBackgroundColor(Color.WHITE);
        // Creates the loading controller and attaches it at full size before the game view exists.
        // doAttachGameView later inserts the game view at index 0, beneath it.
        initLoadingView();

        mGamePlayer = new GamePlayer(this.context, this);

        informationParser = new GameInformationParser(context);
        informationParser.setListener(this);

        // With this default, engine info reported at phase 5 ends up in the crash message through
        // onMileStoneHappen.
        setMileStoneListener(this); // default

    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;
        if (msg.what == MSG_MINIMIZE_BTN_SUB) {
            if (mMinimizeBtn != null) {
                // Arrives one second after hideMinimizeButton, unless showMinimizeButton cancels
                // it first.
                mMinimizeBtn.maxmize();
            }
            result = true;
        } else if (msg.what == MSG_REQUEST_LAYOUT) {
            if (getParent() != null) {
                getParent().requestLayout();
            }
            result = true;
        } else if (msg.what == MSG_SHOW_GAME_MENU) {

            // The menu is built once per run. run and doCloseGamePlayer null this field, so the
            // next phase 8 builds a new one.
            if (menuController == null) {
                // Casts getContext() to Activity, so this view must be created with an Activity
                // context or showing the menu throws ClassCastException.
                final GamePlayerMenuController preparing = new GamePlayerMenuController((Activity) getContext(), startInfo, informationParser.getInitialMenuList(), this);
                menuController = preparing;
                // Registered for login events so the menu can react. doCloseGamePlayer removes the
                // same object before dropping the reference.
                GameAccountManager.getInstance().addOnLoginListener(menuController);
                menuController.prepareAsync(new GamePlayerMenuController.MenuAsyncTaskListener() {
                    @Override
                    public void onTaskFinished() {
                        // The menu view is added only after async preparation completes, so it can
                        // appear some time after phase 8, and only while this menu is still the run's.
                        if (menuController == preparing) {
                            addView(preparing.getView());
                        }
                    }
                });
            }
            result = true;
        }
        return result;
    }

    /**
     * Stores the start info for the menu and restarts the timer used for both the success cost and
     * the error cost. It then registers id and channel and sends a trigger event of type 10. On
     * the raw-JSON path only gameId is filled, so the channel passed is the unset ch.
     */
    private void reportGameStart(GameStartInfo startInfo) {
        this.startInfo = startInfo;
        startTime = System.currentTimeMillis();
        String gameId = startInfo.gameId;
        String gameCh = startInfo.ch;
        GamePlayerStatistics.getInstance().registerGame(gameId);
        GamePlayerStatistics.getInstance().registerChannel(gameCh);
        GameStatEventInfo event = GameStatEventInfo.createTriggerStatEvent(10);
        event.gameId = gameId;
        GamePlayerStatistics.getInstance().statGameQuality(event);
    }

    /**
     * Runs a prepared JSON directly, without the parser. It clears the old menu and re-initialises
     * accounts before attaching the default service and starting the player.
     */
    public void run(JSONObject request) {
        if (request == null) {
            GameLogUtils.d("QBGamePlayerView", "run: json is null");
            return;
        }
        GameLogUtils.d("QBGamePlayerView", "run: json is " + request);
        menuController = null;
        GameAccountManager.getInstance().init();
        this.runJson = request;
        if (mGamePlayer != null) {
            GameStartInfo startInfo = new GameStartInfo();
            startInfo.gameId = this.runJson.optString("gameId", "");
            reportGameStart(startInfo);
            if (defaultService != null) {
                defaultService.onGameStart(startInfo);
                // The service is attached before mGamePlayer.run so the game can use it from its
                // first callbacks.
                mGamePlayer.setGamePlayerService(defaultService);
            }
            mGamePlayer.run(runJson);
        } else {
            loadingController.setErrorText(GamePlayerLoadingController.ErrorType.ENGINEFRAMEWORK_LOAD_ERROR, "");
        }

    }

    /**
     * Nulling the controller after detaching makes later progress callbacks skip it and makes
     * isLoadingViewShowing return false.
     */
    void removeLoadingView() {
        Log.d("QBGamePlayerView", "removeLoadingView");
        if (loadingController != null) {
            loadingController.doDettachView(this);
            loadingController = null;
        }
    }

    void showLoadingView() {
        Log.d("QBGamePlayerView", "showLoadingView");
        if (loadingController != null) {
            loadingController.doAttachLoadview(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Reuses an existing controller and only creates and wires one when it was removed. Either way
     * the overlay is attached again.
     */
    void initLoadingView() {
        if (loadingController == null) {
            loadingController = new GamePlayerLoadingController(context);
            loadingController.setX5GamePlayerLoadingErrorListener(this);
        }
        showLoadingView();
    }

    @Override
    public void onRetryLoad() {
        Log.d("QBGamePlayerView", "onRetryLoad");
        // Chooses the retry by error type. A game-information error re-parses through the parser,
        // and any other type, including no controller, reruns the last runJson.
        GamePlayerLoadingController.ErrorType type = loadingController != null ? loadingController.getErrorType() : GamePlayerLoadingController.ErrorType.NONE;
        if (type == GamePlayerLoadingController.ErrorType.ERROR_GAME_IMFORATION) {
            informationParser.reParseGameInfo();
        } else {
            if (mGamePlayer != null) {
                mGamePlayer.run(runJson);
            }
        }
    }

    @Override
    public void onRetryReboot() {
        GameLogUtils.d("QBGamePlayerView", "onRetryReboot");
        if (viewClient != null)
            viewClient.doRebootGameActivity(null, true);
    }

    @Override
    public void doDetachGameView(View view, JSONObject args) {
        GameLogUtils.d("QBGamePlayerView", "doDetachGameView");
        // Removes every child, not only the game view, so the loading overlay and menu view go
        // with it.
        this.removeAllViews();
        this.gameView = null;
    }

    @Override
    public void onGamePrepareProgress(int phase, int persent, String name, GameEngineLoaderDelegate engine, JSONObject args) {
        GameLogUtils.d("QBGamePlayerView", "onGamePrepareProgress status:" + phase + ", param:" + persent);
        // Runs for every phase so the error report on back-press carries the last recorded stage.
        updatePhaseProgress(phase, persent);
        if (phase == 8) {
            removeLoadingView();
            GameStatEventInfo info = GameStatEventInfo.createSuccessStatEvent(10);
            info.expand = readStartStep();
            // Elapsed time since reportGameStart. reportGameError zeroes startTime, so the cost
            // after such a report is measured from 0.
            info.cost = System.currentTimeMillis() - startTime;
            GamePlayerStatistics.getInstance().statGameQuality(info);
            // Posted rather than built inline so menu creation always happens through
            // handleMessage on the main looper.
            handler.sendEmptyMessage(MSG_SHOW_GAME_MENU);
        } else {
            if (loadingController != null) {
                loadingController.onGamePrepareProgress(phase, persent, name, engine, args);
            }
        }

        // Checked separately from phase 8. The engine query runs on the statistics worker thread,
        // not here.
        if(phase == 5){
            postEngineInfo();
        }
    }

    @Override
    public void doAttachGameView(View view, JSONObject args) {
        GameLogUtils.d("QBGamePlayerView", "doAttachGameView");
        gameView = view;
        gameView.setFocusable(true);
        gameView.setFocusableInTouchMode(true);
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (view.getParent() == null) {
            addView(view, 0);
        }
    }

    /**
     * Returns false until phase 8 has built the menu, and after a close or a new run has cleared
     * it.
     */
    public boolean doShowGameMenu(JSONObject args) {
        boolean result = false;
        if (menuController != null) {
            menuController.requestExpandMenu(false);
            result = true;
        }
        return result;
    }

    @Override
    public void onShuttdown() {
        // The second argument is true when no loading overlay is present or it is hidden.
        if (viewClient != null)
            viewClient.doCloseGamePlayer(runJson, (loadingController == null || loadingController.isShowing() == false));
    }

    @Override
    public void onGameInfoFail() {
        if (loadingController != null) {
            loadingController.onGameInfoFail();
        }
    }

    @Override
    public void onGameInfoStart() {
        if (loadingController != null) {
            loadingController.onGameInfoStart();
        }
    }

    @Override
    public void onGameInfoGet() {

        if (loadingController != null) {
            loadingController.onGameInfoGet();
        }

        if (mGamePlayer != null) {

            runJson = informationParser.getRunJson();
            try {
                if (!TextUtils.isEmpty(x5Custom)) {
                    runJson.put("x5custom", x5Custom);
                } else {
                    runJson.remove("x5custom");
                }
                if (!TextUtils.isEmpty(channel)) {
                    runJson.put("ch", channel);
                } else {
                    runJson.remove("ch");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mGamePlayer.run(runJson);
            // Sets the crash message with no engine info. The phase-5 milestone replaces it once
            // engine info is available.
            GameEnvUtils.setGameCrashMessage(runJson, null);
        }
    }

    @Override
    public void onOrientationGet() {
        int orientation = informationParser.getOrientation();
        if (orientation == 1) {
            screenController.setRotateRequest(3);
        } else if (orientation == 0) {
            screenController.setRotateRequest(2);
        } else {
            screenController.setRotateRequest(3);
        }
    }

    @Override
    public void onGameCpuUnSupport() {
        if (loadingController != null) {
            loadingController.onGameInfoCpuUnSupport();
        }
    }

    public boolean isLoadingViewShowing() {
        return loadingController != null ? loadingController.isShowing() : false;
    }

    /**
     * Maps the menu item to a tag: 0 gives usercenter, 3 gives community, 4 gives share, and 2, 5
     * or unknown items give an empty tag. Item 1 is never forwarded, and nothing happens before
     * the menu exists.
     */
    public void showPushMsg(ToastOnMenuInfo msg) {
        String menuCylceTag = "";
        switch (msg.menuItem) {
            case 0:
                menuCylceTag = "usercenter";
                break;
            case 1:
                menuCylceTag = "";
                break;
            case 2:
                menuCylceTag = "";
                break;
            case 3:
                menuCylceTag = "community";
                break;
            case 4:
                menuCylceTag = "share";
                break;
            case 5:
                menuCylceTag = "";
                break;
        }

        if (msg.menuItem != 1) {
            if (menuController != null) {
                menuController.requestNewPushMsg(msg.actionType, msg.title, menuCylceTag, msg.param);
            }
        }

    }

    /**
     * Filters a push message before showing it. With filterType 2 a listed game id is rejected;
     * with filterType 1 an unlisted one is rejected. For example, filterType 1 with list [a, b]
     * and game c returns false. Any Throwable, such as no game info yet, also returns false.
     */
    public boolean handlePushMsg(final ToastOnMenuInfo msg) {

        try {
            String gameId = getGameInfo().gameId;
            if (msg.filterType == 2) {
                if (msg.gameIdList != null && msg.gameIdList.contains(gameId)) {
                    GameLogUtils.d("QBGamePlayerView", "pushMsg: Gameid not Accepted because of blacklist " + gameId + "-" + msg.gameIdList);
                    return false;
                }
            } else if (msg.filterType == 1) {
                if (msg.gameIdList != null && !msg.gameIdList.contains(gameId)) {
                    GameLogUtils.d("QBGamePlayerView", "pushMsg: Gameid not Accepted because of whitelist " + gameId + "-" + msg.gameIdList);
                    return false;
                }
            }
            // When the message names a qbid, the stored auth info for this game must exist, must
            // not have valid equal to 1, and must carry the same qbId.
            if (!TextUtils.isEmpty(msg.qbid) && defaultService != null) {
                GameUserInfo user = defaultService.getGameAuthInfo(gameId);
                if (user == null || user.valid == 1
                        || !msg.qbid.equals(user.qbId)) {

                    GameLogUtils.d("QBGamePlayerView", "pushMsg: Qbid not Accepted required:" + msg.qbid + " current:" + (user != null ? user.qbId : "null"));
                    return false;
                }
            }

        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }

        // Posted to the UI thread because showPushMsg touches the menu view. The true result only
        // means the message passed the filters.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPushMsg(msg);
            }
        });
        return true;
    }

    @Override
    public void OnRechargeOfMenuClick() {
        if (getContext() != null && getContext() instanceof Activity) {
            if (defaultService != null) {
                GameStartInfo runningGameInfo = defaultService.getRunningGameInfo();
                if (runningGameInfo != null && !TextUtils.isEmpty(runningGameInfo.gameId)) {
                    GameUserInfo info = GameAccountManager.getInstance().getGameAuthInfo(runningGameInfo.gameId);
                    if (info != null) {
                        RechargeManager.getInstance().startRecharge(runningGameInfo, defaultService.getClientInHost(), info, (Activity) getContext());
                        return;
                    }
                }
            }
            String url = RechargeManager.getPortalRechargeUrl("", "");
            doOpenUrl(url, runJson);
        }

    }

    @Override
    public void OnShareOfMenuClick() {
        if (mGamePlayer != null) {
            mGamePlayer.doShare();
        }
    }

    @Override
    public void OnOpenUrlOfMenuClick(String url) {
        // The running game JSON is passed as args, but doOpenUrl forwards only the url to the view
        // client.
        doOpenUrl(url, mGamePlayer.getRunningGame());
    }

    @Override
    public void OnCommunityOfMenuClick() {
        if (mGamePlayer != null) {
            mGamePlayer.openGameTopicCircle();
        }
    }

    @Override
    public void OnExitOfMenuClick() {
        if (mGamePlayer != null) {
            mGamePlayer.exit();
        }
    }

    @Override
    public void OnCreatShortcutOfMenuClick() {
        if (mGamePlayer != null && viewClient != null) {
            GameInfo gameInfo = mGamePlayer.getGameInfo();
            if (gameInfo != null)
                viewClient.doCreateGameShortcut(gameInfo.gameId, gameInfo.gameIconBitmap, gameInfo.gameName);
        }
    }

    @Override
    public void OnOpenUsercenterOfMenuClick(String qbId, String nickName) {
        String id = TextUtils.isEmpty(qbId) ? "" : qbId;
        String name = TextUtils.isEmpty(nickName) ? "" : GameCommonUtils.encodeURL(nickName);

        String url = GameEnvUtils.getGameEnv() == 0 ? GAME_USER_CENTER_URL : GAME_USER_CENTER_URL_TEST;
        String usercenterUrl = String.format(url, id, name);
        viewClient.doOpenUrl(usercenterUrl);
    }

    @Override
    public void OnMoreGameOfMenuClick(String lastContinueUrl) {
        viewClient.doOpenUrl(lastContinueUrl);
    }

    @Override
    public void onScreenChanged(int oldMode, int newMode) {
        if (newMode == 0) {
            if (oldMode == 2) {
                resume();
                hideMinimizeButton();
            }
        } else if (newMode == 1) {
            if (oldMode == 2) {
                resume();
                hideMinimizeButton();
            }
        } else if (newMode == 2) {
            if (oldMode == 0) {
                pause();
                showMinimizeButton();
            } else if (oldMode == 1) {
                pause();
                showMinimizeButton();
            }
        }
        updateSystemNavigationBar();
        if (mScreenChangedListener != null) {
            mScreenChangedListener.onScreenChanged(oldMode, newMode);
        }
    }

    @Override
    public void OnMenuShow() {
        Log.d("QBGamePlayerView", "onMenuShow");
        if (mGamePlayer != null) {
            mGamePlayer.onHoverMenuStateChanged(true);
        }
    }

    @Override
    public void OnMenuClose() {
        Log.d("QBGamePlayerView", "onMenuClose");
        if (mGamePlayer != null) {
            mGamePlayer.onHoverMenuStateChanged(false);
        }
    }

    @Override
    public void doCloseGamePlayer(JSONObject runParam) {
        GameLogUtils.d("QBGamePlayerView", "doCloseGamePlayer");

        GamePlayerStatistics.getInstance().deRegister();
        viewClient.doCloseGamePlayer(runParam, (loadingController == null || loadingController.isShowing() == false));
        swichScreenMode(0);
        fixInputMethodManagerLeak(context);
        GameAccountManager.getInstance().removeOnLoginListener(menuController);
        menuController = null;
        informationParser.endRun();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean isConsumeOn = false;
        if (mGamePlayer != null
                && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

            if (isLoadingViewShowing()) {
                reportGameError();
                mGamePlayer.exit();
                isConsumeOn = true;
            } else {
                if (gameView != null) {
                    isConsumeOn = gameView.dispatchKeyEvent(event);

                }
                if (menuController != null && !isConsumeOn) {
                    if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        menuController.requestExpandMenu(true);
                        isConsumeOn = true;
                    }
                }
            }
        } else {
            if (event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)) {
                isConsumeOn = false;
            } else {
                isConsumeOn = super.dispatchKeyEvent(event);
            }
        }

        return isConsumeOn;
    }

    @Override
    public boolean doOpenUrl(String url, JSONObject args) {
        // The args are ignored, and viewClient must already be set.
        return viewClient.doOpenUrl(url);
    }

    public boolean isX5Engine() {
        // Reads the engine type from the current runJson, so the answer follows whichever request
        // ran last.
        return GameInformationParser.isX5Engine(runJson);
    }

    public void doShare() {
        mGamePlayer.doShare();
    }

    public void exit() {
        mGamePlayer.exit();
    }

    public GameInfo getGameInfo() {
        return mGamePlayer.getGameInfo();
    }

    public IGamePlayerViewClient getGamePlayerViewClient() {
        return viewClient;
    }

    public IGamePlayerService getGamePlayerService() {
        return mGamePlayer.getGamePlayerService();
    }

    public JSONObject getRunningGame() {
        return mGamePlayer.getRunningGame();
    }

    public Object invokeMiscMethod(String methodName, Bundle param) {
        return mGamePlayer.invokeMiscMethod(methodName, param);
    }

    public void onHoverMenuStateChanged(boolean isMenuShow) {
        mGamePlayer.onHoverMenuStateChanged(isMenuShow);
    }

    public void openGameTopicCircle() {
        mGamePlayer.openGameTopicCircle();
    }

    public void pause() {
        mGamePlayer.pause();
    }

    public void resume() {
        // Reapplies the rotation for the current configuration before the game resumes, so the
        // orientation matches after a pause.
        screenController.resumeRotate(context.getResources().getConfiguration().orientation);
        mGamePlayer.resume();
    }

    /**
     * Ignores a missing game id. verifyNewRequest decides the path: 1 resets player, menu and
     * overlay for a new game, 0 stops here, and any other value continues without a reset.
     */
    public void run(GameStartInfo startInfo) {

        if (startInfo == null || TextUtils.isEmpty(startInfo.gameId)) {
            return;
        }

        if (mGamePlayer != null && informationParser != null) {
            int verified = informationParser.verifyNewRequest(startInfo.gameId);
            // 新的任务请求
            if (verified == 1) {
                menuController = null;
                GameAccountManager.getInstance().init();
                mGamePlayer.reset();
                initLoadingView();
            } else if (verified == 0) {
                return;
            }
        }
        reportGameStart(startInfo);
        if (defaultService != null) {
            defaultService.onGameStart(startInfo);
            mGamePlayer.setGamePlayerService(defaultService);
        }
        // The parse results come back through the listener callbacks above, such as onGameInfoGet,
        // which start the player.
        informationParser.parser(startInfo);

        // Kept for onGameInfoGet, which copies them into the parsed run JSON.
        this.x5Custom = startInfo.customData;
        this.channel = startInfo.ch;
    }

    public void setGamePlayerViewClient(IGamePlayerViewClient client) {
        viewClient = client;
    }

    public void setGamePlayerClientExtension(IGamePlayerClientExtension extension) {
        mGamePlayer.setGamePlayerClientExtension(extension);
    }

    public void setGamePlayerServiceClient(IGamePlayerDefaultServiceClient client) {
        // Each call creates a new default service and attaches it to the player. run later
        // reattaches the same instance on each start.
        defaultService = new GamePlayerDefaultService(context, client);
        mGamePlayer.setGamePlayerService(defaultService);
    }

    public void useLocalEngine(String path, String version) {
        mGamePlayer.useLocalEngine(path, version);
    }

    public void swichScreenMode(int mode) {
        screenController.swichScreenMode(mode);
    }

    public void sendResultToGame(int resultCode, JSONObject result) {
        if (mGamePlayer != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("result", resultCode);
            if (result != null)
                bundle.putString("data", result.toString());
            mGamePlayer.invokeMiscMethod("onCustomResult", bundle);
        }
    }

    public void showMinimizeButton() {
        // Only in env mode 1. The container is created once, and its id 1000 is what onClick
        // matches. Any pending delayed maximize is cancelled so it cannot undo this minimize.
        if (runtimeEnv.getEnvMode() == 1) {
            if (mMinimizeBtn == null) {
                mMinimizeBtn = new GameMinimizeContainer(context, GameDeviceUtils.getDensity(), this, menuController);
                mMinimizeBtn.setId(1000);
            }
            handler.removeMessages(MSG_MINIMIZE_BTN_SUB);
            mMinimizeBtn.minmize();
        }
    }

    public void hideMinimizeButton() {
        if (runtimeEnv.getEnvMode() == 1) {
            handler.removeMessages(MSG_MINIMIZE_BTN_SUB);
            // Replaces any earlier pending message, so only the last hide request fires, 1000 ms
            // later.
            handler.sendEmptyMessageDelayed(MSG_MINIMIZE_BTN_SUB,1000);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the minimize container carries id 1000. Without an outside listener it switches to
        // screen mode 1; with one, it passes the current mode instead.
        if (v.getId() == 1000) {
            if (mMinButtonClickListener == null) {
                swichScreenMode(1);
            } else {
                mMinButtonClickListener.onMinButtonClick(screenController.mScreenMode);
            }
        }
    }

    public void setMinButtonClickListener(IGamePlayerMinButtonClickListener mMinButtonClickListener) {
        this.mMinButtonClickListener = mMinButtonClickListener;
    }

    public void setScreenChangedListener(IGamePlayerScreenChangeListener mScreenChangedListener) {
        this.mScreenChangedListener = mScreenChangedListener;
    }

    @Override
    public void onMinimizeBtnShow() {
        if (menuController != null) {
            menuController.setVisibility(GONE);
        }
    }

    @Override
    public void onMinimizeBtnHide() {
        if (menuController != null) {
            menuController.setVisibility(VISIBLE);
        }
        // Drops the container so the next showMinimizeButton builds a fresh one.
        mMinimizeBtn = null;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        if (hasWindowFocus) {
            updateSystemNavigationBar();
            // On KitKat or later a relayout is posted after the bar flags change, so the parent
            // measures with the new system UI state.
            if (GameDeviceUtils.getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
                handler.sendEmptyMessage(MSG_REQUEST_LAYOUT);
            }
        }
    }

    public void updateSystemNavigationBar() {
        // Full screen hides the bars; otherwise the flags are cleared, but only when some are set.
        if (screenController.isFullScreen()) {
            hideSystemNavigationBar(GamePlayerViewImpl.this);
        } else {
            clearSystemVisibilityIfNeeded(GamePlayerViewImpl.this);
        }
    }

    /**
     * Hide system navigation bar for Android 4.4 or above os-versions.
     * @param rootView the root view that visibility of system navigation bar changed
     */
    public void hideSystemNavigationBar(View rootView) {
        if (GameDeviceUtils.getSdkVersion() >= Build.VERSION_CODES.KITKAT && rootView != null) {
            // The layout flags keep content sized as if the bars were hidden. Immersive sticky
            // lets swiped-in bars hide again by themselves.
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            flags = flags | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            flags = flags | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            applySystemUiFlags(rootView, flags);
        }
    }

    private void applySystemUiFlags(View rootView, int flags) {
        // Any exception from setSystemUiVisibility is printed and swallowed, so bar handling
        // cannot crash the view.
        if (rootView != null) {
            try {
                rootView.setSystemUiVisibility(flags);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

    public void clearSystemVisibilityIfNeeded(View rootView) {
        // Returns early below KitKat, for a null view, or when none of the bits in 1798 are set,
        // so the flags are only reset to 0 when one of those bits is present.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || rootView == null) || (rootView.getSystemUiVisibility() & 1798) == 0) {
            return;
        }
        applySystemUiFlags(rootView, 0);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Lets the screen controller apply its rotation rules after every configuration change.
        screenController.resumeRotate(newConfig.orientation);
    }

    @Override
    public void onInputMethodShow() {
        GameLogUtils.d("QBGamePlayerView", "onInputMethodShow");
    }

    @Override
    public void onInputMethodHide() {
        GameLogUtils.d("QBGamePlayerView", "onInputMethodHide");
        // Re-hides the system bars whenever the keyboard closes, whatever the screen mode.
        hideSystemNavigationBar(this);
    }

    public void setMileStoneListener(IGameMileStoneListener listener) {
        mMileStoneListener = listener;
    }

    /**
     * Queries the engine on the statistics worker thread. A JSONObject result goes to the
     * milestone listener as id 0, and any other result is dropped.
     */
    private void postEngineInfo(){

        final Runnable task = new Runnable() {

            @Override
            public void run() {

                if (mGamePlayer != null) {
                    if (mMileStoneListener != null) {
                        Object engineInfo = mGamePlayer.invokeMiscMethod("x5gameframework_getEngineInfo", null);
                        if (engineInfo != null && engineInfo instanceof JSONObject) {
                            mMileStoneListener.onMileStoneHappen(0, engineInfo);
                        }
                    }
                }
            }
        };

        GamePlayerStatAsyncWorkThread.getInstance().post(task);

    }

    @Override
    public void onMileStoneHappen(int id,Object arg) {
        // 将引擎信息保存到崩溃信息中
        if (id == 0 && arg instanceof JSONObject) {
            // Stores the engine info next to the current runJson, replacing the null engine info
            // set in onGameInfoGet.
            GameEnvUtils.setGameCrashMessage(runJson, (JSONObject) arg);
        }
    }


    /**
     * Returns an empty string when there is no player or the result is not a String.
     * readPluginVersion below follows the same pattern.
     */
    private String readStartStep() {
        String result = "";
        if (mGamePlayer != null) {
            Object ret = mGamePlayer.invokeMiscMethod("x5gameframework_getStartStep", null);
            if (ret != null && ret instanceof String) {
                result = (String) ret;
            }
        }
        return result;
    }

    private String readPluginVersion() {
        String result = "";
        if (mGamePlayer != null) {
            Object ret = mGamePlayer.invokeMiscMethod("x5gameframework_getPluginVersion", null);
            if (ret != null && ret instanceof String) {
                result = (String) ret;
            }
        }
        return result;
    }

    /**
     * Maps the engine status to the reported stage. For example, status 1 gives phase 2 with
     * progress 0, status 2 gives phase 1, and status 7 gives phase 3, both with the given percent.
     * Other statuses keep the previous values.
     */
    private void updatePhaseProgress(int status, int percent) {
        switch (status) {
            case 1:
                phase = 2;
                this.progress = 0;
                break;
            case 2:
                phase = 1;
                this.progress = percent;
                break;
            case 7:
                phase = 3;
                this.progress = percent;
        }
    }

    /**
     * Adds a cost only while startTime is positive, then zeroes it, so a second report in the same
     * run carries no cost. mIsSync is set so the report is marked synchronous before the exit that
     * follows it.
     */
    private void reportGameError() {
        int errorCode = 0;
        GameStatEventInfo info = GameStatEventInfo.createErrorStatEvent(10, errorCode);
        if (startTime > 0) {
            info.cost = System.currentTimeMillis() - startTime;
            startTime = 0;
        }
        String url = "";
        String stepDesc = readStartStep();
        info.phase = phase;
        info.expand = buildExpandInfo(url, stepDesc, progress, readPluginVersion());
        info.mIsSync = true;
        GamePlayerStatistics.getInstance().statGameQuality(info);
    }

    /**
     * Joins the non-empty parts with commas. For example ("", "s3", 40, "1.2") gives
     * "stepStatus:s3,progress:40,pluginVersion:1.2". A progress of 0 or the initial -1 is left
     * out.
     */
    private String buildExpandInfo(String oldExpand, String stepStatus, int progress, String pluginVersion) {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(oldExpand)) {
            builder.append("oldExpand:" + oldExpand);
        }
        if (!TextUtils.isEmpty(stepStatus)) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append("stepStatus:" + stepStatus);
        }
        if (progress > 0) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append("progress:" + progress);
        }
        if (!TextUtils.isEmpty(pluginVersion)) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append("pluginVersion:" + pluginVersion);
        }
        return builder.toString();
    }


    /**
     * 修复InputMethodManager持有视图导致的内存泄漏
     */
    private void fixInputMethodManagerLeak(Context destContext) {
        // Returns when there is no context or no InputMethodManager service. Each reflective step
        // catches its own Throwable, so a missing method or field only skips that step.
        if (destContext == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) destContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }

        try {
            // windowDismissed is looked up by reflection and called with the Activity decor view's
            // window token.
            Method windowDismiss = imm.getClass().getMethod("windowDismissed", IBinder.class);
            windowDismiss.invoke(imm, ((Activity) context).getWindow().getDecorView().getWindowToken());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Each of these fields is read by reflection and cleared only when it holds a View.
        String[] fieldNames = new String[]{"mCurRootView", "mServedView", "mNextServedView"};
        Field filed;
        Object filedObj;
        for (int i = 0; i < fieldNames.length; i++) {
            String fieldName = fieldNames[i];
            try {
                filed = imm.getClass().getDeclaredField(fieldName);
                if (filed.isAccessible() == false) {
                    filed.setAccessible(true);
                }
                filedObj = filed.get(imm);
                if (filedObj != null && filedObj instanceof View) {
                    View fView = (View) filedObj;
                    // Only views created with the given context are cleared. Views from another
                    // context are logged and left alone.
                    if (fView.getContext() == destContext) {
                        filed.set(imm, null);
                    } else {
                        GameLogUtils.d("QBGamePlayerView", "fixInputMethodManagerLeak skip: " + fView.getContext() + " - " + destContext + " - " + fView);
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
