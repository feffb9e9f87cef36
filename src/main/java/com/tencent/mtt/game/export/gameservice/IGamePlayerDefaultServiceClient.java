/*
 * Host-side counterpart of the default service. It covers token calls keyed by login type and uin,
 * an existing-account lookup, two payment paths with a test-environment flag, SMS handling and
 * sharing. Operation results come through ValueCallback<JSONObject>, while host settings such as
 * the offer id come back as plain return values.
 */
package com.tencent.mtt.game.export.gameservice;

import android.webkit.ValueCallback;

import org.json.JSONObject;

/**
 * What the host app provides to the player's services: its accounts and tokens ("qq" / "wx"
 * login types), payment, and sharing. Answers are JSON objects with "result" (0 = success).
 */
public interface IGamePlayerDefaultServiceClient
{
	String getHostAppId(String loginType);

	void getToken(String loginType, String uin, ValueCallback<JSONObject> callback);

	void refreshToken(String loginType, String uin, ValueCallback<JSONObject> callback);

	void getExistAccount(String loginType, ValueCallback<JSONObject> callback);

	void doPayMidasOrder(String platform, String openId, String offerId, String metaData, boolean testEnv, ValueCallback<JSONObject> callback);

	void doPayWxPayOrder(String payParam, String payUrl, boolean testEnv, ValueCallback<JSONObject> callback);

	String getHostMidasOfferId();

	boolean getHostMidasSupport();

	boolean shouldOverrideSmsBehavior(String url, String message);

	void doShare(String shareJson, ValueCallback<JSONObject> callback);
}
