/*
 * Text helpers for hashing, signing and URL encoding, all over UTF-8, with hex output built by
 * toHex. The checked exceptions these JDK calls declare are rethrown as IllegalStateException.
 */
package com.tencent.mtt.game.base.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GameCommonUtils
{
	/** Lower-case hex MD5 of the text's UTF-8 bytes. */
	public static String getMD5(String text)
	{
		try
		{
			// The 16 digest bytes become 32 hex characters, and the UTF-8 bytes give the same hash
			// on every device.
			return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8"))));
		} catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** HmacSHA1 of data under key, as lower-case hex, then Base64 of that hex text (no line breaks). */
	public static String encode2HexBase64(byte[] key, byte[] data)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			String hex = toHex(mac.doFinal(data));
			// The 20 HmacSHA1 bytes become 40 hex characters, and the Base64 of those is 56
			// characters.
			return Base64.encodeToString(hex.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
		} catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static String encodeURL(String text)
	{
		try
		{
			// This is form encoding, so a space becomes "+" rather than "%20".
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static String urlDecode(String text)
	{
		try
		{
			// "+" decodes to a space, and a malformed % escape throws IllegalArgumentException.
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes)
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes)
		{
			// The mask maps the byte into 0..255 so it always prints as two digits; for example,
			// -1 becomes "ff".
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
