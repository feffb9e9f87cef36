/*
 * Checks GameUserInfo.isLogined across account type, uin and the valid flag, and checks that
 * toString leaves out the token.
 */
package com.tencent.mtt.game.export.utils.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameUserInfoTest
{
	private static GameUserInfo account(int type, String uin)
	{
		GameUserInfo info = new GameUserInfo();
		info.type = type;
		info.tencentUin = uin;
		// Every account carries the same token text, so the toString check below can search for
		// it.
		info.tencentToken = "secret-token";
		return info;
	}

	@Test
	public void loggedInNeedsAKnownTypeAUinAndNoLogout()
	{
		assertTrue(account(0, "10001").isLogined());
		GameUserInfo loggedOut = account(1, "wx-1");
		// valid = 1 marks this account as logged out, whatever its type and uin.
		loggedOut.valid = 1;
		assertFalse(loggedOut.isLogined());
		// Type 0 with an empty uin also fails, so the uin must be non-empty.
		assertFalse(account(0, "").isLogined());
		// an unknown type (an absent "accountType") is neither
		assertFalse(account(-1, "10001").isLogined());
		assertEquals("", account(-1, "10001").getLoginTypeString());
		// the token never reaches the logs
		assertFalse(loggedOut.toString().contains("secret-token"));
	}
}
