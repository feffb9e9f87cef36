/*
 * Tests GameHttpDownloadProxy against the shared test server. A download writes the served file
 * into the given folder, reports start, rising progress and completion, and is then found by
 * checkFileDownloaded. A missing file reports failure, and a download cancelled from its start
 * callback reports nothing more and leaves no file.
 */
package com.tencent.mtt.game.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.ValueCallback;

import com.tencent.mtt.game.base.interfaces.IGameDownloadListener;
import com.tencent.mtt.game.base.interfaces.IGameDownloadProxy;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import gameserver.GameServer;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class GameHttpDownloadProxyTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String base;
	private final IGameDownloadProxy proxy = new GameHttpDownloadProxy();
	/**
	 * Thread-safe lists, because the proxy's callbacks fill them while the test thread polls them.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private final List<Integer> progress = new CopyOnWriteArrayList<Integer>();
	private final IGameDownloadListener listener = new IGameDownloadListener()
	{
		public void onDownloadStart(String url)
		{
			events.add("start " + url);
		}

		public void onDownloadProgress(String url, int percent)
		{
			progress.add(percent);
		}

		public void onDownloadCompleted(String url, String folder, String fileName)
		{
			events.add("completed " + url + " " + folder + " " + fileName);
		}

		public void onDownloadFailed(String url)
		{
			events.add("failed " + url);
		}
	};

	@Before
	public void setUp() throws Exception
	{
		// The shared server serves files below this base, from GameServer.DATA_DIR, as the byte
		// comparison below shows.
		base = GameServer.shared().baseUrl() + "files/";
	}

	@Test
	public void downloadsIntoTheFolderWithProgressAndRemembersTheFile() throws Exception
	{
		String url = base + "base/sample.bin";
		String folder = tmp.getRoot().getPath() + "/d";
		assertTrue(proxy.startDownload(url, "s.bin", folder, listener));
		// The download runs asynchronously, so the test polls until both the start and the
		// completed events are in.
		waitForEvents(2);
		assertEquals("start " + url, events.get(0));
		assertEquals("completed " + url + " " + folder + " s.bin", events.get(1));
		File file = new File(folder, "s.bin");
		assertArrayEquals(Files.readAllBytes(new File(GameServer.DATA_DIR, "base/sample.bin").toPath()), Files.readAllBytes(file.toPath()));
		// Progress ends at exactly 100 and rises strictly, so no percent is reported twice.
		assertEquals(100, (int) progress.get(progress.size() - 1));
		for (int i = 1; i < progress.size(); i++)
		{
			assertTrue(progress.get(i) > progress.get(i - 1));
		}
		// checked gives the downloaded file for its URL and null for a URL that was never
		// downloaded.
		assertEquals(file, checked(url));
		assertNull(checked(base + "base/other.bin"));
	}

	@Test
	public void aMissingFileFailsAndACancelledOneReportsNothingMore() throws Exception
	{
		String missing = base + "base/missing.bin";
		proxy.startDownload(missing, "m.bin", tmp.getRoot().getPath(), listener);
		waitForEvents(2);
		// Event 0 is the start, event 1 must be the failure, and nothing is remembered for the
		// missing URL.
		assertEquals("failed " + missing, events.get(1));
		assertNull(checked(missing));

		events.clear();
		final String url = base + "base/sample.bin";
		proxy.startDownload(url, "c.bin", tmp.getRoot().getPath(), new IGameDownloadListener()
		{
			public void onDownloadStart(String url)
			{
				// Cancelling from inside onDownloadStart checks that the cancel suppresses every
				// later callback of that download.
				proxy.cancelDownload(url);
				listener.onDownloadStart(url);
			}

			public void onDownloadProgress(String url, int percent)
			{
				listener.onDownloadProgress(url, percent);
			}

			public void onDownloadCompleted(String url, String folder, String fileName)
			{
				listener.onDownloadCompleted(url, folder, fileName);
			}

			public void onDownloadFailed(String url)
			{
				listener.onDownloadFailed(url);
			}
		});
		waitForEvents(1);
		// The pause gives any late callback time to arrive; afterwards only the start event may be
		// recorded, and no c.bin may exist.
		Thread.sleep(500);
		assertEquals(1, events.size());
		assertFalse(new File(tmp.getRoot(), "c.bin").exists());
		assertNull(checked(url));
	}

	/**
	 * Reads the answer right after the call, so this relies on checkFileDownloaded calling back
	 * before it returns.
	 */
	private File checked(String url)
	{
		final List<File> answer = new ArrayList<File>();
		proxy.checkFileDownloaded(url, new ValueCallback<File>()
		{
			public void onReceiveValue(File file)
			{
				answer.add(file);
			}
		});
		return answer.get(0);
	}

	private void waitForEvents(final int count) throws Exception
	{
		Wait.until(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return events.size() >= count;
			}
		});
	}
}
