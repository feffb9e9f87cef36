/*
 * The example host app (the real host is not rebuilt): an Activity that puts GamePlayerViewImpl on
 * screen and plays the host's side. Opening URLs, closing, shortcuts and shares are only recorded
 * and printed; the host's accounts and tokens come from a small in-memory table; billing answers
 * unpaid (a failure result) unless a test sets paid.
 */
package example;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.ValueCallback;

import com.tencent.mtt.game.export.GameRuntimeEnv;
import com.tencent.mtt.game.export.IGamePlayerClient;
import com.tencent.mtt.game.export.IGamePlayerClientExtension;
import com.tencent.mtt.game.export.IGamePlayerViewClient;
import com.tencent.mtt.game.export.gameservice.IGamePlayerDefaultServiceClient;
import com.tencent.mtt.game.export.utils.info.GameResultCode;
import com.tencent.mtt.game.internal.gameplayer.view.GamePlayerViewImpl;
import com.tencent.mtt.game.internal.gameservice.pay.Game3rdPartyPayHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every player callback lands here. onCreate registers this activity as the player's view client,
 * default service client and client extension. Each callback appends a line through record, and
 * the answers come from the public fields, which a run may change between calls.
 */
public class ExampleHost extends Activity implements IGamePlayerViewClient, IGamePlayerDefaultServiceClient, IGamePlayerClientExtension
{
	/** The env mode the player is created with (1: inside the host window, can be minimised). */
	public static int envMode = 0;

	/**
	 * Created in onCreate, so it stays null until the activity has been set up; ExampleRun reaches
	 * the player through it.
	 */
	public GamePlayerViewImpl player;
	/** Everything the host was handed, one line each, in order. */
	public final List<String> received = new ArrayList<String>();
	/** The host's accounts by login type ("wx", "qq"): uin, token, nickName, avatar, qbid, accountType. */
	public final Map<String, JSONObject> accounts = new HashMap<String, JSONObject>();
	/**
	 * Read by payResult for both pay methods: false answers Game3rdPartyPayHelper.RET_FAILED with
	 * msg "unpaid", and true answers RET_SUCCESS.
	 */
	public boolean paid = false;
	public boolean midasSupport = true;
	/**
	 * Handed to the startDownload callback as it is, whatever the player's ask flag says; false
	 * declines the engine download.
	 */
	public boolean allowEngineDownload = true;
	/**
	 * One counter serves all login types and is incremented before use: refreshing "wx" and then
	 * "qq" gives "wx-token-1" and then "qq-token-2".
	 */
	private int tokenSerial = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			// The table is filled before the player is created, so no call from the player can
			// find it empty.
			accounts.put("wx", new JSONObject().put("accountType", 1).put("uin", "wx-uin-1").put("token", "wx-token-0")
					.put("nickName", "小明").put("avatar", "http://127.0.0.1:18080/files/games/avatar.png").put("qbid", "10001"));
			accounts.put("qq", new JSONObject().put("accountType", 0).put("uin", "10002").put("token", "qq-token-0")
					.put("nickName", "小红").put("avatar", "").put("qbid", "10002"));
		} catch (JSONException e)
		{
			// Rethrown unchecked because onCreate cannot declare JSONException.
			throw new RuntimeException(e);
		}
		// The anonymous subclass records each preparation step as "step <phase> <persent> <name>",
		// and ExampleRun waits for a line starting with "step 8". envMode is read here, so a test
		// must set it before the activity is built.
		player = new GamePlayerViewImpl(this, new GameRuntimeEnv(this, envMode))
		{
			@Override
			public void onGamePrepareProgress(int phase, int persent, String name, IGamePlayerClient.GameEngineLoaderDelegate engine, JSONObject args)
			{
				// Recorded before the step is passed on, so the line exists even when super
				// throws.
				record("step " + phase + " " + persent + " " + name);
				super.onGamePrepareProgress(phase, persent, name, engine, args);
			}
		};
		// The same activity answers all three client roles, so every callback ends up in received.
		player.setGamePlayerViewClient(this);
		player.setGamePlayerServiceClient(this);
		player.setGamePlayerClientExtension(this);
		setContentView(player);
		player.requestFocus();
	}

	void record(String line)
	{
		// ExampleRun.waitFor scans received by index, so lines are only ever appended, never
		// removed or reordered.
		received.add(line);
		System.out.println("host: " + line);
	}

	@Override
	public void doRebootGameActivity(Intent intent, boolean restart)
	{
		record("reboot " + restart);
	}

	@Override
	public void doCloseGamePlayer(JSONObject runParam, boolean loaded)
	{
		record("close " + loaded);
	}

	@Override
	public void doCreateGameShortcut(String gameId, Bitmap icon, String name)
	{
		// Only whether an icon was given is recorded, as true or false; the bitmap itself is not
		// kept.
		record("shortcut " + gameId + " " + name + " " + (icon != null));
	}

	@Override
	public boolean doOpenUrl(String url)
	{
		record("open " + url);
		return true;
	}

	@Override
	public void onNeedDownloadEngine(long size, boolean ask, IGamePlayerClient.GameEngineLoaderDelegate delegate, ValueCallback<Boolean> startDownload)
	{
		// The line carries the answer too, so the log shows whether the download was allowed.
		record("engine download " + size + " " + ask + " " + allowEngineDownload);
		// Answered synchronously on the caller's thread, before this method returns.
		startDownload.onReceiveValue(allowEngineDownload);
	}

	@Override
	public String getHostAppId(String loginType)
	{
		// A known type gives its own id, so "wx" gives "host-wx"; an unknown type gives the empty
		// string.
		return accounts.containsKey(loginType) ? "host-" + loginType : "";
	}

	@Override
	public void getExistAccount(String loginType, ValueCallback<JSONObject> callback)
	{
		JSONObject account = accounts.get(loginType);
		// An unknown login type answers just {"result": RET_FAILED}. A known one answers a copy of
		// the account with result 0, so the caller's changes never reach the table.
		callback.onReceiveValue(account == null ? result(GameResultCode.RET_FAILED) : copyWithResult(account));
	}

	@Override
	public void getToken(String loginType, String uin, ValueCallback<JSONObject> callback)
	{
		// Both the type and the uin must match: "wx" with uin "10002" finds nothing, since that
		// uin belongs to "qq".
		JSONObject account = findAccount(loginType, uin);
		callback.onReceiveValue(account == null ? result(GameResultCode.RET_FAILED) : copyWithResult(account));
	}

	@Override
	public void refreshToken(String loginType, String uin, ValueCallback<JSONObject> callback)
	{
		JSONObject account = findAccount(loginType, uin);
		if (account == null)
		{
			callback.onReceiveValue(result(GameResultCode.RET_FAILED));
			return;
		}
		try
		{
			// The stored account is changed in place, so later getExistAccount and getToken calls
			// answer the new token.
			account.put("token", loginType + "-token-" + (++tokenSerial));
		} catch (JSONException e)
		{
			throw new RuntimeException(e);
		}
		record("refresh host token " + loginType);
		callback.onReceiveValue(copyWithResult(account));
	}

	@Override
	public void doPayMidasOrder(String platform, String openId, String offerId, String metaData, boolean testEnv, ValueCallback<JSONObject> callback)
	{
		record("midas " + platform + " " + openId + " " + offerId + " " + metaData + " " + testEnv);
		// The pay parameters are only recorded; the answer depends on paid alone.
		callback.onReceiveValue(payResult());
	}

	@Override
	public void doPayWxPayOrder(String payParam, String payUrl, boolean testEnv, ValueCallback<JSONObject> callback)
	{
		record("wxpay " + payParam + " " + payUrl + " " + testEnv);
		callback.onReceiveValue(payResult());
	}

	@Override
	public String getHostMidasOfferId()
	{
		return "offer-1";
	}

	@Override
	public boolean getHostMidasSupport()
	{
		return midasSupport;
	}

	@Override
	public boolean shouldOverrideSmsBehavior(String number, String body)
	{
		record("sms " + number + " " + body);
		// Always answers true after recording.
		return true;
	}

	@Override
	public void doShare(String shareJson, ValueCallback<JSONObject> callback)
	{
		record("share " + shareJson);
		// A null callback is allowed, and then nothing is answered; otherwise the share always
		// succeeds.
		if (callback != null)
		{
			callback.onReceiveValue(result(GameResultCode.RET_SUCCESS));
		}
	}

	private JSONObject findAccount(String loginType, String uin)
	{
		JSONObject account = accounts.get(loginType);
		// optString gives "" for a missing uin, so such an account never matches; a null uin never
		// matches either.
		return account != null && account.optString("uin").equals(uin) ? account : null;
	}

	private JSONObject payResult()
	{
		try
		{
			// put returns the same object, so msg lands in the object that result created.
			return paid ? result(Game3rdPartyPayHelper.RET_SUCCESS) : result(Game3rdPartyPayHelper.RET_FAILED).put("msg", "unpaid");
		} catch (JSONException e)
		{
			throw new RuntimeException(e);
		}
	}

	private static JSONObject copyWithResult(JSONObject account)
	{
		try
		{
			// Copies through the JSON text, so nested values are copied too, then sets result 0,
			// overwriting any result key the account had.
			return new JSONObject(account.toString()).put("result", 0);
		} catch (JSONException e)
		{
			throw new RuntimeException(e);
		}
	}

	private static JSONObject result(int code)
	{
		try
		{
			return new JSONObject().put("result", code);
		} catch (JSONException e)
		{
			throw new RuntimeException(e);
		}
	}
}
