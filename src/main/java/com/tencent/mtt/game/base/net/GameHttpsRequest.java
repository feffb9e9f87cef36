/*
 * Holds everything one JSON POST needs and what came of it. That covers the server and function
 * names that form the target, the outcome callback, the signing key, the body and the
 * certificate-trust choice, and after a failure the HTTP status and reason. The body is built by
 * merging JSON objects into it; every other field is a plain setter and getter with no checks.
 */
package com.tencent.mtt.game.base.net;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * One POST of a JSON object to <server name><func name>, sent by GameHttpsRequestProxy. After a
 * failure it carries the HTTP status (-1 when there was none) and the reason.
 */
public class GameHttpsRequest
{
	private String mServerName;
	private String mFuncName;
	private IGameHttpsRequestCallBack mCallBack;
	private String mSignKey;
	/**
	 * Starts empty and is only ever added to. getBody answers this live object, so changes made
	 * through it alter the body that is sent.
	 */
	private final JSONObject mBody = new JSONObject();
	private boolean mTrustCertificate;
	/**
	 * Stays 0 until it is set.
	 */
	private int mHttpRspCode;
	private String mFailedReason;

	public void setServerName(String serverName)
	{
		mServerName = serverName;
	}

	public String getServerName()
	{
		return mServerName;
	}

	public void setFuncName(String funcName)
	{
		mFuncName = funcName;
	}

	public String getFuncName()
	{
		return mFuncName;
	}

	public void setHttpsCallBack(IGameHttpsRequestCallBack callBack)
	{
		mCallBack = callBack;
	}

	public IGameHttpsRequestCallBack getHttpsCallBack()
	{
		return mCallBack;
	}

	/** The key the body is signed with (HmacSHA1, sent beside the body). */
	public void setSignKey(String signKey)
	{
		mSignKey = signKey;
	}

	public String getSignKey()
	{
		return mSignKey;
	}

	/** Adds every field of the object to the body. */
	public void put(JSONObject fields)
	{
		try
		{
			Iterator<String> keys = fields.keys();
			while (keys.hasNext())
			{
				String key = keys.next();
				// A later key overwrites an earlier one: putting {"a":1} and then {"a":2,"b":3}
				// leaves {"a":2,"b":3}.
				mBody.put(key, fields.get(key));
			}
		} catch (JSONException e)
		{
			// The checked exception is rethrown unchecked, so callers of put need no try.
			throw new IllegalStateException(e);
		}
	}

	public JSONObject getBody()
	{
		return mBody;
	}

	/** Whether any server certificate is accepted (after the user chose to continue). */
	public void setTrustCertificate(boolean trust)
	{
		mTrustCertificate = trust;
	}

	public boolean isTrustCertificate()
	{
		return mTrustCertificate;
	}

	public void setHttpRspCode(int httpRspCode)
	{
		mHttpRspCode = httpRspCode;
	}

	public int getHttpRspCode()
	{
		return mHttpRspCode;
	}

	public void setFailedReason(String failedReason)
	{
		mFailedReason = failedReason;
	}

	public String getFailedReason()
	{
		return mFailedReason;
	}
}
