/*
 * Refreshes a game account's token through a WUP request and gives the result to every caller
 * waiting on the same qbOpenid. refreshToken queues the caller's callback in pendingCallbacks.
 * Only the first caller for an openid fetches the host token, builds a signed
 * GameRefreshTokenRequest and sends it with this object as the request callback. The four
 * IGameRequestCallback methods turn the outcome into a RefreshTokenResult and pass it to
 * notifyCallbacks, which empties that openid's queue. When the server answers a first attempt with
 * code 11, the delegate bound to the request refreshes the host token and resends the same request
 * marked as a retry, so the waiting callbacks get the retry's outcome instead.
 */
package com.tencent.mtt.game.internal.gameservice.account;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.ValueCallback;

import com.tencent.mtt.game.base.data.GameRefreshTokenRequest;
import com.tencent.mtt.game.base.data.GameRefreshTokenResponse;
import com.tencent.mtt.game.base.data.HostAccountToken;
import com.tencent.mtt.game.base.interfaces.IGameRequestCallback;
import com.tencent.mtt.game.base.utils.GameCommonUtils;
import com.tencent.mtt.game.base.utils.GameLogUtils;
import com.tencent.mtt.game.base.utils.GameWupRequestProxy;
import com.tencent.mtt.game.export.GameStartInfo;
import com.tencent.mtt.game.export.IGamePlayerService;
import com.tencent.mtt.game.export.gameservice.IGamePlayerDefaultServiceClient;
import com.tencent.mtt.game.export.stat.GamePlayerStatistics;
import com.tencent.mtt.game.export.utils.GameUtils;
import com.tencent.mtt.game.export.utils.info.GameResultCode;
import com.tencent.mtt.game.export.utils.info.GameStatEventInfo;
import com.tencent.mtt.game.export.utils.info.GameUserInfo;
import com.tencent.mtt.game.internal.gameservice.account.data.CommonResult;
import com.tencent.mtt.game.internal.gameservice.account.data.RefreshTokenResultData;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Function: 游戏账号刷票管理类
 *
 */
public class GameAccountTokenRefreshManager implements
        IGameRequestCallback<GameRefreshTokenRequest, GameRefreshTokenResponse>{
    private static String TAG = "GameAccountTokenRefreshManager";
    /**
     * Wall-clock milliseconds recorded in handleToken after the request is handed to the proxy, or
     * after a request could not be built. Every elapsed value in the stat events is measured from
     * it, and it stays 0 until the first refresh reaches handleToken.
     */
    private long lastRequestTime;

    private static GameAccountTokenRefreshManager instance;

    /**
     * 等待刷票成功的回调列表
     */
    private HashMap<String, ArrayList<ValueCallback<IGamePlayerService.RefreshTokenResult>>> pendingCallbacks = new HashMap<>();

    /**
     * Attached to each built request as bindObj. The request callbacks cast bindObj back to this
     * type and do nothing when it or its request data is missing. handleHostTokenExpired returns
     * true when it started a host-token refresh and false when it was built as a retry.
     */
    public interface RefreshTokenDelegate{
        public boolean handleHostTokenExpired();
        public GameRefreshTokenRequest getRequestData();
    }

    /**
     * Synchronized lazy creation, so concurrent first calls still share one instance and therefore
     * one pendingCallbacks map.
     */
    public static synchronized GameAccountTokenRefreshManager getInstance(){
        if(instance == null){
            instance = new GameAccountTokenRefreshManager();
        }
        return instance;
    }

    /**
     * Asks for a fresh token for qbOpenid and delivers the result to refreshTokenCallback. An
     * empty qbOpenid returns at once, and that callback is never invoked. A call for an openid
     * that already has queued callbacks only joins the queue, because the first call sends the
     * request.
     */
    public void refreshToken(final String gameId,
                             final String refreshToken,
                             final String qbOpenid,
                             final ValueCallback<IGamePlayerService.
                                     RefreshTokenResult>
                                     refreshTokenCallback
            , final IGamePlayerDefaultServiceClient client,
                             final GameStartInfo startInfo){

        Log.d(TAG, "refreshToken");

        if(TextUtils.isEmpty(qbOpenid)){
            return;
        }

        // Example: caller A asks for openid X while the queue is empty, so A is stored and A's
        // call sends the request. Caller B asks for X before the reply, finds one callback,
        // appends itself and returns. The reply then reaches both A and B. The size check runs
        // before the add, so the first caller sees zero. A given callback object is stored at most
        // once per openid.
        boolean hasPendingRequest = false;
        synchronized(pendingCallbacks) {
            ArrayList<ValueCallback<IGamePlayerService.RefreshTokenResult>> callbacks
                    = pendingCallbacks.get(qbOpenid);
            if(callbacks == null){
                callbacks = new ArrayList<ValueCallback<IGamePlayerService
                        .RefreshTokenResult>>();
               pendingCallbacks.put(qbOpenid, callbacks);
            }

            if(callbacks.size() > 0){
                hasPendingRequest = true;
            }
            if(!callbacks.contains(refreshTokenCallback)) {
                callbacks.add(refreshTokenCallback);
            }
        }

        if(hasPendingRequest){
            //正在请求刷票，不在重复请求
            return;
        }

        // Without saved auth info for gameId no request is sent, and the queued callbacks are told
        // to log in again.
        final GameUserInfo userInfo = GameAccountManager.getInstance().getGameAuthInfo(gameId);
        if(userInfo != null) {
            // GameLoginUtils.getToken fetches the host token for the account's login type and uin.
            // The request is built only inside its callback, so the request carries the token just
            // obtained.
            GameLoginUtils.getToken(client, userInfo.getLoginTypeString(), userInfo.tencentUin,
                    new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String token) {
                    handleToken(token);
                }

                public void handleToken(String token) {
                    // The token is written onto the GameUserInfo from GameAccountManager, and
                    // buildRefreshTokenRequest then copies it from there into the request.
                    userInfo.tencentToken = token;
                    GameLogUtils.d(TAG, "UserInfo: " + userInfo);
                    //获取到票据后发送刷票请求
                    GameRefreshTokenRequest request = buildRefreshTokenRequest(gameId,
                            refreshToken, qbOpenid, false, userInfo, startInfo, client);
                    // buildRefreshTokenRequest returns null for an account that is not logged in.
                    // In that case nothing is sent, and the queued callbacks get RET_NEED_RELOGIN
                    // at once.
                    if(request != null) {
                        GameWupRequestProxy.requestRefreshToken(request, GameUtils.isSandbox(startInfo),
                                GameAccountTokenRefreshManager.this);
                    }else{
                        notifyRefreshFailed(qbOpenid, GameResultCode.RET_NEED_RELOGIN,
                                "AccountInfo not login, Need Relogin");
                        // lastRequestTime has not been updated yet here, so this elapsed value is
                        // measured from the previous refresh.
                        GameStatEventInfo statEventInfo = GameStatEventInfo.createErrorStatEvent(
                                11, 1200, 0,
                                "Accountinfo is null, Need Relogin", 3,
                                System.currentTimeMillis() - lastRequestTime);
                        //上报事件
                        GamePlayerStatistics.getInstance().statGameQuality(statEventInfo);
                    }
                    //上报事件
                    GameStatEventInfo statEvent = GameStatEventInfo.createTriggerStatEvent(11);
                    // The trigger event is reported, and lastRequestTime is reset, whether or not
                    // a request went out.
                    GamePlayerStatistics.getInstance().statGameQuality(statEvent);
                    lastRequestTime = System.currentTimeMillis();
                }
            });
        }else{
            notifyRefreshFailed(qbOpenid, GameResultCode.RET_NEED_RELOGIN, "No auth for " + gameId + ", Need Relogin");
        }
    }

    /**
     * Success path. It first delivers the key, expiry and signature to every waiting callback.
     * Then it fires the login listeners if the current game is not yet marked as logged in.
     * Setting that mark afterwards means later successful refreshes notify callbacks without
     * firing the listeners again.
     */
    private void handleRefreshTokenData(String qbOpenid, RefreshTokenResultData data){
        GameLogUtils.d(TAG, "refreshTokenCallback");
        notifyCallbacks(qbOpenid, new IGamePlayerService.RefreshTokenResult(data.result,
                data.msg, data.qbopenkey, data.expire, data.rspsig));

        //通知游戏刷票成功
        //Wup 返回以后，登录成功
        GameUserInfo userInfo = GameAccountManager.getInstance().getGameAccountByQbOpenId(
                qbOpenid);
        // The account is looked up by openid. If none is found, the callbacks have still been
        // notified, but no login event fires.
        if(userInfo != null && !GameAccountManager.getInstance().isCurrentGameLogined()) {
            //fire login
            GameAccountManager.getInstance().fireOnLoginListeners(userInfo.qbId,
                    qbOpenid, userInfo.nickName);
            GameAccountManager.getInstance().setCurrentGameLogined(true);
        }
    }

    /**
     * Builds a failure result with an empty key and signature and an expiry of 0, then sends it
     * through the same queue-emptying path that success uses.
     */
    private void notifyRefreshFailed(String qbOpenid, int resultCode, String errorMsg){
        notifyCallbacks(qbOpenid, new IGamePlayerService.RefreshTokenResult(resultCode,
                errorMsg, "", 0L, ""));
    }

    /**
     * Callbacks run while holding the lock on pendingCallbacks, so a refreshToken call from
     * another thread waits until they all return. The list is taken out first, so a callback that
     * asks again starts a new request.
     */
    private void notifyCallbacks(String qbOpenid, IGamePlayerService.RefreshTokenResult result){
        // The entry is removed before the loop, so a second notify for the same openid finds
        // nothing and does nothing.
        synchronized(pendingCallbacks){
            ArrayList<ValueCallback<IGamePlayerService.RefreshTokenResult>> callbacks =
                    pendingCallbacks.remove(qbOpenid);
            if(callbacks != null){
                for(ValueCallback<IGamePlayerService.RefreshTokenResult> callback: callbacks){
                    callback.onReceiveValue(result);
                }
                callbacks.clear();
            }
        }
    }

    /**
     * Fills a GameRefreshTokenRequest from the arguments and binds a RefreshTokenDelegate to it.
     * If userInfo is present but not logged in, it returns null. If userInfo is null, it returns a
     * request with no uin, qbid or host token. The only call passes isRetry false. A retry comes
     * later, when refreshHostToken sets isRetry on this same object rather than building a new
     * one.
     */
    private GameRefreshTokenRequest buildRefreshTokenRequest(String gameId,
                                                             String refreshToken,
                                                             String qbOpenid, boolean isRetry,
                                                             GameUserInfo userInfo,
                                                             GameStartInfo startInfo,
                                                             final IGamePlayerDefaultServiceClient client){
        GameLogUtils.d(TAG, "getRefreshTokenWupReqeust isRetry: " + isRetry);

        GameRefreshTokenRequest refreshTokenRequest = new GameRefreshTokenRequest();
        refreshTokenRequest.gameId = gameId;
        refreshTokenRequest.qbOpenid = qbOpenid;
        refreshTokenRequest.refreshToken = refreshToken;
        // The signature starts as the MD5 of gameId, qbOpenid and refreshToken joined by '&'; for
        // gameId "g1", openid "o1" and token "r1" the input is "g1&o1&r1". That digest is then
        // passed with the key bytes through GameCommonUtils.encode2HexBase64.
        String signature = GameCommonUtils.getMD5(gameId +
                "&" + qbOpenid + "&" +
                refreshToken);
        String hmacKey = "REFRESH_TOKEN_HMAC_KEY_PLACEHOLDER";
        refreshTokenRequest.signature = GameCommonUtils.encode2HexBase64(hmacKey.getBytes(),
                        signature.getBytes());
        // A null startInfo gives an empty channel instead of failing.
        refreshTokenRequest.channel = startInfo != null?
                startInfo.ch:"";
        GameLogUtils.d(TAG, "getRefreshTokenWupReqeust ch:" + refreshTokenRequest.channel);

        if(userInfo != null) {
            refreshTokenRequest.qbid = userInfo.qbId;

            String loginType = userInfo.getLoginTypeString();

            // The host token is attached only for a logged-in account. Its appId comes from the
            // client for the same login type, so client must be non-null on this path.
            if(userInfo != null && userInfo.isLogined()){
                refreshTokenRequest.uin = userInfo.tencentUin;
                refreshTokenRequest.token = new HostAccountToken();
                refreshTokenRequest.token.type = userInfo.getMainTokenType();
                refreshTokenRequest.token.token = userInfo.tencentToken;
                refreshTokenRequest.token.appId = client.
                        getHostAppId(loginType);
            }else{
                //账号未登录
                return null;
            }
        }
        refreshTokenRequest.isRetry = isRetry;
        // getRequestData returns this same object, which the failure callbacks check before
        // acting. refreshHostToken later changes and resends this object too.
        GameRefreshTokenRequest boundRequest = refreshTokenRequest;
        refreshTokenRequest.bindObj = new RefreshTokenDelegate() {
            @Override
            public boolean handleHostTokenExpired() {
                // isRetry here is the value captured when the request was built. It is not
                // request.isRetry, which refreshHostToken changes later.
                if(isRetry){
                    //Host Token过期两次
                    return false;
                }else {
                    //Token过期了， 刷新Host Token后重新刷票
                    refreshHostToken(boundRequest, startInfo, userInfo, client);
                }
                return true;
            }
            @Override
            public GameRefreshTokenRequest getRequestData() {
                return boundRequest;
            }
        };
        return refreshTokenRequest;
    }

    @Override
    public void onServiceNotAvailable(GameRefreshTokenRequest request) {
        // Transport-level failure: every waiting callback gets RET_FAILED, and the stat event
        // records the time since the request.
        GameLogUtils.d(TAG, "onServiceNotAvailable");

        RefreshTokenDelegate delegate = (RefreshTokenDelegate
                )request.bindObj;
        // A request with no bound delegate or request data produces no notification and no stat
        // event.
        if(delegate == null || delegate.getRequestData() == null){
            return;
        }

        notifyRefreshFailed(request.qbOpenid, GameResultCode.RET_FAILED,
                "Token Refresh Wup Failed.");

        long elapsed = System.currentTimeMillis() - lastRequestTime;
        GameStatEventInfo statEventInfo = GameStatEventInfo.createErrorStatEvent(
                11, -2, 0, "",
                request.isRetry?4:3, elapsed);
        //上报事件
        GamePlayerStatistics.getInstance().statGameQuality(statEventInfo);
    }

    @Override
    public void onRequestFailed(GameRefreshTokenRequest request, int errorCode, String errorMsg) {
        // Handled the same way as onServiceNotAvailable; only the values passed to the error stat
        // event differ.
        GameLogUtils.d(TAG, "onRequestFailed");
        RefreshTokenDelegate delegate = (RefreshTokenDelegate
                )request.bindObj;
        if(delegate == null || delegate.getRequestData() == null){
            return;
        }

        notifyRefreshFailed(request.qbOpenid, GameResultCode.RET_FAILED,
                "Token Refresh Wup Failed.");

        long elapsed = System.currentTimeMillis() - lastRequestTime;
        GameStatEventInfo statEventInfo = GameStatEventInfo.createErrorStatEvent(
                11, 1201, 0, "onWupFail",
                request.isRetry?4:3, elapsed);
        //上报事件
        GamePlayerStatistics.getInstance().statGameQuality(statEventInfo);
    }

    @Override
    public void onResponseFailed(GameRefreshTokenRequest request, int errorCode, String errorMsg) {
        GameLogUtils.d(TAG, "onResponseFailed");

        RefreshTokenDelegate delegate = (RefreshTokenDelegate
                )request.bindObj;
        if(delegate == null || delegate.getRequestData() == null){
            return;
        }

        String qbOpenId = request == null?"":request.qbOpenid;

        int evtResult = 3;
        // Error codes are sorted only on the first attempt. On a retry, any code fails the
        // callbacks with RET_FAILED, so a host token that expires twice ends the refresh.
        if(request != null && !request.isRetry){
            switch (errorCode) {
                // Code 11 notifies no one. The callbacks stay queued while the delegate refreshes
                // the host token and resends the request. They are answered either by that retry's
                // result or by a failure path in refreshHostToken.
                case 11:
                {
                    //Host Token过期
                    GameStatEventInfo evtTokenExpire = new GameStatEventInfo();
                    evtTokenExpire.eventType = 11;
                    evtTokenExpire.eventResult = 4;
                    evtTokenExpire.phase = 1;
                    GamePlayerStatistics.getInstance().statGameQuality(evtTokenExpire);

                    if(delegate != null){
                        delegate.handleHostTokenExpired();
                    }
                    break;
                }
                //Token无法刷新，需要重新登录
                case 5:
                // Codes 4 and 5 fail the callbacks with RET_NEED_RELOGIN and pass the server's
                // errorMsg through. Because isRetry is false in this branch, the phase argument
                // comes out as evtResult, 3.
                case 4:
                {
                    //需要重新登录
                    notifyRefreshFailed(qbOpenId, GameResultCode.RET_NEED_RELOGIN,
                            errorMsg);
                    long elapsed = System.currentTimeMillis() - lastRequestTime;
                    GameStatEventInfo statEventInfo = GameStatEventInfo.createErrorStatEvent(
                            11, 1200, errorCode, errorMsg,
                            request.isRetry?4:evtResult, elapsed);
                    //上报事件
                    GamePlayerStatistics.getInstance().statGameQuality(statEventInfo);
                    break;
                }
                // Any other code fails the callbacks with RET_FAILED and the server's message.
                default:
                    notifyRefreshFailed(qbOpenId, GameResultCode.RET_FAILED,
                            errorMsg);
                    long elapsed = System.currentTimeMillis() - lastRequestTime;
                    GameStatEventInfo statEventInfo = GameStatEventInfo.createErrorStatEvent(
                            11, 1200, errorCode, errorMsg,
                            !request.isRetry?evtResult:4, elapsed);
                    //上报事件
                    GamePlayerStatistics.getInstance().statGameQuality(statEventInfo);
                    break;
            }
        }else{
            //无法刷票
            notifyRefreshFailed(qbOpenId, GameResultCode.RET_FAILED,
                    errorMsg);
            long elapsed = System.currentTimeMillis() - lastRequestTime;
            GameStatEventInfo statEventInfo = GameStatEventInfo.createErrorStatEvent(
                    11, 1200, errorCode, errorMsg,
                    !request.isRetry?evtResult:4, elapsed);
            //上报事件
            GamePlayerStatistics.getInstance().statGameQuality(statEventInfo);
        }
    }

    @Override
    public void onReceivedResult(GameRefreshTokenRequest request, GameRefreshTokenResponse response) {
        GameLogUtils.d(TAG, "onReceivedResult");

        // Any non-null response counts as success. Its key, expiry and signature are passed on
        // exactly as received.
        String qbOpenId = request == null?"":request.qbOpenid;

        // A null response is reported as RET_FAILED, the same as a transport failure.
        if(response == null){
            notifyRefreshFailed(qbOpenId, GameResultCode.RET_FAILED, "Token Refresh Wup Failed.");
            long elapsed = System.currentTimeMillis() - lastRequestTime;
            GameStatEventInfo statEventInfo = GameStatEventInfo.createErrorStatEvent(
                    11, 1201, request.isRetry?4:3, elapsed);
            //上报事件
            GamePlayerStatistics.getInstance().statGameQuality(statEventInfo);
            return;
        }
        handleRefreshTokenData(qbOpenId, new RefreshTokenResultData(
                new CommonResult(GameResultCode.RET_SUCCESS, ""),
                response.qbOpenkey, response.expireIn, response.rspSig));

        // The success stat is computed after the callbacks and login listeners have run, so its
        // elapsed time includes their running time.
        long elapsed = System.currentTimeMillis() - lastRequestTime;
        GameStatEventInfo statEventInfo = GameStatEventInfo.createSuccessStatEvent(
                11, !request.isRetry?3:4, elapsed);
        //上报事件
        GamePlayerStatistics.getInstance().statGameQuality(statEventInfo);
    }

    /**
     * Asks the host client for a new host token after the server reported code 11, then resends
     * the same request as a retry. Each path that does not resend notifies the queued callbacks,
     * so none is left waiting when this method gives up.
     */
    private void refreshHostToken(final GameRefreshTokenRequest request,
                                  final GameStartInfo startInfo,
                                  final GameUserInfo accountInfo,
                                  final IGamePlayerDefaultServiceClient client){
        GameLogUtils.d(TAG, "refreshHostToken");

        // The refresh cannot proceed without account info or a client, so the callbacks are told
        // to log in again.
        if (accountInfo == null || client == null) {
            //刷新失败，不能继续
            notifyRefreshFailed(request.qbOpenid, GameResultCode.RET_NEED_RELOGIN,
                    "Token Check And Refresh Failed, Need Relogin");
            long elapsed = System.currentTimeMillis() - lastRequestTime;
            GameStatEventInfo statEventInfo = GameStatEventInfo.createErrorStatEvent(
                    11, 1200, 0, "accountInfo is null", 3,
                    elapsed);
            //上报事件
            GamePlayerStatistics.getInstance().statGameQuality(statEventInfo);
        } else {
            client.refreshToken(accountInfo.getLoginTypeString(),
                    accountInfo.tencentUin, new ValueCallback<JSONObject>(){
                        @Override
                        public void onReceiveValue(JSONObject data) {
                            handleRefreshResponse(data);
                        }

                        public void handleRefreshResponse(JSONObject data) {
                            //刷新Host Token成功, 或失败
                            int result = data.optInt("result", -2);
                            if (result == 0) {
                                accountInfo.tencentToken = data.optString("token");
                                // isRetry is set before resending, so onResponseFailed treats any
                                // further failure as final instead of refreshing the host token
                                // again.
                                if (request != null && request.token != null &&
                                        !TextUtils.isEmpty(accountInfo.tencentToken)) {
                                    //刷新完Host Token之后，需要更新到Wup Request
                                    request.isRetry = true;
                                    request.token.token = accountInfo.tencentToken;
                                    GameWupRequestProxy.requestRefreshToken(request,
                                            GameUtils.isSandbox(startInfo),
                                            GameAccountTokenRefreshManager.this);
                                } else {
                                    // A success reply without a token, or a request built without
                                    // a host token, is treated as needing a new login.
                                    notifyRefreshFailed(request.qbOpenid, GameResultCode.RET_NEED_RELOGIN,
                                            "Token Check And Refresh Failed, Need Relogin");
                                    long elapsed = System.currentTimeMillis() - lastRequestTime;
                                    GameStatEventInfo statEventInfo = GameStatEventInfo.createErrorStatEvent(
                                            11, 1200, 0, "Need Relogin",
                                            4, elapsed);
                                    //上报事件
                                    GamePlayerStatistics.getInstance().statGameQuality(statEventInfo);
                                }
                            } else {
                                //无法刷新
                                boolean needRelogin = data.optBoolean("need_relogin", false);
                                // need_relogin defaults to false and errorCode defaults to 0 when
                                // the reply lacks them.
                                if (needRelogin) {
                                    notifyRefreshFailed(request.qbOpenid, GameResultCode.RET_NEED_RELOGIN,
                                            "Token Check And Refresh Failed, Need Relogin");
                                    long elapsed = System.currentTimeMillis() - lastRequestTime;
                                    GameStatEventInfo statEventInfo = GameStatEventInfo.createErrorStatEvent(
                                            11, 1200, data.optInt("errorCode"), "Need Relogin", 4, elapsed);
                                    //上报事件
                                    GamePlayerStatistics.getInstance().statGameQuality(statEventInfo);
                                } else {
                                    notifyRefreshFailed(request.qbOpenid, GameResultCode.RET_FAILED,
                                            "Token Check And Refresh Failed, other error");
                                    long elapsed = System.currentTimeMillis() - lastRequestTime;
                                    GameStatEventInfo statEventInfo = GameStatEventInfo.createErrorStatEvent(
                                            11, 1200, data.optInt("errorCode"), "",
                                            4, elapsed);
                                    //上报事件
                                    GamePlayerStatistics.getInstance().statGameQuality(statEventInfo);
                                }
                            }
                        }
                    });
        }
    }
}
