/*
 * Part of the example host: what one run does, under Robolectric (ExampleRunner starts it).
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;

import com.tencent.mtt.game.export.GameStartInfo;
import com.tencent.mtt.game.export.IGamePlayerService;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun
{
	private final StringBuilder done = new StringBuilder();

	@Test
	public void run() throws Exception
	{
		String[] args = System.getProperty("example.args", "").trim().split(" +");
		if (args[0].length() == 0)
		{
			throw new AssertionError("usage: <game id> [login] [recharge] | h5 <app id> <resource name>");
		}
		ExampleHost host = Robolectric.buildActivity(ExampleHost.class).setup().get();
		String gameId = args[0];
		GameStartInfo startInfo = new GameStartInfo();
		startInfo.gameId = gameId;
		host.player.run(startInfo);
		String last = waitFor(host, "step 8", "step -");
		if (!last.startsWith("step 8"))
		{
			throw new AssertionError("the game did not start: " + last);
		}
		for (int i = 1; i < args.length; i++)
		{
			if ("login".equals(args[i]))
			{
				login(host, gameId);
			}
		}
		writeScreen(host, new File("target/example-" + gameId + ".png"));
	}

	private void login(ExampleHost host, String gameId) throws Exception
	{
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
		idleUntil("login");
	}

	/** Runs the main looper until the host received a line starting with one of the prefixes; answers that line. */
	static String waitFor(ExampleHost host, String... prefixes) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 60000;
		int seen = 0;
		while (System.currentTimeMillis() < end)
		{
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
			Thread.sleep(10);
		}
		return "timeout";
	}

	private void idleUntil(String what) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 30000;
		while (done.indexOf(what) < 0 && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	static void writeScreen(ExampleHost host, File file) throws Exception
	{
		shadowOf(Looper.getMainLooper()).idle();
		View root = host.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: " + file);
	}
}
