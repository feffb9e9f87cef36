package com.tencent.mtt.game.base.net;

/** The outcome of one GameHttpsRequest; called on the worker thread that sent it. */
public interface IGameHttpsRequestCallBack
{
	/** The server answered code 0. */
	void onHttpsTaskSuccess(GameHttpsRequest request, GameHttpsResponse response);

	/** No answer, an HTTP status other than 200, or a code other than 0: see getHttpRspCode and getFailedReason. */
	void onHttpsTaskFail(GameHttpsRequest request);

	/** The server's certificate was refused and the request does not trust it: ask the user. */
	void onHttpsAlert(GameHttpsRequest request);
}
