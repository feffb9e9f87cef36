/*
 * Turns a recharge's params, game, pay app, account and coupon into one JSON order request. The
 * caller's params object is only read, never changed.
 */
package com.tencent.mtt.game.internal.gameservice.pay;

import com.tencent.mtt.game.export.GameStartInfo;
import com.tencent.mtt.game.export.gameservice.IGamePlayerDefaultServiceClient;
import com.tencent.mtt.game.export.utils.info.GameUserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds the pay server's createMidasOrder request. */
public class GamePayRequestFactory
{
	/**
	 * The recharge params' fields, then the game, the pay app asked for, the host's offer id, the
	 * account and its host token (none for an anonymous order: userInfo null) and the coupon.
	 */
	public static JSONObject getMidasOderRequst(PaymentSituation situation, GameUserInfo userInfo, CouponInfo coupon,
			JSONObject params, GameStartInfo startInfo, IGamePlayerDefaultServiceClient client) throws JSONException
	{
		// Copies params through its text, so the request starts with all of the caller's fields
		// while later puts leave the caller's object untouched.
		JSONObject request = new JSONObject(params.toString());
		// Each put below replaces a same-named field from params, so params cannot override the
		// game, app type, account or coupon.
		request.put("sAppid", startInfo.gameId);
		// putOpt leaves the field out when the value is null; for example, a start without a
		// channel sends no sChannel.
		request.putOpt("sChannel", startInfo.ch);
		request.put("iAppType", situation.appType);
		request.putOpt("sOfferId", client.getHostMidasOfferId());
		if (userInfo != null)
		{
			request.put("sQBOpenid", userInfo.qbOpenId);
			request.put("sUin", userInfo.tencentUin);
			request.put("sToken", userInfo.tencentToken);
			request.put("iLoginType", userInfo.type);
		}
		if (coupon != null)
		{
			request.put("sCouponId", coupon.couponId);
		}
		return request;
	}
}
