/*
 * Drives H5GameResPackageTask through download, MD5 and signature checks, unzip, reuse, update and
 * pruning against GameServer's "h5res" call. Every GameCacheFetchListener callback is recorded as
 * a short string in Heard. run() starts the task, with or without an explicit GameResZipInfo, then
 * waits both for a final "finished" or "error" event and for the task's handler thread to end.
 * Server state keys "h5res.version.<app>" and "h5res.validFlag.<app>" steer what the server
 * offers, and each test uses its own app ids so cache folders don't collide. lastStats reads the
 * server's stats of the task's event type and waits until the expected entry is the newest.
 */
package com.tencent.mtt.game.internal.h5game.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.mtt.game.base.utils.GameEnvUtils;

import gameserver.GameServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testutil.Wait;

/** The H5 resource package task against the server stand-in's "h5res" call and packages. */
@RunWith(RobolectricTestRunner.class)
public class H5GameResPackageTaskTest
{
	/**
	 * Version 1 package, read from the server's data folder; the tests copy it and take its MD5.
	 */
	private static final File V1 = new File(GameServer.DATA_DIR, "h5res/demo_1.zip");

	private GameServer server;

	@Before
	public void setUp() throws Exception
	{
		server = GameServer.shared();
		// The task code reads its context through GameEnvUtils, so the test application is set
		// before each test.
		GameEnvUtils.setApplicationContext(RuntimeEnvironment.getApplication());
	}

	@Test
	public void downloadsVerifiesUnzipsThenReusesThenUpdatesAndPrunes() throws Exception
	{
		// Baseline of files served, so the check after two runs shows exactly one download.
		int served = server.filesServed.size();
		Heard heard = run("h5a", 1, null);
		assertTrue(heard.events.contains("downloading 100"));
		// Download progress is filtered out because its steps vary, while unzip progress comes in
		// fixed steps of 20.
		assertEquals(Arrays.asList("download", "downloaded", "unzip", "unzipping 20", "unzipping 40", "unzipping 60",
				"unzipping 80", "unzipping 100", "unzipped", "ready 1", "finished 1"), heard.withoutDownloadProgress());
		assertEquals(served + 1, server.filesServed.size());
		String res = H5GameCacheManager.getInstance().getSdcardCacheFolder("h5a");
		assertTrue(new File(res + "css/style.css").isFile());
		JSONObject json = new JSONObject(new String(Files.readAllBytes(
				new File(H5GameCacheManager.getInstance().getDataCacheFolder("h5a") + "demo.json").toPath()), StandardCharsets.UTF_8));
		assertEquals(1, json.getInt("version"));
		assertEquals(4, json.getJSONArray("resources").length());
		// trigger, download and unzip costs, success with the status log: "result/phase/expand"
		assertEquals(Arrays.asList("1/0/demo", "5/0/", "5/1/", "2/0/012345"), lastStats(4, "2/0/012345"));

		// the same version again: answered at once, nothing fetched
		assertEquals(Arrays.asList("finished 1"), run("h5a", 1, null).events);
		// The second run at the same version answers only "finished 1" and fetches nothing.
		assertEquals(served + 1, server.filesServed.size());

		// the server offers version 2: the file it drops is pruned, the changed one replaced; a listener
		// that attaches another once the cache is ready leaves both to hear the end
		server.state.put("h5res.version.h5a", 2);
		// The attached Heard is given to a second start on the same app from inside the first
		// listener's onGameCacheReady.
		final Heard attached = new Heard();
		heard = run("h5a", 2, null, new Heard()
		{
			@Override
			public void onGameCacheReady(int version)
			{
				super.onGameCacheReady(version);
				H5GameResPackageTask.getTaskInstance(RuntimeEnvironment.getApplication(), "h5a", "demo").start(2, attached);
			}
		});
		assertEquals("finished 2", heard.last());
		// Both listeners hear the end: the attached one gets "ready 2" and "finished 2".
		assertEquals(Arrays.asList("ready 2", "finished 2"), attached.events);
		// The file that version 2 drops is deleted, the changed game.js is replaced, and the new
		// level file is added.
		assertFalse(new File(res + "css/style.css").exists());
		assertTrue(new String(Files.readAllBytes(new File(res + "js/game.js").toPath()), StandardCharsets.UTF_8).contains("version: 2"));
		assertTrue(new File(res + "levels/level1.json").isFile());
	}

	@Test
	public void usesZipAlreadyDownloadedThenValidFlagDropsLocalPackage() throws Exception
	{
		File folder = new File(H5GameCacheManager.getInstance().getZipDownloadFolder());
		folder.mkdirs();
		// Named "<appId>_demo_<version>.zip" in the download folder, which the task picks up
		// without fetching.
		Files.copy(V1.toPath(), new File(folder, "h5b_demo_1.zip").toPath());
		int served = server.filesServed.size();
		Heard heard = run("h5b", 0, null);
		assertFalse(heard.events.contains("download"));
		assertEquals("finished 1", heard.last());
		assertEquals(served, server.filesServed.size());

		// Setting the valid flag makes the next run drop the local package.
		server.state.put("h5res.validFlag.h5b", 1);
		heard = run("h5b", 2, null);
		// the local package is dropped, then the same version is installed again
		assertTrue(heard.events.contains("unzip"));
		// The run asks for version 2 but installs version 1 again, the version the server still
		// offers.
		assertEquals("finished 1", heard.last());
	}

	@Test
	public void badPackagesAndFailedFetchesReportTheirCodes() throws Exception
	{
		String url = server.baseUrl() + "files/h5res/demo_1.zip";
		assertEquals("error " + H5GameResPackageTask.UNZIP_FAILED_MD5_MISMATCH,
				run("h5c", 0, zip(url + "?other", "0123456789abcdef0123456789abcdef")).last());
		// A copy without its META-INF entries, and a signed copy with one changed entry, both fail
		// the signature check.
		assertEquals("error " + H5GameResPackageTask.UNZIP_FAILED_SIGNATURE_MISMATCH, runLocal("h5d", false, null));
		assertEquals("error " + H5GameResPackageTask.UNZIP_FAILED_SIGNATURE_MISMATCH, runLocal("h5e", true, "js/game.js"));
		// A missing file with a correct digest fails at download.
		assertEquals("error " + H5GameResPackageTask.DOWNLOAD_FAILED,
				run("h5f", 0, zip(server.baseUrl() + "files/h5res/missing.zip", md5(V1))).last());
		// each run: a trigger, then an error stat of 1500 + code carrying the status log (a download adds its cost)
		assertEquals(Arrays.asList("1/0/demo", "5/0/", "1533/0/12", "1/0/demo", "1534/0/12", "1/0/demo", "1534/0/12",
				"1/0/demo", "1520/0/1"), lastStats(9, "1520/0/1"));

		// an empty resource name is answered as invalid input
		final Heard invalid = new Heard();
		// Only the error is awaited here, not the handler thread's end.
		H5GameResPackageTask.getTaskInstance(RuntimeEnvironment.getApplication(), "h5h", "").start(1, invalid);
		Wait.until(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return ("error " + H5GameResPackageTask.INVALID_INPUT_PARAMS).equals(invalid.last());
			}
		});

		server.down = true;
		try
		{
			// With the server down, the resource info fetch fails and its code is reported.
			assertEquals("error " + H5GameResPackageTask.RES_INFO_FETCH_FAILED, run("h5g", 1, null).last());
		}
		finally
		{
			// Reset in finally so the shared server is up again for later tests.
			server.down = false;
		}
	}

	/** Puts a copy of version 1 (signature kept or not, one entry changed or none) in the download folder and installs it. */
	private String runLocal(String appId, boolean keepSignature, String changed) throws Exception
	{
		// Named like a downloaded package, so the task uses this copy and does not fetch the given
		// URL.
		File copy = new File(H5GameCacheManager.getInstance().getZipDownloadFolder(), appId + "_demo_1.zip");
		copy.getParentFile().mkdirs();
		ZipFile from = new ZipFile(V1);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(copy));
		for(Enumeration<? extends ZipEntry> entries = from.entries(); entries.hasMoreElements(); )
		{
			ZipEntry entry = entries.nextElement();
			// Dropping the META-INF entries removes the signature.
			if(keepSignature || !entry.getName().startsWith("META-INF/"))
			{
				out.putNextEntry(new ZipEntry(entry.getName()));
				// The changed entry gets new bytes, so the signature no longer covers it.
				out.write(entry.getName().equals(changed) ? "changed".getBytes() : readAll(from.getInputStream(entry)));
				out.closeEntry();
			}
		}
		out.close();
		from.close();
		// The digest given is the copy's own, so any error comes from the signature check, not
		// from the MD5 check.
		return run(appId, 0, zip(server.baseUrl() + "files/h5res/none.zip", md5(copy))).last();
	}

	private Heard run(String appId, int version, H5GameResPackageTask.GameResZipInfo zipInfo) throws Exception
	{
		return run(appId, version, zipInfo, new Heard());
	}

	private Heard run(String appId, int version, H5GameResPackageTask.GameResZipInfo zipInfo, final Heard heard) throws Exception
	{
		// getTaskInstance is keyed by app id and resource name.
		H5GameResPackageTask task = H5GameResPackageTask.getTaskInstance(RuntimeEnvironment.getApplication(), appId, "demo");
		if(zipInfo == null)
		{
			task.start(version, heard);
		}
		else
		{
			task.start(version, zipInfo, heard);
		}
		Wait.until(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				String last = heard.last();
				// A run counts as done only after a final event.
				if(last == null || !(last.startsWith("finished") || last.startsWith("error")))
				{
					return false;
				}
				// the task's thread clears the listeners after the last callback: a start before it ends is lost
				for(Thread thread : Thread.getAllStackTraces().keySet())
				{
					// A running "H5GameResPackageHandler" thread means the task is still ending.
					if(thread.getName().equals("H5GameResPackageHandler") && thread.isAlive())
					{
						return false;
					}
				}
				return true;
			}
		});
		return heard;
	}

	/** Waits until the newest stat of the task's type is last; answers the newest count as "result/phase/expand". */
	private List<String> lastStats(final int count, final String last) throws Exception
	{
		final List<String> result = new ArrayList<String>();
		Wait.until(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				result.clear();
				for(JSONObject stat : server.statsOfType(H5GameResPackageTask.STAT_EVENT_TYPE))
				{
					result.add(stat.optInt("eventResult") + "/" + stat.optInt("phase") + "/" + stat.optString("expand"));
				}
				// Stats from earlier runs come first, so this waits until the expected entry is
				// the newest one.
				return result.size() >= count && result.get(result.size() - 1).equals(last);
			}
		});
		// Returns the newest count entries, oldest first.
		return result.subList(result.size() - count, result.size());
	}

	private static H5GameResPackageTask.GameResZipInfo zip(String url, String md5)
	{
		H5GameResPackageTask.GameResZipInfo info = new H5GameResPackageTask.GameResZipInfo();
		// The version is fixed at 1, matching the V1 package the tests copy.
		info.version = 1;
		info.url = url;
		info.md5 = md5;
		return info;
	}

	private static String md5(File file) throws Exception
	{
		StringBuilder hex = new StringBuilder();
		for(byte b : MessageDigest.getInstance("MD5").digest(readAll(new FileInputStream(file))))
		{
			// Two lowercase hex digits per byte; the mask turns the byte into 0 to 255 before
			// formatting.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	private static byte[] readAll(InputStream in) throws Exception
	{
		try
		{
			// Reads the whole stream and always closes it, even when reading fails.
			return in.readAllBytes();
		}
		finally
		{
			in.close();
		}
	}

	private static class Heard implements GameCacheFetchListener
	{
		/**
		 * A synchronized list, because the task's thread adds events while the test thread reads
		 * them.
		 */
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());

		String last()
		{
			synchronized(events)
			{
				// Null when no event has arrived yet.
				return events.isEmpty() ? null : events.get(events.size() - 1);
			}
		}

		List<String> withoutDownloadProgress()
		{
			List<String> result = new ArrayList<String>();
			// Copies before filtering so the task's thread can keep appending.
			for(String event : new ArrayList<String>(events))
			{
				if(!event.startsWith("downloading"))
				{
					result.add(event);
				}
			}
			return result;
		}

		@Override
		public void onGameCacheReady(int version)
		{
			events.add("ready " + version);
		}

		@Override
		public void onTaskFinished(int version)
		{
			events.add("finished " + version);
		}

		@Override
		public void onError(int code)
		{
			events.add("error " + code);
		}

		@Override
		public void onStartDownload()
		{
			events.add("download");
		}

		@Override
		public void onDownloadProgress(int progress)
		{
			events.add("downloading " + progress);
		}

		@Override
		public void onDownloadFinished()
		{
			events.add("downloaded");
		}

		@Override
		public void onStartUnzip()
		{
			events.add("unzip");
		}

		@Override
		public void onUnzipProgress(int progress)
		{
			events.add("unzipping " + progress);
		}

		@Override
		public void onUnzipFinished()
		{
			events.add("unzipped");
		}
	}
}
