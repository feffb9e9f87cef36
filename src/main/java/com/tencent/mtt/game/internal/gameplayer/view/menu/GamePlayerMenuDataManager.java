/*
 * Holds the floating menu's data. The button's last position is kept in SharedPreferences.
 * getFixedGameMenuInfo builds the six built-in items and records whether the game runs in sandbox
 * mode. getMenuOperationInfo then sends that sandbox flag with its server request for operation
 * entries and delivers the parsed list on the UI thread. The last push bubble and operation bubble
 * are kept in memory, and only the operation bubble is checked for expiry when read. Calls are
 * ordered: getFixedGameMenuInfo should run before getMenuOperationInfo, otherwise sandbox is still
 * false when the request is sent.
 */
package com.tencent.mtt.game.internal.gameplayer.view.menu;

import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.ValueCallback;

import com.tencent.mtt.game.base.data.OptnMenuInfo;
import com.tencent.mtt.game.base.interfaces.IGameRequestCallback;
import com.tencent.mtt.game.base.utils.GameEnvUtils;
import com.tencent.mtt.game.base.utils.GameLogUtils;
import com.tencent.mtt.game.base.utils.GameResUtils;
import com.tencent.mtt.game.base.utils.GameWupRequestProxy;
import com.tencent.mtt.game.export.GameStartInfo;
import com.tencent.mtt.game.export.utils.GameUtils;
import com.tencent.mtt.game.export.utils.info.GameMenuInfo;
import com.tencent.mtt.game.internal.gameplayer.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The menu's data: the saved button position, the fixed menu items, the operation entries the
 * server gives a logged-in player, and the one push bubble and one operation bubble kept for
 * showing again.
 */
public class GamePlayerMenuDataManager
{
	private static final String TAG = "GamePlayerMenuDataManager";
	/**
	 * The preferences file that holds the "x" and "y" keys.
	 */
	private static final String PREFS = "game_player_menu";

	/** The fixed items in menu order, and their type ids (1..6). */
	private static final String[] ITEM_NAMES = {"usercenter", "gift", "community", "share", "moregame", "exit"};
	/**
	 * Pairs with ITEM_NAMES by index, so both arrays must stay the same length and in the same
	 * order. Note that "moregame" at index 4 has type 6 and "exit" at index 5 has type 5.
	 */
	private static final int[] ITEM_TYPES = {1, 2, 3, 4, 6, 5};

	/**
	 * A message shown beside the hover button: type 1 push, 2 operation. menuItem names the menu
	 * item a push message marks; expireTime is in seconds, -1 never expires.
	 */
	public static class Bubble
	{
		public int type;
		public String msg;
		public String menuItem;
		public View.OnClickListener onClickListener;
		public long expireTime;
	}

	/**
	 * Volatile because getFixedGameMenuInfo writes it and the request path reads it, and these may
	 * run on different threads.
	 */
	private volatile boolean sandbox;
	private Bubble pushBubble;
	private Bubble operationBubble;

	public GamePlayerMenuDataManager(GamePlayerMenuController controller)
	{
	}

	public void savePosition(int x, int y)
	{
		// apply writes asynchronously, so a read made right after this may still see the old
		// values only if it comes from another process.
		prefs().edit().putInt("x", x).putInt("y", y).apply();
	}

	/** The saved position, or (-1, -1) when none was saved. */
	public Point readPosition()
	{
		SharedPreferences prefs = prefs();
		// Each key falls back to -1 on its own, so callers should treat either coordinate being -1
		// as "no saved position".
		return new Point(prefs.getInt("x", -1), prefs.getInt("y", -1));
	}

	/**
	 * The six items, keyed by their place in the menu, with their titles and icons. The game's
	 * sandbox setting is kept for the operation request.
	 */
	public GameMenuInfo getFixedGameMenuInfo(GameStartInfo startInfo)
	{
		// A null startInfo counts as not sandboxed.
		sandbox = startInfo != null && GameUtils.isSandbox(startInfo);
		GameMenuInfo info = new GameMenuInfo();
		// The byte index is the map key, so the items are keyed 0 to 5 in menu order.
		for (byte i = 0; i < ITEM_NAMES.length; i++)
		{
			String name = ITEM_NAMES[i];
			info.nameMap.put(i, name);
			info.typeMap.put(i, ITEM_TYPES[i]);
			// Titles and icons share one resource name, such as "game_menu_gift" for the gift
			// item.
			info.titleMap.put(i, GameResUtils.getString("game_menu_" + name));
			Drawable icon = GameResUtils.getDrawable("game_menu_" + name);
			// An icon that is missing or is not a bitmap drawable is stored as null.
			info.bitmapMap.put(i, icon instanceof BitmapDrawable ? ((BitmapDrawable) icon).getBitmap() : null);
		}
		return info;
	}

	/**
	 * Asks the server for the player's operation entries; the callback gets them on the main
	 * thread, or null when the call fails.
	 */
	public void getMenuOperationInfo(String gameId, String qbId, final ValueCallback<List<OptnMenuInfo>> callback)
	{
		JSONObject request = new JSONObject();
		try
		{
			request.put("gameId", gameId);
			request.put("qbid", qbId);
		} catch (JSONException e)
		{
			// A failed put is only logged, and the request is still sent with whatever fields were
			// set.
			GameLogUtils.d(TAG, "getMenuOperationInfo: " + e);
		}
		GameWupRequestProxy.requestMenuOperation(request, sandbox, new IGameRequestCallback<JSONObject, JSONObject>()
		{
			@Override
			public void onServiceNotAvailable(JSONObject req)
			{
				// Every failure path answers null. parseMenuList never returns null, so a null
				// list always means the call failed, while an empty list means the server sent no
				// entries.
				answer(callback, null);
			}

			@Override
			public void onRequestFailed(JSONObject req, int code, String message)
			{
				answer(callback, null);
			}

			@Override
			public void onResponseFailed(JSONObject req, int code, String message)
			{
				GameLogUtils.d(TAG, "menuOperation failed: " + code + " " + message);
				answer(callback, null);
			}

			@Override
			public void onReceivedResult(JSONObject req, JSONObject rsp)
			{
				answer(callback, parseMenuList(rsp));
			}
		});
	}

	public Bubble getPushBubble()
	{
		return pushBubble;
	}

	public void setPushBubble(Bubble bubble)
	{
		pushBubble = bubble;
	}

	/** The kept operation bubble, dropped once it has expired. */
	public Bubble getOperationBubble()
	{
		// expireTime is in seconds and is compared with the current time in seconds. For example,
		// with expireTime 1000 and now at 1001, the bubble is dropped. At exactly 1000 it is still
		// kept.
		if (operationBubble != null && operationBubble.expireTime != -1
				&& operationBubble.expireTime < System.currentTimeMillis() / 1000)
		{
			operationBubble = null;
		}
		return operationBubble;
	}

	public void setOperationBubble(Bubble bubble)
	{
		operationBubble = bubble;
	}

	/** The "menuList" entries of a server answer ("menuOperation", and "gameInfo"'s initial entries); lExpireTime -1 when absent. */
	public static List<OptnMenuInfo> parseMenuList(JSONObject rsp)
	{
		List<OptnMenuInfo> list = new ArrayList<OptnMenuInfo>();
		// A null response, or one without a "menuList" array, yields an empty list.
		JSONArray array = rsp != null ? rsp.optJSONArray("menuList") : null;
		for (int i = 0; array != null && i < array.length(); i++)
		{
			JSONObject item = array.optJSONObject(i);
			// Elements that are not JSON objects are skipped, so the list can be shorter than the
			// array.
			if (item != null)
			{
				OptnMenuInfo info = new OptnMenuInfo();
				info.eMenuType = item.optInt("eMenuType");
				info.eActionType = item.optInt("eActionType");
				info.sParam = item.optString("sParam");
				info.sShowText = item.optString("sShowText");
				// Only the expiry has an explicit default. The other missing fields become 0 or an
				// empty string, as optInt and optString give.
				info.lExpireTime = item.optLong("lExpireTime", -1);
				list.add(info);
			}
		}
		return list;
	}

	private static void answer(final ValueCallback<List<OptnMenuInfo>> callback, final List<OptnMenuInfo> list)
	{
		ThreadUtils.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// callback must not be null. It runs on the UI thread whichever thread the request
				// answered on.
				callback.onReceiveValue(list);
			}
		});
	}

	private static SharedPreferences prefs()
	{
		// Mode 0 is Context.MODE_PRIVATE.
		return GameEnvUtils.getApplicationContext().getSharedPreferences(PREFS, 0);
	}
}
