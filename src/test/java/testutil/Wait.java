package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Runs the main looper until a condition holds, while worker threads and the server stand-in answer. */
public class Wait
{
	public static void until(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
			{
				return;
			}
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("condition not met in 10 s");
			}
			Thread.sleep(10);
		}
	}
}
