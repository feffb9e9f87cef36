/*
 * Generic JSON-over-HTTP client for game server functions. The typed request methods only fix a
 * func name and a response class; request moves the call to the work thread, and send does the
 * POST and maps each outcome to one callback method. toJson and fromJson convert between plain
 * objects and JSON by reflection over public instance fields, recursing into nested objects and
 * lists. Outcomes split into service not available (I/O), request failed (HTTP status or
 * unreadable answer) and response failed (nonzero code).
 */
package com.tencent.mtt.game.base.utils;

import com.tencent.mtt.game.base.data.GameForumRequest;
import com.tencent.mtt.game.base.data.GameForumResponse;
import com.tencent.mtt.game.base.data.GameLoginRequest;
import com.tencent.mtt.game.base.data.GameLoginResponse;
import com.tencent.mtt.game.base.data.GameRefreshTokenRequest;
import com.tencent.mtt.game.base.data.GameRefreshTokenResponse;
import com.tencent.mtt.game.base.data.H5GameResRequest;
import com.tencent.mtt.game.base.data.H5GameResResponse;
import com.tencent.mtt.game.base.interfaces.IGameRequestCallback;
import com.tencent.mtt.game.base.thread.GamePlayerAsyncWorkThread;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Calls of the game server: POST <game_server_url>wup/<func> (or sandbox/wup/<func>) with the request's
 * public fields as a JSON object; the answer {"code","msg","rsp"} fills the response's public fields.
 */
public class GameWupRequestProxy
{
	private static final String TAG = "GameWupRequestProxy";
	private static final int TIMEOUT_MS = 15000;

	public static void requestGameForum(GameForumRequest req, boolean sandbox,
			IGameRequestCallback<GameForumRequest, GameForumResponse> callback)
	{
		request("forum", req, GameForumResponse.class, sandbox, callback);
	}

	public static void requestRefreshToken(GameRefreshTokenRequest req, boolean sandbox,
			IGameRequestCallback<GameRefreshTokenRequest, GameRefreshTokenResponse> callback)
	{
		request("refreshToken", req, GameRefreshTokenResponse.class, sandbox, callback);
	}

	public static void loginGameCenter(GameLoginRequest req, boolean sandbox,
			IGameRequestCallback<GameLoginRequest, GameLoginResponse> callback)
	{
		request("login", req, GameLoginResponse.class, sandbox, callback);
	}

	/**
	 * Always the non-sandbox path, unlike the other calls.
	 */
	public static void requestH5GameRes(H5GameResRequest req, IGameRequestCallback<H5GameResRequest, H5GameResResponse> callback)
	{
		request("h5res", req, H5GameResResponse.class, false, callback);
	}

	/**
	 * With JSONObject as both request and response type, toJson and fromJson pass the objects
	 * through unchanged.
	 */
	public static void requestGameInfo(JSONObject req, boolean sandbox, IGameRequestCallback<JSONObject, JSONObject> callback)
	{
		request("gameInfo", req, JSONObject.class, sandbox, callback);
	}

	public static void requestEngineInfo(JSONObject req, boolean sandbox, IGameRequestCallback<JSONObject, JSONObject> callback)
	{
		request("engineInfo", req, JSONObject.class, sandbox, callback);
	}

	public static void requestMenuOperation(JSONObject req, boolean sandbox, IGameRequestCallback<JSONObject, JSONObject> callback)
	{
		request("menuOperation", req, JSONObject.class, sandbox, callback);
	}

	/** Runs send(...) on GamePlayerAsyncWorkThread; the callback is called there. */
	public static <Req, Rsp> void request(final String func, final Req req, final Class<Rsp> rspClass, final boolean sandbox,
			final IGameRequestCallback<Req, Rsp> callback)
	{
		GamePlayerAsyncWorkThread.getInstance().post(new Runnable()
		{
			@Override
			public void run()
			{
				send(func, req, rspClass, sandbox, callback);
			}
		});
	}

	/** One call, on the calling thread. The callback may be null: failures are then only logged. */
	public static <Req, Rsp> void send(String func, Req req, Class<Rsp> rspClass, boolean sandbox,
			IGameRequestCallback<Req, Rsp> callback)
	{
		// GameResUtils.getString throws at once if game_server_url is not a resource, before any
		// callback runs.
		String url = GameResUtils.getString("game_server_url") + (sandbox ? "sandbox/wup/" : "wup/") + func;
		int status;
		String statusMessage;
		String body = null;
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try
			{
				connection.setConnectTimeout(TIMEOUT_MS);
				connection.setReadTimeout(TIMEOUT_MS);
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = connection.getOutputStream();
				// toJson runs inside the try, so a request it cannot convert ends in
				// onServiceNotAvailable, like a network error.
				out.write(toJson(req).toString().getBytes(Charset.forName("UTF-8")));
				out.close();
				status = connection.getResponseCode();
				statusMessage = connection.getResponseMessage();
				if (status == HttpURLConnection.HTTP_OK)
				{
					// The body is read only on status 200 and before disconnect. For any other
					// status body stays null, and the status check below returns before parsing.
					body = readAll(connection.getInputStream());
				}
			} finally
			{
				connection.disconnect();
			}
		} catch (IOException e)
		{
			GameLogUtils.d(TAG, func + ": service not available: " + e);
			if (callback != null)
			{
				callback.onServiceNotAvailable(req);
			}
			return;
		}
		if (status != HttpURLConnection.HTTP_OK)
		{
			GameLogUtils.d(TAG, func + ": HTTP " + status + " " + statusMessage);
			if (callback != null)
			{
				callback.onRequestFailed(req, status, statusMessage);
			}
			return;
		}
		int code;
		String msg;
		Rsp rsp = null;
		try
		{
			// A body that is not JSON, or a missing or non-integer code, lands in the catch below
			// as onRequestFailed with status 200.
			JSONObject answer = new JSONObject(body);
			code = answer.getInt("code");
			msg = answer.optString("msg");
			JSONObject rspJson = answer.optJSONObject("rsp");
			// rsp is converted only for code 0. A missing or non-object rsp leaves it null, so
			// onReceivedResult can receive a null response.
			if (code == 0 && rspJson != null)
			{
				// A field type mismatch throws JSONException, which is reported as an unreadable
				// answer.
				rsp = fromJson(rspJson, rspClass);
			}
		} catch (JSONException e)
		{
			GameLogUtils.d(TAG, func + ": unreadable answer: " + e);
			if (callback != null)
			{
				callback.onRequestFailed(req, status, "unreadable answer: " + e.getMessage());
			}
			return;
		}
		if (code != 0)
		{
			GameLogUtils.d(TAG, func + ": code " + code + " " + msg);
			if (callback != null)
			{
				callback.onResponseFailed(req, code, msg);
			}
			return;
		}
		if (callback != null)
		{
			callback.onReceivedResult(req, rsp);
		}
	}

	/** The object's public instance fields (not transient ones, not nulls) as JSON; a JSONObject as is. */
	static JSONObject toJson(Object object) throws IOException
	{
		// A JSONObject request is returned itself, not copied, so the caller's changes made before
		// sending are included.
		if (object instanceof JSONObject)
		{
			return (JSONObject) object;
		}
		JSONObject json = new JSONObject();
		// null gives an empty object, so a call without a request still posts {}.
		if (object == null)
		{
			return json;
		}
		try
		{
			// getFields also returns public fields declared in superclasses, so those are sent
			// too.
			for (Field field : object.getClass().getFields())
			{
				if (isCopied(field))
				{
					Object value = field.get(object);
					if (value != null)
					{
						// Null fields are left out rather than sent as JSON null.
						json.put(field.getName(), toJsonValue(value));
					}
				}
			}
		} catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		} catch (JSONException e)
		{
			// org.json rejects NaN and infinite numbers; that surfaces here as an IOException.
			throw new IOException("request not convertible: " + e.getMessage());
		}
		return json;
	}

	private static Object toJsonValue(Object value) throws IOException
	{
		// Strings, numbers and booleans pass through. A list becomes an array, with null items as
		// JSON null. Anything else is treated as an object and converted field by field.
		if (value instanceof String || value instanceof Number || value instanceof Boolean)
		{
			return value;
		}
		if (value instanceof List)
		{
			JSONArray array = new JSONArray();
			for (Object item : (List<?>) value)
			{
				array.put(item == null ? JSONObject.NULL : toJsonValue(item));
			}
			return array;
		}
		return toJson(value);
	}

	/** A JSONObject as is, or a new rspClass whose public fields are filled by name. */
	@SuppressWarnings("unchecked")
	static <T> T fromJson(JSONObject json, Class<T> type) throws JSONException
	{
		// JSONObject as the target type returns the given object itself; this is how the
		// JSONObject-typed calls get the raw rsp.
		if (type == JSONObject.class)
		{
			return (T) json;
		}
		try
		{
			// The class needs a public no-argument constructor. Otherwise an IllegalStateException
			// escapes, which send does not catch.
			T object = type.newInstance();
			for (Field field : type.getFields())
			{
				// Absent keys and JSON nulls leave the field at whatever the constructor set.
				if (isCopied(field) && json.has(field.getName()) && !json.isNull(field.getName()))
				{
					field.set(object, fromJsonValue(json.get(field.getName()), field.getType(), field.getGenericType()));
				}
			}
			return object;
		} catch (InstantiationException | IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static Object fromJsonValue(Object value, Class<?> type, Type genericType) throws JSONException
	{
		// int and long take any JSON number and drop the fraction: 2.7 becomes 2. Boxed types such
		// as Integer, and double fields, match no branch and end in the JSONException below.
		if (type == int.class && value instanceof Number)
		{
			return ((Number) value).intValue();
		}
		if (type == long.class && value instanceof Number)
		{
			return ((Number) value).longValue();
		}
		if (type == boolean.class && value instanceof Boolean)
		{
			return value;
		}
		// Any value fits a String field through String.valueOf: the number 5 becomes "5", and a
		// nested object becomes its JSON text.
		if (type == String.class)
		{
			return String.valueOf(value);
		}
		if (type == List.class && value instanceof JSONArray)
		{
			// The field must be declared with a class argument, such as List<Item>. A raw List or
			// a List<List<Item>> fails with ClassCastException.
			Class<?> itemType = (Class<?>) ((ParameterizedType) genericType).getActualTypeArguments()[0];
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++)
			{
				// JSON null items stay null in the list, so positions are kept.
				list.add(array.isNull(i) ? null : fromJsonValue(array.get(i), itemType, itemType));
			}
			return list;
		}
		if (value instanceof JSONObject)
		{
			return fromJson((JSONObject) value, type);
		}
		// This also covers booleans given as text or numbers, e.g. "true" or 1 for a boolean
		// field.
		throw new JSONException(value + " does not fit " + type.getName());
	}

	private static boolean isCopied(Field field)
	{
		int modifiers = field.getModifiers();
		// Static and transient fields are skipped both when writing and when reading, so a
		// transient public field never reaches the server.
		return !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers);
	}

	/**
	 * Always closes the given stream, even on failure, and decodes the bytes as UTF-8 whatever
	 * charset the server names.
	 */
	static String readAll(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GameFileUtils.copy(in, out);
			return new String(out.toByteArray(), Charset.forName("UTF-8"));
		} finally
		{
			in.close();
		}
	}
}
