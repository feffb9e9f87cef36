package com.tencent.mtt.game.base.interfaces;

/** The answer of one game-server call; called on the thread that ran the call. */
public interface IGameRequestCallback<Req, Rsp>
{
	/** The server could not be reached. */
	void onServiceNotAvailable(Req request);

	/** The server answered with an HTTP status other than 200 (or an answer that could not be read). */
	void onRequestFailed(Req request, int httpStatus, String message);

	/** The server answered with a code other than 0. */
	void onResponseFailed(Req request, int code, String msg);

	/** The server answered code 0; response is null when the answer carried no rsp. */
	void onReceivedResult(Req request, Rsp response);
}
