/*
 * Host-facing helpers: a blocking icon download, pay server URL selection by the sandbox flag, and
 * a toast that can be posted from any thread.
 */
package com.tencent.mtt.game.export.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.tencent.mtt.game.base.utils.GameLogUtils;
import com.tencent.mtt.game.base.utils.GameResUtils;
import com.tencent.mtt.game.export.GameStartInfo;
import com.tencent.mtt.game.internal.gameplayer.utils.ThreadUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GameUtils
{
	private static final String TAG = "GameUtils";
	private static final int TIMEOUT_MS = 15000;

	/** Fetches and decodes an icon on the calling thread; null when it cannot be fetched or decoded. */
	public static Bitmap downloadIconSync(Context context, String url)
	{
		try
		{
			// The network call runs on the calling thread, which Android forbids on the main
			// thread. The timeouts bound the connect and each read.
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try
			{
				connection.setConnectTimeout(TIMEOUT_MS);
				connection.setReadTimeout(TIMEOUT_MS);
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					GameLogUtils.d(TAG, "icon " + url + ": HTTP " + connection.getResponseCode());
					return null;
				}
				InputStream in = connection.getInputStream();
				try
				{
					// decodeStream returns null for data that is not an image, and that null is
					// passed on as is.
					return BitmapFactory.decodeStream(in);
				} finally
				{
					in.close();
				}
			} finally
			{
				connection.disconnect();
			}
		} catch (IOException e)
		{
			GameLogUtils.d(TAG, "icon " + url + ": " + e);
			return null;
		}
	}

	/** The pay server (setting game_pay_server_url), or its sandbox path for a sandbox game. */
	public static String getGamePayServer(GameStartInfo startInfo)
	{
		String url = GameResUtils.getString("game_pay_server_url");
		// Example: sandboxEnv 1 appends sandbox/ to the setting, while a null startInfo or any
		// other value uses the setting unchanged. A missing setting throws
		// Resources.NotFoundException from GameResUtils.
		return isSandbox(startInfo) ? url + "sandbox/" : url;
	}

	public static boolean isSandbox(GameStartInfo startInfo)
	{
		return startInfo != null && startInfo.sandboxEnv == 1;
	}

	/** Shows a short toast, on the main thread. */
	public static void postToast(final Context context, final String text)
	{
		// Toasts must be shown on the main thread, so this may be called from worker threads such
		// as the request callbacks.
		ThreadUtils.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
