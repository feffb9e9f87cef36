/*
 * Wraps a parsed answer object and reads its top-level values by key.
 */
package com.tencent.mtt.game.base.net;

import org.json.JSONObject;

/** The answer {"code","msg","rsp"} of a GameHttpsRequest. */
public class GameHttpsResponse
{
	private final JSONObject mAnswer;

	public GameHttpsResponse(JSONObject answer)
	{
		mAnswer = answer;
	}

	/** The answer's value under key ("rsp" is the call's own answer), or null. */
	public Object getResponseData(String key)
	{
		// A key that holds JSON null answers JSONObject.NULL rather than null.
		return mAnswer.opt(key);
	}
}
