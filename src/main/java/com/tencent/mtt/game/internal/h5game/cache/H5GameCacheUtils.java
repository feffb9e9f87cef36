/*
 * Verifies package files. The MD5 and SHA-1 checks share one streaming digest helper, and
 * checkZipSign verifies a zip's jar signature by reading every entry. Each check returns false
 * instead of throwing on any read or format error.
 */
package com.tencent.mtt.game.internal.h5game.cache;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.CodeSigner;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/** Checks of downloaded H5 resource packages and their files. */
public class H5GameCacheUtils
{
	/** True when the file's MD5, in hex, is the given one (case ignored). */
	public static boolean checkResFileMd5(File file, String md5)
	{
		byte[] digest = digest(file, "MD5");
		// %032x pads the hex with leading zeros, so a digest starting with byte 0x0f reads "0f..."
		// in 32 characters. A null md5 gives false.
		return digest != null && String.format("%032x", new BigInteger(1, digest)).equalsIgnoreCase(md5);
	}

	/** True when the file's SHA-1 is the given Base64 text (a jar manifest's SHA1-Digest). */
	public static boolean checkResFileSha1(File file, String sha1)
	{
		byte[] digest = digest(file, "SHA-1");
		// NO_WRAP leaves out the trailing newline, which would otherwise make the equals check
		// fail.
		return digest != null && Base64.encodeToString(digest, Base64.NO_WRAP).equals(sha1);
	}

	/**
	 * True when the zip is a signed jar: it has entries outside META-INF, each signed and its content
	 * matches the signed manifest (a changed entry throws while it is read).
	 */
	public static boolean checkZipSign(File zipFile)
	{
		JarFile jar = null;
		try
		{
			// Passing true turns on verification, so reading an entry checks it against the signed
			// manifest.
			jar = new JarFile(zipFile, true);
			int signed = 0;
			byte[] buffer = new byte[8192];
			Enumeration<JarEntry> entries = jar.entries();
			while(entries.hasMoreElements())
			{
				JarEntry entry = entries.nextElement();
				// Directories and the signature files under META-INF/ have no signers of their
				// own, so they are skipped.
				if(entry.isDirectory() || entry.getName().startsWith("META-INF/"))
				{
					continue;
				}
				InputStream in = jar.getInputStream(entry);
				try
				{
					while(in.read(buffer) != -1)
					{
						// the signers are known once the entry has been read to its end
					}
				}
				finally
				{
					in.close();
				}
				// A null or empty signer list means an unsigned entry, and one unsigned entry
				// fails the whole zip.
				CodeSigner[] signers = entry.getCodeSigners();
				if(signers == null || signers.length == 0)
				{
					return false;
				}
				signed++;
			}
			// A zip holding only directories or META-INF entries has nothing signed, so it fails.
			return signed > 0;
		}
		catch(Exception e)
		{
			// IOException, or SecurityException for an entry whose digest does not match
			return false;
		}
		finally
		{
			if(jar != null)
			{
				try
				{
					jar.close();
				}
				catch(IOException e)
				{
					// ignored
				}
			}
		}
	}

	/**
	 * Returns null on any failure, such as a missing file or an unknown algorithm, and both
	 * callers turn that into false.
	 */
	private static byte[] digest(File file, String algorithm)
	{
		InputStream in = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance(algorithm);
			in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int read;
			while((read = in.read(buffer)) != -1)
			{
				md.update(buffer, 0, read);
			}
			return md.digest();
		}
		catch(Exception e)
		{
			return null;
		}
		finally
		{
			if(in != null)
			{
				try
				{
					in.close();
				}
				catch(IOException e)
				{
					// ignored
				}
			}
		}
	}
}
