/*
 * Part of the example host: what one run does, under Robolectric (ExampleRunner starts it).
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.TextView;

import com.tencent.mtt.game.export.GameStartInfo;
import com.tencent.mtt.game.export.IGamePlayerService;
import com.tencent.mtt.game.internal.h5game.cache.GameCacheFetchListener;
import com.tencent.mtt.game.internal.h5game.cache.H5GameResPackageTask;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode makes root.draw in writeScreen render the views' actual pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun
{
	/**
	 * Callbacks append marker words ("login", "h5") here, and idleUntil searches for them with
	 * indexOf. The builder is never cleared, so a marker stays found for the rest of the run.
	 */
	private final StringBuilder done = new StringBuilder();

	@Test
	public void run() throws Exception
	{
		// Reads the property set by ExampleRunner and splits it on runs of spaces: "g1 login
		// recharge" gives three words. An empty property gives [""], which trips the usage check.
		String[] args = System.getProperty("example.args", "").trim().split(" +");
		if (args[0].length() == 0)
		{
			throw new AssertionError("usage: <game id> [login] [recharge] | h5 <app id> <resource name>");
		}
		// setup() runs the activity through create, start and resume, so host.player exists when
		// this returns.
		ExampleHost host = Robolectric.buildActivity(ExampleHost.class).setup().get();
		// Only exactly three words select the H5 path; "h5 a" is taken as the game id "h5" with
		// the option "a".
		if ("h5".equals(args[0]) && args.length == 3)
		{
			fetchH5Package(host, args[1], args[2]);
			return;
		}
		String gameId = args[0];
		GameStartInfo startInfo = new GameStartInfo();
		startInfo.gameId = gameId;
		host.player.run(startInfo);
		// Answers the first recorded line starting with "step 8", the error screen's texts, or
		// "timeout" after 60 seconds.
		String last = waitFor(host, "step 8");
		if (last.equals("timeout"))
		{
			throw new AssertionError("the game neither started nor showed an error in time");
		}
		// An error screen is not a test failure: it is printed and captured, and the run ends
		// normally.
		if (!last.startsWith("step 8"))
		{
			System.out.println("the game did not start, the " + last);
			writeScreen(host, new File("target/example-" + gameId + ".png"));
			return;
		}
		// The floating menu is prepared on a worker thread after step 8.
		idleUntil("menu", 1500);
		// Options run in order after the game id; unknown words are ignored, and a repeated word
		// runs again.
		for (int i = 1; i < args.length; i++)
		{
			if ("login".equals(args[i]))
			{
				login(host, gameId);
			} else if ("recharge".equals(args[i]))
			{
				recharge(host);
			}
		}
		writeScreen(host, new File("target/example-" + gameId + ".png"));
	}

	private void login(ExampleHost host, String gameId) throws Exception
	{
		// loginType "wx" makes the host answer from its "wx" account.
		JSONObject request = new JSONObject().put("appid", gameId).put("loginType", "wx");
		host.player.getGamePlayerService().login(request, new ValueCallback<IGamePlayerService.LoginResult>()
		{
			@Override
			public void onReceiveValue(IGamePlayerService.LoginResult result)
			{
				System.out.println("login: result " + result.result + " openid " + result.qbopenid + " expire " + result.expire);
				done.append("login");
			}
		});
		// Returns after the callback marks done, or quietly after 30 seconds.
		idleUntil("login", 30000);
	}

	/** Recharges as the floating menu's operation bubble does, and prints the outcome's toast. */
	private void recharge(ExampleHost host) throws Exception
	{
		host.player.OnRechargeOfMenuClick();
		long end = System.currentTimeMillis() + 30000;
		// Ends on the first toast of the run or after 30 seconds; a timeout prints "recharge:
		// null".
		while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		System.out.println("recharge: " + ShadowToast.getTextOfLatestToast());
	}

	/** Fetches an H5 game's resource package and prints what the listener heard. */
	private void fetchH5Package(ExampleHost host, String appId, String resName) throws Exception
	{
		H5GameResPackageTask.getTaskInstance(host, appId, resName).start(1, new GameCacheFetchListener()
		{
			public void onGameCacheReady(int version)
			{
				System.out.println("h5: cache ready, version " + version);
			}

			public void onTaskFinished(int version)
			{
				System.out.println("h5: finished, version " + version);
				// Both the finished and the error callbacks mark "h5", so idleUntil ends on either
				// outcome.
				done.append("h5");
			}

			public void onError(int errorCode)
			{
				System.out.println("h5: error " + errorCode);
				done.append("h5");
			}

			public void onStartDownload()
			{
				System.out.println("h5: download started");
			}

			public void onDownloadProgress(int progress)
			{
				System.out.println("h5: download " + progress + "%");
			}

			public void onDownloadFinished()
			{
				System.out.println("h5: download finished");
			}

			public void onStartUnzip()
			{
				System.out.println("h5: unzip started");
			}

			public void onUnzipProgress(int progress)
			{
				System.out.println("h5: unzip " + progress + "%");
			}

			public void onUnzipFinished()
			{
				System.out.println("h5: unzip finished");
			}
		});
		idleUntil("h5", 30000);
	}

	/**
	 * Runs the main looper until the host received a line starting with one of the prefixes, or the
	 * loading screen shows an error row with its button; answers that line, or the screen's texts.
	 */
	static String waitFor(ExampleHost host, String... prefixes) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 60000;
		// seen persists across passes, so each recorded line is tested once, and lines added while
		// idling are picked up on the next pass.
		int seen = 0;
		while (System.currentTimeMillis() < end)
		{
			// Runs the main-looper tasks queued so far; worker threads keep running during the
			// sleep below and may queue more.
			shadowOf(Looper.getMainLooper()).idle();
			for (; seen < host.received.size(); seen++)
			{
				String line = host.received.get(seen);
				for (String prefix : prefixes)
				{
					if (line.startsWith(prefix))
					{
						return line;
					}
				}
			}
			String screen = screenTexts(host.player);
			// Either of the two button texts counts as the error screen. The whole text is
			// returned with a prefix so the caller can print it.
			if (screen.contains("重新加载") || screen.contains("关闭"))
			{
				return "screen shows: " + screen.trim();
			}
			Thread.sleep(10);
		}
		return "timeout";
	}

	/** The texts of the visible text views under view, in view order. */
	static String screenTexts(View view)
	{
		// An invisible or gone view hides its whole subtree, even children that are themselves
		// VISIBLE.
		if (view.getVisibility() != View.VISIBLE)
		{
			return "";
		}
		if (view instanceof TextView)
		{
			// A Button is a TextView, so button labels are found here. Each text ends in one
			// space, so a row with "A" and "B" gives "A B ".
			return ((TextView) view).getText().toString().trim() + " ";
		}
		String texts = "";
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				texts += screenTexts(((ViewGroup) view).getChildAt(i));
			}
		}
		return texts;
	}

	private void idleUntil(String what, long millis) throws InterruptedException
	{
		// With a marker that no callback appends, this simply idles the looper for the whole time,
		// as the "menu" wait does; a timeout is silent.
		long end = System.currentTimeMillis() + millis;
		while (done.indexOf(what) < 0 && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	static void writeScreen(ExampleHost host, File file) throws Exception
	{
		// Idles first so that pending layout and posted work finish before drawing.
		shadowOf(Looper.getMainLooper()).idle();
		View root = host.getWindow().getDecorView();
		// The decor view must have been laid out, because Bitmap.createBitmap rejects a width or
		// height of 0.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// FileOutputStream throws FileNotFoundException when the target folder does not exist.
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: " + file);
	}
}
