/*
 * Runs recharges end to end, both through RechargeManager.startRecharge on the menu path and
 * through Game3rdPartyOrderHelper.recharge directly. They run against GameServer's pay calls and
 * an ExampleHost activity that records each host call as a text line in host.received. setUp saves
 * an auth for GAME; tearDown clears the server's down flag and the shared EXPIRED_TOKENS and
 * DROPPED_FIELDS sets, so one test's error setup can't leak into the next. The helper's listener
 * appends outcomes that waitOutcome consumes in order, while toast waits reset the toast record so
 * each wait sees only new toasts. Order counts come from the server's ORDERS map and are compared
 * before and after a call to tell whether it created an order.
 */
package com.tencent.mtt.game.internal.gameservice.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.mtt.game.base.utils.GameEnvUtils;
import com.tencent.mtt.game.base.utils.GameResUtils;
import com.tencent.mtt.game.export.GameStartInfo;
import com.tencent.mtt.game.export.utils.info.GameUserInfo;
import com.tencent.mtt.game.internal.gameservice.account.GameAccountManager;
import com.tencent.mtt.game.internal.gameservice.recharge.RechargeManager;

import example.ExampleHost;
import gameserver.GameServer;
import gameserver.PayCalls;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testutil.Wait;

/** Recharge through RechargeManager and Game3rdPartyOrderHelper, against the pay server stand-in and the example host. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest
{
	/**
	 * Game id whose saved auth setUp creates; the app-pay test switches start to "1002" instead.
	 */
	static final String GAME = "g-pay";

	GameServer server;
	ExampleHost host;
	GameStartInfo start = new GameStartInfo();
	GameUserInfo account;
	/**
	 * A synchronized list, so adds from the listener and reads in waitOutcome take the same lock.
	 */
	final List<String> outcomes = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Index of the next outcome waitOutcome will check.
	 */
	int seen;

	@Before
	public void setUp() throws Exception
	{
		server = GameServer.shared();
		host = Robolectric.buildActivity(ExampleHost.class).setup().get();
		start.gameId = GAME;
		account = account("openid-pay", "wx-uin-1");
		// Saved before each test, so recharges for GAME find the account with qbOpenId
		// "openid-pay" and uin "wx-uin-1".
		GameAccountManager.getInstance().saveGameAuthInfo(GAME, account);
	}

	@After
	public void tearDown()
	{
		// The shared server outlives the test, so the failure switches set here or below are
		// undone after every test.
		server.down = false;
		set(PayCalls.EXPIRED_TOKENS).clear();
		set(PayCalls.DROPPED_FIELDS).clear();
	}

	@Test
	public void menuRechargePaysThroughHostBillingAndRecordsStats() throws Exception
	{
		// Baseline of the server's stats, so only this test's events are counted below.
		int stats = server.stats.size();
		RechargeManager.getInstance().startRecharge(start, host, account, host);
		// The host has not paid, so the menu recharge ends in the fail toast with code 0 and
		// message "unpaid".
		waitToast(String.format(GameResUtils.getString("game_pay_fail"), 0, "unpaid"));
		JSONObject order = lastOrder();
		// The order carries the host's current token and the saved openid; after a host token
		// refresh this becomes "wx-token-1".
		assertEquals("wx-token-0", order.getString("sToken"));
		assertEquals("openid-pay", order.getString("sQBOpenid"));
		// The host's billing line carries the uin, offer id, a query string that ends with the id
		// of the newest order, and the false test flag.
		assertTrue(host.received.contains("midas wx wx-uin-1 offer-1 offer_id=offer-1&openid=wx-uin-1&zoneid=g-pay&order_id="
				+ lastOrderId() + " false"));

		host.paid = true;
		RechargeManager.getInstance().startRecharge(start, host, account, host);
		waitToast(GameResUtils.getString("game_pay_success"));

		// order: trigger, success twice; payment: trigger, error 1000 (unpaid), trigger, success
		final List<String> got = new ArrayList<String>();
		Wait.until(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				got.clear();
				// Copies the stats before slicing so the server can keep adding to them; at least
				// eight events are needed because they arrive asynchronously.
				for (JSONObject stat : new ArrayList<JSONObject>(server.stats).subList(stats, server.stats.size()))
				{
					got.add(stat.optInt("eventType") + ":" + stat.optInt("eventResult"));
				}
				return got.size() >= 8;
			}
		});
		// Sorted because the order in which the events arrive is not fixed.
		Collections.sort(got);
		assertEquals("[8:1, 8:1, 8:2, 8:2, 9:1, 9:1, 9:1000, 9:2]", got.toString());
	}

	@Test
	public void withoutHostBillingThePayPageDialogPaysAndDropsASecondRecharge() throws Exception
	{
		// Without host billing, the recharge opens the pay page dialog instead.
		host.midasSupport = false;
		RechargeManager.getInstance().startRecharge(start, host, account, host);
		Wait.until(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return ShadowDialog.getLatestDialog() instanceof GamePayWebViewDialog;
			}
		});
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The WebView is the first child of the dialog's content view.
		WebView page = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		String url = shadowOf(page).getLastLoadedUrl();
		assertTrue(url, url.startsWith(server.baseUrl() + "files/pay/index.html?params="));
		// The pay page URL ends with the saved uin, the host token and loginType=1.
		assertTrue(url, url.endsWith("&uin=wx-uin-1&token=wx-token-0&loginType=1"));

		int orders = orders();
		RechargeManager.getInstance().startRecharge(start, host, account, host);
		// Sleeping and idling the main looper let any posted work run before checking that the
		// second recharge made no order and no new dialog.
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(orders, orders());
		assertTrue(dialog == ShadowDialog.getLatestDialog());

		WebViewClient client = shadowOf(page).getWebViewClient();
		// An sms: link is handed to the host, which records "sms", the URL and the body text.
		assertTrue(client.shouldOverrideUrlLoading(page, "sms:5550100?body=pay"));
		assertTrue(host.received.contains("sms sms:5550100?body=pay pay"));
		// Loading RESULT_URL with result=0 reports success with a toast and closes the dialog.
		assertTrue(client.shouldOverrideUrlLoading(page, GamePayWebViewDialog.RESULT_URL + "?result=0&msg=paid"));
		waitToast(GameResUtils.getString("game_pay_success"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void anAppPayGameRechargesThroughHostWxPay() throws Exception
	{
		// the pay server chooses app pay for 1002: the menu's recharge goes to the host's WeChat pay
		start.gameId = "1002";
		RechargeManager.getInstance().startRecharge(start, host, account, host);
		waitToast(String.format(GameResUtils.getString("game_pay_fail"), 0, "unpaid"));
		String id = lastOrderId();
		String line = host.received.get(host.received.size() - 1);
		// The host's pay line starts with order JSON whose sOrderId is the newest order's id.
		assertTrue(line, line.startsWith("wxpay {\"sOrderId\":\"" + id + "\""));
		// It ends with the server's pay page URL carrying that order id, then the false test flag.
		assertTrue(line, line.endsWith("} " + server.baseUrl() + "files/pay/index.html?wxorder=" + id + " false"));
	}

	@Test
	public void notLoggedInOpensPortalAndUnknownOrTokenlessAccountsNeedRelogin() throws Exception
	{
		host.player.OnRechargeOfMenuClick();
		// The menu recharge opens the portal recharge URL built from two empty arguments.
		assertTrue(host.received.contains("open " + RechargeManager.getPortalRechargeUrl("", "")));

		int orders = orders();
		// No auth is saved for "openid-unknown", so the helper reports relogin.
		helper().recharge(new PaymentSituation(), params("openid-unknown"), null, "10001", false);
		waitOutcome("relogin");
		// An auth saved under another game id, with a different openid, also ends in relogin;
		// neither attempt creates an order.
		GameAccountManager.getInstance().saveGameAuthInfo("g-pay-gone", account("openid-gone", "wx-uin-gone"));
		helper().recharge(new PaymentSituation(), params("openid-gone"), null, "10001", false);
		waitOutcome("relogin");
		assertEquals(orders, orders());
	}

	@Test
	public void orderErrors() throws Exception
	{
		// 19: the host token is refreshed and the order sent once more
		int orders = orders();
		set(PayCalls.EXPIRED_TOKENS).add("wx-token-0");
		// The server answers the first order with code 19, and the helper refreshes the host token
		// and sends the order once more.
		helper().recharge(new PaymentSituation(), params("openid-pay"), null, "10001", false);
		waitOutcome("fail 0 unpaid");
		assertTrue(host.received.contains("refresh host token wx"));
		assertEquals(orders + 1, orders());
		// The retried order carries the refreshed token.
		assertEquals("wx-token-1", lastOrder().getString("sToken"));
		// a second 19 after the refresh fails
		set(PayCalls.EXPIRED_TOKENS).addAll(java.util.Arrays.asList("wx-token-1", "wx-token-2"));
		// After the refresh the next token is also expired, so the second 19 fails with -1 and no
		// order is made.
		helper().recharge(new PaymentSituation(), params("openid-pay"), null, "10001", false);
		waitOutcome("fail -1 host token expired");
		assertEquals(orders + 1, orders());
		set(PayCalls.EXPIRED_TOKENS).clear();

		// replies without sErrMsg or sMdsPayUrl
		for (String field : new String[] { "sErrMsg", "sMdsPayUrl" })
		{
			set(PayCalls.DROPPED_FIELDS).add(field);
			helper().recharge(new PaymentSituation(), params("openid-pay"), null, "10001", false);
			// A missing reply field fails with -1 and org.json's "No value for <field>" message.
			waitOutcome("fail -1 No value for " + field);
			set(PayCalls.DROPPED_FIELDS).clear();
		}

		// With the server down, the order request fails with its HTTP status 500 and reason
		// phrase.
		server.down = true;
		helper().recharge(new PaymentSituation(), params("openid-pay"), null, "10001", false);
		waitOutcome("fail 500 Internal Server Error");
	}

	@Test
	public void aRefusedCertificateAsksWhetherToGoOn() throws Exception
	{
		// Starts an HTTPS front for the server and returns its base URL.
		final String https = PayCalls.startHttps(server);
		final Context app = GameEnvUtils.getApplicationContext();
		final Resources res = app.getResources();
		final int payServerId = res.getIdentifier("game_pay_server_url", "string", app.getPackageName());
		// the pay server setting names the https front, whose certificate nobody trusts
		final Resources setting = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration())
		{
			@Override
			public String getString(int id)
			{
				return id == payServerId ? https : super.getString(id);
			}
		};
		// Swaps the application context so the helper reads the HTTPS URL; the finally block puts
		// the original back, even when an assertion fails.
		GameEnvUtils.setApplicationContext(new ContextWrapper(app)
		{
			@Override
			public Resources getResources()
			{
				return setting;
			}
		});
		try
		{
			int orders = orders();
			helper().recharge(new PaymentSituation(), params("openid-pay"), null, "10001", false);
			// With null, any alert that is showing will do.
			AlertDialog ask = waitAlert(null);
			// Refusing to go on ends in an SSLHandshakeException failure, with no order created.
			ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			waitOutcome("fail -1 javax.net.ssl.SSLHandshakeException");
			assertEquals(orders, orders());

			helper().recharge(new PaymentSituation(), params("openid-pay"), null, "10001", false);
			// Waits for a new alert, not the one already answered; accepting goes on and creates
			// the order, which ends unpaid.
			waitAlert(ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitOutcome("fail 0 unpaid");
			assertEquals(orders + 1, orders());
		} finally
		{
			GameEnvUtils.setApplicationContext(app);
		}
	}

	static AlertDialog waitAlert(final AlertDialog previous) throws Exception
	{
		Wait.until(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				// Passes only once an alert other than previous is showing.
				Dialog latest = ShadowAlertDialog.getLatestAlertDialog();
				return latest != null && latest != previous && latest.isShowing();
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	Game3rdPartyOrderHelper helper()
	{
		// A new helper per call, whose listener writes each outcome as text; the prepare callbacks
		// are ignored.
		return new Game3rdPartyOrderHelper(new IGame3rdPayListener()
		{
			public void on3rdPayPrepairStart()
			{
			}

			public void on3rdPayPrepaired()
			{
			}

			public void on3rdPaySuccess(int result)
			{
				outcomes.add("success " + result);
			}

			public void on3rdPayFail(int code, String msg)
			{
				outcomes.add("fail " + code + " " + msg);
			}

			public void on3rdPayCancel()
			{
				outcomes.add("cancel");
			}

			public void on3rdPayNeedRelogin()
			{
				outcomes.add("relogin");
			}
		}, host, host, start);
	}

	/** The next outcome the listener got (starting with the text). */
	void waitOutcome(String outcome) throws Exception
	{
		Wait.until(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return outcomes.size() > seen;
			}
		});
		String got = outcomes.get(seen++);
		// Only a prefix is compared, because failure messages can carry more text, such as
		// exception details.
		assertTrue(got, got.startsWith(outcome));
	}

	static void waitToast(final String text) throws Exception
	{
		Wait.until(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// Resetting keeps the next waitToast from matching this toast again when the text repeats.
		ShadowToast.reset();
	}

	static GameUserInfo account(String openId, String uin)
	{
		GameUserInfo info = new GameUserInfo();
		info.qbId = "10001";
		info.qbOpenId = openId;
		info.tencentUin = uin;
		// Type 1 matches the loginType=1 the pay page URL is expected to carry.
		info.type = 1;
		return info;
	}

	static JSONObject params(String openId) throws Exception
	{
		return new JSONObject().put("sQBOpenid", openId);
	}

	@SuppressWarnings("unchecked")
	Set<String> set(String key)
	{
		// Unchecked cast of the server's shared state entry to a set of strings.
		return (Set<String>) server.state.get(key);
	}

	@SuppressWarnings("unchecked")
	List<String> orderIds()
	{
		java.util.Map<String, JSONObject> orders = (java.util.Map<String, JSONObject>) server.state.get(PayCalls.ORDERS);
		// Copies the keys under the map's lock; lastOrderId takes the copy's last key as the
		// newest order, relying on the map's iteration order.
		synchronized (orders)
		{
			return new ArrayList<String>(orders.keySet());
		}
	}

	int orders()
	{
		return orderIds().size();
	}

	String lastOrderId()
	{
		List<String> ids = orderIds();
		// Fails with an index error when the server holds no orders yet.
		return ids.get(ids.size() - 1);
	}

	@SuppressWarnings("unchecked")
	JSONObject lastOrder()
	{
		// Looks up the newest order's JSON by the id lastOrderId finds.
		return ((java.util.Map<String, JSONObject>) server.state.get(PayCalls.ORDERS)).get(lastOrderId());
	}
}
