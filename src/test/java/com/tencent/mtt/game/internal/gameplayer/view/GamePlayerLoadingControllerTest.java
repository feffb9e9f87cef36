/*
 * Drives the loading controller by hand, attached to a bare FrameLayout, and checks the texts it
 * shows for each prepare step and which callback each error button reaches. Each test feeds
 * onGamePrepareProgress steps, finds rows by the start of their text, clicks them, and compares
 * the shared calls list that both the engine loader delegate and the error listener append to.
 * Click handling is posted to the main looper, so every click is followed by waitFor, which idles
 * until a new call is recorded.
 */
package com.tencent.mtt.game.internal.gameplayer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.mtt.game.export.GameRuntimeEnv;
import com.tencent.mtt.game.export.IGamePlayerClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class GamePlayerLoadingControllerTest
{
	/**
	 * Ordered record of every callback from the delegate and the error listener alike; tests
	 * compare its toString, such as "[load LOAD_ERROR, retry]".
	 */
	private final List<String> calls = new ArrayList<String>();
	private FrameLayout parent;
	private GamePlayerLoadingController controller;
	private final IGamePlayerClient.GameEngineLoaderDelegate delegate = new IGamePlayerClient.GameEngineLoaderDelegate()
	{
		public void retry()
		{
			calls.add("retry");
		}

		public void pauseDownload()
		{
			calls.add("pause");
		}
	};

	@Before
	public void setUp()
	{
		Application app = RuntimeEnvironment.getApplication();
		new GameRuntimeEnv(app);
		parent = new FrameLayout(app);
		controller = new GamePlayerLoadingController(app);
		// Attached with match-parent params (-1, -1), so every row the controller adds ends up
		// under parent, where find searches.
		controller.doAttachLoadview(parent, new FrameLayout.LayoutParams(-1, -1));
		controller.setX5GamePlayerLoadingErrorListener(new IGamePlayerLoadingErrorListener()
		{
			public void onRetryLoad()
			{
				// Records the error type at click time, so the list shows which error a reload
				// button answered.
				calls.add("load " + controller.getErrorType());
			}

			public void onRetryReboot()
			{
				calls.add("reboot");
			}

			public void onShuttdown()
			{
				calls.add("shutdown");
			}
		});
	}

	@Test
	public void downloadTextThenErrorRowWithItsButton() throws Exception
	{
		// 5505024 bytes is 5.25 MiB, which the download text below shows as 5.3MB.
		controller.onGamePrepareProgress(2, 5505024, "StandIn", delegate, null);
		// Runs what the first report posted before the percent report arrives.
		shadowOf(Looper.getMainLooper()).idle();
		controller.onGamePrepareProgress(3, 40, "StandIn", delegate, null);
		assertNotNull(find(parent, "正在下载StandIn引擎（5.3MB）"));
		// reports coming sooner than the percent's tick do not hold the percent back
		String text = find(parent, "正在下载").getText().toString();
		// Five reports 60 ms apart, 300 ms of looper time in all; by the end the percent text must
		// have moved.
		for (int i = 1; i <= 5; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.MILLISECONDS);
			controller.onGamePrepareProgress(3, 40 + i, "StandIn", delegate, null);
		}
		assertNotEquals(text, find(parent, "正在下载").getText().toString());

		controller.onGamePrepareProgress(-2, 0, "StandIn", delegate, null);
		assertNotNull(find(parent, "网络状况不佳，请检查网络"));
		assertNull(find(parent, "正在下载"));
		// an error stays until its button is clicked: later steps do not replace it
		controller.onGamePrepareProgress(-6, 0, "StandIn", delegate, null);
		controller.onGamePrepareProgress(5, 0, "StandIn", delegate, null);
		click(" 重新加载 ");
		// Only one load call: the -6 and 5 steps after the -2 error left its row and button in
		// place.
		assertEquals("[load LOAD_ERROR]", calls.toString());
		assertNull(find(parent, " 重新加载 "));

		// a load error of a game the engine runs reloads it through the engine loader
		controller.onGamePrepareProgress(-2, 0, "StandIn", delegate, new JSONObject());
		click(" 重新加载 ");
		controller.onGamePrepareProgress(-3, 0, "StandIn", delegate, null);
		click(" 关闭 ");
		controller.onGameInfoStart();
		controller.onGamePrepareProgress(-6, 0, "StandIn", delegate, null);
		click(" 重新加载 ");
		controller.onGameInfoFail();
		click(" 重新加载 ");
		// Traced in order: the -2 with a JSON config went to the delegate's retry, the close
		// button of -3 to shutdown, -6 after onGameInfoStart to reboot, and the reload after
		// onGameInfoFail to a load with that error type.
		assertEquals("[load LOAD_ERROR, retry, shutdown, reboot, load ERROR_GAME_IMFORATION]", calls.toString());
	}

	@Test
	public void pausedDownloadIgnoresItsStopAndContinues() throws Exception
	{
		controller.onGamePrepareProgress(2, 1048576, "StandIn", delegate, null);
		// The view with id 2 is clicked as the pause control of the download row; its text turns
		// to the continue label once paused.
		TextView pause = (TextView) parent.findViewById(2);
		pause.performClick();
		waitFor("pause");
		// the stop of a paused download comes back as step -1: no error row
		controller.onGamePrepareProgress(-1, 0, "StandIn", delegate, null);
		assertEquals("继续", pause.getText().toString());
		pause.performClick();
		// A second click on the same control resumes through the delegate's retry.
		waitFor("retry");
		controller.onGamePrepareProgress(3, 50, "StandIn", delegate, null);
		// 1048576 bytes is exactly 1.0MB; the size from the first report is still used after the
		// pause and resume.
		assertNotNull(find(parent, "正在下载StandIn引擎（1.0MB）"));
	}

	private void click(String label) throws Exception
	{
		find(parent, label).performClick();
		// A null name waits for any new call, whichever one the clicked button adds.
		waitFor(null);
	}

	/** Idles the main looper until the posted click handling ran (and added the call, when named). */
	private void waitFor(final String call) throws Exception
	{
		final int before = calls.size();
		Wait.until(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return call == null ? calls.size() > before : calls.contains(call);
			}
		});
	}

	/**
	 * Depth-first search from view for the first TextView whose text starts with the given prefix,
	 * so rows whose tail changes, such as the percent, still match. Returns null when nothing
	 * matches, which tests assert to prove a row is gone.
	 */
	static TextView find(View view, String text)
	{
		if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text))
		{
			return (TextView) view;
		}
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				TextView found = find(group.getChildAt(i), text);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}
}
