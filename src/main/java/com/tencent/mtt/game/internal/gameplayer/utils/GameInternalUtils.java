/*
 * Two static helpers. One prints a throwable's stack trace into a StringWriter and returns it as
 * text. The other loads a properties entry from a zip package and turns every I/O failure into a
 * logged null.
 */
package com.tencent.mtt.game.internal.gameplayer.utils;

import com.tencent.mtt.game.base.utils.GameLogUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class GameInternalUtils
{
	/** The throwable's stack trace as text; "" for null. */
	public static String getErrorString(Throwable throwable)
	{
		if (throwable == null)
		{
			return "";
		}
		StringWriter text = new StringWriter();
		PrintWriter writer = new PrintWriter(text);
		throwable.printStackTrace(writer);
		// Flushed before reading, so all printed text has reached the StringWriter.
		writer.flush();
		return text.toString();
	}

	/** The "<name>.properties" entry (UTF-8) of the zip package at path; null when there is none. */
	public static Properties getPluginProperty(String path, String name)
	{
		if (path == null)
		{
			return null;
		}
		ZipFile zip = null;
		try
		{
			zip = new ZipFile(path);
			// The ".properties" suffix is added here, so callers pass the bare name.
			ZipEntry entry = zip.getEntry(name + ".properties");
			if (entry == null)
			{
				return null;
			}
			InputStreamReader reader = new InputStreamReader(zip.getInputStream(entry), "UTF-8");
			try
			{
				Properties properties = new Properties();
				properties.load(reader);
				return properties;
			} finally
			{
				// The reader closes here and the zip in the outer finally. The returned Properties
				// stays usable because load has already read everything into memory.
				reader.close();
			}
		} catch (IOException e)
		{
			GameLogUtils.d("GameInternalUtils", "getPluginProperty " + path + ": " + e);
			return null;
		} finally
		{
			if (zip != null)
			{
				try
				{
					zip.close();
				} catch (IOException e)
				{
					// nothing more to release
				}
			}
		}
	}
}
