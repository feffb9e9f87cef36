/*
 * Static file helpers: recursive delete, free-space lookup, reading a whole file as text, and a
 * move that falls back to copying. readFileContent reads through GameWupRequestProxy.readAll,
 * which uses copy, and renameTo uses copy directly. Failures are logged and returned as null or
 * false rather than thrown.
 */
package com.tencent.mtt.game.base.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GameFileUtils
{
	/** Deletes a file or a folder with its content; true when nothing is left at that path. */
	public static boolean deleteQuietly(File file)
	{
		// listFiles gives null for a plain file or an unreadable folder, so the recursion stops
		// there. The result is also true when the path never existed, and a null file throws
		// NullPointerException.
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				deleteQuietly(child);
			}
		}
		file.delete();
		return !file.exists();
	}

	/** Free bytes where the app keeps its files. */
	public static long getDataFreeSpace(Context context)
	{
		return context.getFilesDir().getUsableSpace();
	}

	/** The file's text (UTF-8), or null when it cannot be read. */
	public static String readFileContent(File file)
	{
		try
		{
			return GameWupRequestProxy.readAll(new FileInputStream(file));
		} catch (IOException e)
		{
			GameLogUtils.d("GameFileUtils", "readFileContent " + file + ": " + e);
			return null;
		}
	}

	/** Moves from to to (replacing it); copies and deletes the source when a rename is not possible. */
	public static boolean renameTo(File from, File to)
	{
		if (from.renameTo(to))
		{
			return true;
		}
		try
		{
			InputStream in = new FileInputStream(from);
			try
			{
				OutputStream out = new FileOutputStream(to);
				try
				{
					copy(in, out);
				} finally
				{
					out.close();
				}
			} finally
			{
				in.close();
			}
		} catch (IOException e)
		{
			GameLogUtils.d("GameFileUtils", "renameTo " + from + " -> " + to + ": " + e);
			// The partly written target is removed, so a failed move leaves only the source.
			to.delete();
			return false;
		}
		// The source is deleted only after the copy and both closes have succeeded.
		from.delete();
		return true;
	}

	/**
	 * Streams in 8 KB chunks until read returns -1. Neither stream is closed here, because the
	 * callers own them.
	 */
	static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, read);
		}
	}
}
