/*
 * Logs a player into the game center for one game and reports the outcome to a single listener.
 * login() builds a request from the stored request data and user info, sends it through
 * GameWupRequestProxy with this object as the callback, and records a trigger statistic; the proxy
 * then answers through the IGameRequestCallback methods below. A response code of 11 on the first
 * attempt triggers one token refresh through the service client, after which loginGameCenter() is
 * sent again with relogin set. Every other outcome ends in onLoginFinish and a quality statistic
 * keyed by the game's appid.
 */
package com.tencent.mtt.game.internal.gameservice.account;

import android.content.Context;
import android.webkit.ValueCallback;

import com.tencent.mtt.game.base.data.GameLoginRequest;
import com.tencent.mtt.game.base.data.GameLoginResponse;
import com.tencent.mtt.game.base.data.HostAccountToken;
import com.tencent.mtt.game.base.interfaces.IGameRequestCallback;
import com.tencent.mtt.game.base.utils.GameLogUtils;
import com.tencent.mtt.game.base.utils.GameWupRequestProxy;
import com.tencent.mtt.game.export.gameservice.IGamePlayerDefaultServiceClient;
import com.tencent.mtt.game.export.stat.GamePlayerStatistics;
import com.tencent.mtt.game.export.utils.GameUtils;
import com.tencent.mtt.game.export.utils.info.GameResultCode;
import com.tencent.mtt.game.export.utils.info.GameStatEventInfo;
import com.tencent.mtt.game.export.utils.info.GameUserInfo;
import com.tencent.mtt.game.internal.gameservice.account.data.LoginGameCenterRequestData;
import com.tencent.mtt.game.internal.gameservice.account.data.LoginGameCenterResultData;

import org.json.JSONObject;

public class GameLoginGameCenterController implements IGameRequestCallback<GameLoginRequest, GameLoginResponse>
{
    public static final String TAG = "GameLoginGameCenterController";

    /**
     * Receives every final result; when it is unset, results are only logged.
     */
    private OnLoginFinishListener loginFinishListener;

    public static interface OnLoginFinishListener
    {
        public void onLoginFinish(IGameLoginController.LoginResultData data);
    }

    private Context context;

    /**
     * The constructor keeps these defaults when it is passed null, so later calls dereference
     * userInfo and requestData without checks.
     */
    GameUserInfo userInfo = new GameUserInfo();
    private IGameLoginController.LoginRequestData requestData = new IGameLoginController.LoginRequestData();

    private IGamePlayerDefaultServiceClient serviceClient;

    /**
     * Set by login(); the success and error statistics report the time elapsed since this moment.
     */
    private long loginStartTime;
    /**
     * False on the first attempt and set true only after a successful token refresh; it limits the
     * refresh to once and makes the statistics pass 4 instead of 3.
     */
    boolean relogin;

    public GameLoginGameCenterController(Context context, GameUserInfo userInfo, IGameLoginController.LoginRequestData requestData) {
        this.context = context;
        if (userInfo != null) {
            this.userInfo = userInfo;
        }
        if (requestData != null) {
            this.requestData = requestData;
        }
    }

    /**
     * Must be set before a code-11 response arrives, because refreshTokenAndRelogin calls it
     * directly; without it the request's token appId is empty.
     */
    public void setGamePlayerDefaultServiceClient(IGamePlayerDefaultServiceClient client) {
        serviceClient = client;
    }

    public void login() {
        GameLogUtils.d(TAG, "login LoginRequestData:" + requestData + "\tAccountInfo:" + userInfo);
        loginGameCenter();
        GameStatEventInfo statInfo = GameStatEventInfo.createTriggerStatEvent(3);
        statInfo.loginType = userInfo.isWXAccount() ? 1 : 0;
        GamePlayerStatistics.getInstance().statGameQuality(statInfo, requestData.appid);
        loginStartTime = System.currentTimeMillis();
    }

    /**
     * Also the re-entry point after a token refresh, so it reads userInfo at call time and picks
     * up the refreshed tencentToken. A toast is posted only when the start info marks a sandbox
     * run.
     */
    void loginGameCenter() {
        GameLogUtils.d(TAG, "loginGameCenter isRelogin: " + relogin);
        final GameLoginRequest request = buildLoginGameCenterRequest(new LoginGameCenterRequestData(requestData.appid, requestData.game_run_url, userInfo.qbId, userInfo.tencentUin, requestData.appsigData, requestData.appsig));
        boolean isSandbox = GameUtils.isSandbox(requestData.mStartInfo);
        GameWupRequestProxy.loginGameCenter(request, isSandbox, this);
        if (isSandbox) {
            GameUtils.postToast(context, "沙箱环境");
        }

    }

    /**
     * A null data means the request produced no usable response. Any non-null data is reported as
     * RET_SUCCESS, with openid, key, expiry, refresh token and signature taken from the server and
     * nickname, avatar and qbId taken from the local userInfo. Both branches notify the listener
     * before recording the statistic.
     */
    private void handleLoginGameCenterResult(LoginGameCenterResultData data) {
        GameLogUtils.d(TAG, "onLoginGameCenterFinish " + data);
        if (data != null) {
            onLoginFinish(new IGameLoginController.LoginResultData(GameResultCode.RET_SUCCESS, "", data.sQBOpenid, userInfo.nickName,
                    userInfo.avatarUrl, data.sQBOpenKey, data.iExpireIn, data.sRefreshToken, userInfo.qbId, requestData.appid, data.sRspSig));
            GameStatEventInfo statInfo = GameStatEventInfo.createSuccessStatEvent(3, relogin ? 4 : 3,
                    System.currentTimeMillis() - loginStartTime);
            statInfo.loginType = userInfo.isWXAccount() ? 1 : 0;
            GamePlayerStatistics.getInstance().statGameQuality(statInfo, requestData.appid);
        } else {
            onLoginFinish(new IGameLoginController.LoginResultData(GameResultCode.RET_FAILED, "Login GameCenter Failed"));
            GameStatEventInfo statInfo = GameStatEventInfo.createErrorStatEvent(3, 401, relogin ? 4 : 3,
                    System.currentTimeMillis() - loginStartTime);
            statInfo.loginType = userInfo.isWXAccount() ? 1 : 0;
            GamePlayerStatistics.getInstance().statGameQuality(statInfo, requestData.appid);
        }
    }

    /**
     * Records a phase-1 statistic, then asks the service client for a new token for the current
     * login type and uin; the callback below handles the reply.
     */
    private void refreshTokenAndRelogin() {
        GameLogUtils.d(TAG, "refreshTokenAndRelogin");
        GameStatEventInfo statInfo = new GameStatEventInfo();
        statInfo.eventType = 3;
        statInfo.eventResult = 4;
        statInfo.phase = 1;
        statInfo.loginType = userInfo.isWXAccount() ? 1 : 0;
        GamePlayerStatistics.getInstance().statGameQuality(statInfo, requestData.appid);
        serviceClient.refreshToken(userInfo.getLoginTypeString(), userInfo.tencentUin,
                new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object value) {
                        handleRefreshTokenResult((JSONObject) value);
                    }

                    public void handleRefreshTokenResult(JSONObject json) {
                        // A missing result key yields -2 and so counts as failure. On 0 the new
                        // token replaces userInfo.tencentToken and the login is sent again with
                        // relogin set, so a second code 11 ends in RET_NEED_RELOGIN instead of
                        // another refresh.
                        int result = json.optInt("result", -2);
                        if (result == 0) {
                            userInfo.tencentToken = json.optString("token");
                            relogin = true;
                            loginGameCenter();
                        } else {
                            onLoginFinish(new IGameLoginController.LoginResultData(GameResultCode.RET_NEED_RELOGIN, "Token Check And Refresh Failed, Need Relogin"));
                            GameStatEventInfo statInfo = GameStatEventInfo.createErrorStatEvent(3, 407,
                                    relogin ? 4 : 3,
                                    System.currentTimeMillis() - loginStartTime);
                            statInfo.loginType = userInfo.isWXAccount() ? 1 : 0;
                            GamePlayerStatistics.getInstance().statGameQuality(statInfo, requestData.appid);
                        }

                        // Runs after either branch and records a phase-2 statistic whose
                        // extraErrCode is the reply's errorCode, or 0 when that key is absent.
                        GameStatEventInfo statInfo = new GameStatEventInfo();
                        statInfo.eventType = 3;
                        statInfo.eventResult = 4;
                        statInfo.phase = 2;
                        statInfo.extraErrCode = json.optInt("errorCode");
                        statInfo.loginType = userInfo.isWXAccount() ? 1 : 0;
                        GamePlayerStatistics.getInstance().statGameQuality(statInfo, requestData.appid);
                    }
                });
    }

    public void onLoginFinish(IGameLoginController.LoginResultData resultData) {
        GameLogUtils.d(TAG, "onLoginFinish: data " + resultData);
        if (loginFinishListener != null) {
            loginFinishListener.onLoginFinish(resultData);
        }
    }

    public void setOnLoginFinishListener(OnLoginFinishListener listener) {
        loginFinishListener = listener;
    }

    /**
     * Copies the request fields one to one. The channel falls back to an empty string when there
     * is no start info, and the token's appId is empty when no service client is set.
     */
    private GameLoginRequest buildLoginGameCenterRequest(LoginGameCenterRequestData data) {
        GameLogUtils.d(TAG, "getLoginGameCenterWupRequest: " + data);
        GameLoginRequest request = new GameLoginRequest();
        request.gameId = data.sAppid;
        request.runUrl = data.sURL;
        request.appData = data.sAppData;
        request.qbid = data.sQBID;
        request.uin = data.sID;
        request.privilege = data.vPrivilege;
        request.signature = data.sSignature;
        if (requestData != null && requestData.mStartInfo != null) {
            request.channel = requestData.mStartInfo.ch;
        } else {
            request.channel = "";
        }
        GameLogUtils.d(TAG, "getLoginGameCenterWupRequest Openchid:" +  request.channel);
        request.token = new HostAccountToken();
        request.token.type = userInfo.getMainTokenType();
        request.token.token = userInfo.tencentToken;
        request.token.appId = serviceClient != null ? serviceClient.getHostAppId(userInfo.getLoginTypeString()) : "";
        // the token itself is masked in the log
        String logInfo = String.format("stTokenInfo.iTokenType:%s stTokenInfo.sToken%s stTokenInfo.sAppID:%s", request.token.type, request.token.token == null ? "null" : "<hidden>", request.token.appId);
        GameLogUtils.d(TAG, "getLoginGameCenterWupRequest req:" + logInfo);
        return request;
    }

    /**
     * No response was received, so this method and onRequestFailed both take the failure branch of
     * handleLoginGameCenterResult.
     */
    @Override
    public void onServiceNotAvailable(GameLoginRequest gameLoginRequest) {
        handleLoginGameCenterResult(null);
    }

    @Override
    public void onRequestFailed(GameLoginRequest gameLoginRequest, int httpStatus, String message) {
        handleLoginGameCenterResult(null);
    }

    /**
     * Code 11 leads to a token refresh on the first attempt and to RET_NEED_RELOGIN on the second;
     * any other code ends as RET_FAILED and carries the server's message.
     */
    @Override
    public void onResponseFailed(GameLoginRequest gameLoginRequest, int code, String msg) {
        if (code == 11 ) {
            if (!relogin) {
                refreshTokenAndRelogin();
            } else {
                onLoginFinish(new IGameLoginController.LoginResultData(GameResultCode.RET_NEED_RELOGIN, "Token Check And Refreshed, But Still Check Failed, Need Relogin"));
                GameStatEventInfo statInfo = GameStatEventInfo.createErrorStatEvent(3, 405, code, msg, relogin ? 4 : 3,
                        System.currentTimeMillis() - loginStartTime);
                statInfo.loginType = userInfo.isWXAccount() ? 1 : 0;
                GamePlayerStatistics.getInstance().statGameQuality(statInfo, requestData.appid);
            }
        } else {
            onLoginFinish(new IGameLoginController.LoginResultData(GameResultCode.RET_FAILED, msg));
            GameStatEventInfo statInfo = GameStatEventInfo.createErrorStatEvent(3, 405, code, msg, relogin ? 4 : 3,
                    System.currentTimeMillis() - loginStartTime);
            statInfo.loginType = userInfo.isWXAccount() ? 1 : 0;
            GamePlayerStatistics.getInstance().statGameQuality(statInfo, requestData.appid);
        }
    }

    /**
     * The wrapper is always non-null, so every received response is reported as success.
     */
    @Override
    public void onReceivedResult(GameLoginRequest gameLoginRequest, GameLoginResponse gameLoginResponse) {
        handleLoginGameCenterResult(new LoginGameCenterResultData(gameLoginResponse));
    }
}
