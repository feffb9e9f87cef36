/*
 * Fetches a game forum URL and opens it in the game player's client. getCircleConfig() packs the
 * static source, gameId and channel into JSON, and the two-argument overload parses them back into
 * a GameForumRequest with a guid, QUA and timestamp head, then sends it through
 * GameWupRequestProxy. Each outcome becomes a CircleTopicResult for the callback, which serialises
 * it and passes the string to getCircleConfigCallback; that method inserts query parameters before
 * the '#' and opens the result. setGamePlayer and setGameId must be called on the singleton
 * beforehand.
 */
package com.tencent.mtt.game.internal.gameplayer.view.menu;

import android.util.Log;
import android.webkit.ValueCallback;

import com.tencent.mtt.game.base.data.GameForumRequest;
import com.tencent.mtt.game.base.data.GameForumResponse;
import com.tencent.mtt.game.base.interfaces.IGameRequestCallback;
import com.tencent.mtt.game.base.utils.GameEnvUtils;
import com.tencent.mtt.game.base.utils.GameWupRequestProxy;
import com.tencent.mtt.game.export.utils.GameUtils;
import com.tencent.mtt.game.internal.gameplayer.GamePlayer;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class GameTopicCircle {
    /**
     * Non-static inner class carrying result 0 with a URL on success, or MSG_ON_WUP_FAIL with a
     * message on failure. Its JSON keys, result, msg and url, round-trip between composeJSON and
     * the JSONObject constructor.
     */
    public class CircleTopicResult {
        int resultCode;
        String message;
        String url;

        public CircleTopicResult(int resultCode, String message, String url) {
            this.resultCode = resultCode;
            this.message = message;
            this.url = url;
        }

        public CircleTopicResult(JSONObject jsonObject) {
            // opt getters give 0 and an empty string for missing keys instead of throwing.
            resultCode = jsonObject.optInt("result");
            message = jsonObject.optString("msg");
            url = jsonObject.optString("url");
        }

        /**
         * org.json drops a key whose value is null, so failure results, whose url is null,
         * serialise without url. getString("url") in getCircleConfigCallback then throws, which
         * leads to the toast branch.
         */
        public JSONObject composeJSON() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("result", resultCode);
            jsonObject.put("msg", message);
            jsonObject.put("url", url);
            return jsonObject;
        }

    }

    public static final int MSG_ON_WUP_FAIL = -1000;
    public static final int MSG_ON_RSP_NULL = -1001;

    /**
     * Created on first getInstance and shared by every caller.
     */
    static private GameTopicCircle instance = null;

    private GamePlayer gamePlayer = null;
    private static String logTag = "GameTopicCircle";

    private static String source = "GamePlayer";
    /**
     * Static, so it is shared by all callers. While it is null, put drops the key,
     * getString("gameId") in the overload throws, and no request is sent.
     */
    private static String gameId = null;
    /**
     * channel is sent in the request and as the from parameter; channelCode becomes the ch
     * parameter.
     */
    private static String channel = "011";
    private static String channelCode = "20";

    public static GameTopicCircle getInstance() {
        if (instance == null) {
            instance = new GameTopicCircle();
        }
        return instance;
    }

    private GameTopicCircle() {
    }

    public void setGamePlayer(GamePlayer gamePlayer) {
        this.gamePlayer = gamePlayer;
    }

    public void setGameId(String gameId) {
        GameTopicCircle.gameId = gameId;
    }

    public void getCircleConfig() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("source", source);
            jsonObject.put("gameId", gameId);
            jsonObject.put("channel", channel);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        Log.d(logTag, "getCircleConfig: " + jsonObject.toString());
        // Raw ValueCallback; the overload only passes CircleTopicResult instances, which the cast
        // relies on.
        ValueCallback circleResultCallback = new ValueCallback() {
            @Override
            public void onReceiveValue(Object object) {
                CircleTopicResult result = (CircleTopicResult) object;
                handleResult(result);
            }

            public void handleResult(CircleTopicResult circleTopicResult) {
                try {
                    getInstance().getCircleConfigCallback(circleTopicResult.composeJSON().toString());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        };
        getCircleConfig(jsonObject.toString(), circleResultCallback);
    }

    /**
     * Builds the forum URL from the serialised result. For example, url "a/b#c" with result 0 and
     * gameId "g1" becomes "a/b?from=011&ch=20&gameId=g1#c". An empty url, or one without '#',
     * opens an empty string instead. gamePlayer must be set.
     */
    public void getCircleConfigCallback(String jsonStr) {
        Log.d(logTag, "getCircleConfigCallback jsonStr: " + jsonStr);
        int index;
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            int result = jsonObject.getInt("result");
            String defaultUrl = jsonObject.getString("url");
            index = defaultUrl.indexOf("#");
            Log.d(logTag, "getCircleConfigCallback url: " + defaultUrl + " index=" + index);
            String communityUrl = "";
            if (defaultUrl.length() == 0 || index == -1) {
                gamePlayer.getGamePlayerClient().doOpenUrl(communityUrl, gamePlayer.getRunningGame());
                return;
            } else {
                if (result == 0) {
                    communityUrl = defaultUrl.substring(0, index) + "?from=" + channel +
                            "&ch=" + channelCode + "&gameId=" + gameId + defaultUrl.substring(index, defaultUrl.length());
                } else {
                    // A non-zero result with a url omits the gameId parameter.
                    communityUrl = defaultUrl.substring(0, index) + "?from=" + channel +
                            "&ch=" + channelCode + defaultUrl.substring(index, defaultUrl.length());
                }
                Log.d(logTag, "getCircleConfigCallback communityUrl: " + communityUrl);
                gamePlayer.getGamePlayerClient().doOpenUrl(communityUrl, gamePlayer.getRunningGame());
            }

        } catch (JSONException e1) {
            // Any missing or mistyped key, including the absent url of a failure result, ends here
            // with a toast and no URL opened.
            GameUtils.postToast(GameEnvUtils.getApplicationContext(), "网络异常");
            e1.printStackTrace();
        }
    }

    /**
     * get config
     */
    public void getCircleConfig(String jsonStr, final ValueCallback<CircleTopicResult> callback) {

        Log.d(logTag, "QBGameCenter.getCircleConfig jsonStr:" + jsonStr);
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            String guid = GameEnvUtils.getGuidString();
            String qua = GameEnvUtils.getQUAString();

            // Timestamp is an underscore followed by fourteen digits, from year down to second, in
            // the device's time zone.
            String time = (new SimpleDateFormat("_yyyyMMddHHmmss")).format(new Date(System.currentTimeMillis()));
            Log.d(logTag, "QBGameCenter.getCircleConfig stampt:" + time + " guid: " + guid + " qua: " + qua);
            
            GameForumRequest.RequestHead mHead = new GameForumRequest.RequestHead();
            mHead.guid = guid;
            mHead.qua = qua;
            mHead.timestamp = time;
            
            // These locals shadow the static fields; the request uses the values carried in
            // jsonStr.
            String source = jsonObject.getString("source");
            String gameId = jsonObject.getString("gameId");
            String channel = jsonObject.getString("channel");
            
            GameForumRequest request = new GameForumRequest();
            request.head = mHead;
            request.source = source;
            request.gameId = gameId;
            request.channel = channel;
            // The four interface methods cast their arguments and delegate to typed handlers, each
            // of which answers the callback exactly once.
            GameWupRequestProxy.requestGameForum(request, false, new IGameRequestCallback() {

                @Override
                public void onReceivedResult(Object request, Object response) {
                    handleResult((GameForumRequest) request, (GameForumResponse) response);
                }

                public void handleServiceNotAvailable(GameForumRequest anRequest) {
                    callback.onReceiveValue(new CircleTopicResult(MSG_ON_WUP_FAIL, "service not available", null));
                }

                public void handleRequestFailed(GameForumRequest anRequest, int errCode, String anDetailMsg) {
                    callback.onReceiveValue(new CircleTopicResult(MSG_ON_WUP_FAIL, "wup fail: " + anDetailMsg, null));
                }

                public void handleResponseFailed(GameForumRequest anRequest, int errCode, String anDetailMsg) {
                    callback.onReceiveValue(new CircleTopicResult(MSG_ON_WUP_FAIL, anDetailMsg, null));
                }

                public void handleResult(GameForumRequest anRequest, final GameForumResponse response) {
                    if (response != null) {
                        // Success always reports code 0, even when forumUrl is null or empty.
                        callback.onReceiveValue(new CircleTopicResult(0, "", response.forumUrl));
                    } else {
                        callback.onReceiveValue(new CircleTopicResult(MSG_ON_WUP_FAIL, "resp empty in response", null));

                    }
                }

                @Override
                public void onServiceNotAvailable(Object request) {
                    handleServiceNotAvailable((GameForumRequest) request);
                }

                @Override
                public void onRequestFailed(Object request, int errCode, String message) {
                    handleRequestFailed((GameForumRequest) request, errCode, message);
                }

                @Override
                public void onResponseFailed(Object request, int errCode, String message) {
                    handleResponseFailed((GameForumRequest) request, errCode, message);
                }
            });


        } catch (JSONException e) {
            // A parse failure only prints the trace; the callback never runs, so nothing opens and
            // no toast appears.
            e.printStackTrace();
        }
    }
}
