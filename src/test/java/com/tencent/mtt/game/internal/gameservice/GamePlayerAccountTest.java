/*
 * Drives the player service's login, token refresh, logout, login-type and user-info calls through
 * a GamePlayerViewImpl wired to the in-memory Host client. Results are checked against the
 * requests GameServer recorded and the auth GameAccountManager saved. setUp builds a fresh
 * activity and view, runs init() on the account manager singleton and registers the shared
 * listener; tearDown removes that listener so a later test's logins don't reach it. Heard collects
 * callback values, and await() hands them out in arrival order, so one Heard can serve several
 * calls. sent() filters the server's recorded requests by their "func" field.
 */
package com.tencent.mtt.game.internal.gameservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.webkit.ValueCallback;

import com.tencent.mtt.game.export.IGamePlayerService;
import com.tencent.mtt.game.export.gameservice.IGamePlayerDefaultServiceClient;
import com.tencent.mtt.game.export.utils.info.GameResultCode;
import com.tencent.mtt.game.export.utils.info.GameUserInfo;
import com.tencent.mtt.game.internal.gameplayer.view.GamePlayerViewImpl;
import com.tencent.mtt.game.internal.gameservice.account.GameAccountManager;
import com.tencent.mtt.game.internal.gameservice.account.GameLoadingDialog;
import com.tencent.mtt.game.internal.gameservice.account.GameLoginUtils;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import testutil.Wait;

/** The player's account calls, from the host's service to the server stand-in and back. */
@RunWith(RobolectricTestRunner.class)
public class GamePlayerAccountTest
{
	/**
	 * Appid for every request, except where a test needs an appid with no saved login.
	 */
	static final String GAME = "1001";

	/** Host side: accounts by login type ("qq" type 0, "wx" type 1); refreshToken hands out refreshedToken. */
	static class Host implements IGamePlayerDefaultServiceClient
	{
		/**
		 * Accounts keyed by login type; a type with no entry makes getExistAccount answer result
		 * -1, which is how the "wx" login in the refresh test ends in RET_FAILED.
		 */
		final Map<String, JSONObject> accounts = new HashMap<String, JSONObject>();
		/**
		 * refreshToken always answers this value; setting it to "" makes the refresh yield no
		 * token, and the login then returns RET_NEED_RELOGIN.
		 */
		String refreshedToken = "fresh-token";
		/**
		 * Counts refreshToken calls, so a test can check that a login with an empty stored token
		 * refreshed exactly once.
		 */
		int refreshCalls;

		void add(String type, int accountType, String token) throws Exception
		{
			// Every other field derives from the type, e.g. add("wx", 1, "wx-token") gives uin
			// "uin-wx", qbid "qb-wx" and nickName "nick-wx", which the tests later expect in the
			// listener's "qb-wx/<openid>/nick-wx" and in the user info.
			accounts.put(type, new JSONObject().put("result", 0).put("accountType", accountType).put("uin", "uin-" + type)
					.put("token", token).put("nickName", "nick-" + type).put("avatar", "http://avatar/" + type).put("qbid", "qb-" + type));
		}

		public String getHostAppId(String loginType)
		{
			// The login test expects this value, "app-wx", as the appId of the token the service
			// sends to the server.
			return "app-" + loginType;
		}

		public void getExistAccount(String loginType, ValueCallback<JSONObject> cb)
		{
			JSONObject account = accounts.get(loginType);
			// Answers synchronously on the calling thread, before getExistAccount returns.
			cb.onReceiveValue(account != null ? account : answer(-1, null));
		}

		public void getToken(String loginType, String uin, ValueCallback<JSONObject> cb)
		{
			// Hands back the token stored by add; the refresh test stores "" here, and the service
			// then calls refreshToken.
			cb.onReceiveValue(answer(0, accounts.get(loginType).optString("token")));
		}

		public void refreshToken(String loginType, String uin, ValueCallback<JSONObject> cb)
		{
			refreshCalls++;
			cb.onReceiveValue(answer(0, refreshedToken));
		}

		static JSONObject answer(int result, String token)
		{
			try
			{
				// org.json's put with a null value removes the key, so answer(-1, null) carries no
				// "token" key at all.
				return new JSONObject().put("result", result).put("token", token);
			} catch (Exception e)
			{
				// Wraps the checked JSONException so answer can be called inline inside the
				// callbacks.
				throw new IllegalStateException(e);
			}
		}

		// billing and share are not asked in these tests
		public void doPayMidasOrder(String platform, String openId, String offerId, String metaData, boolean testEnv, ValueCallback<JSONObject> cb)
		{
		}

		public void doPayWxPayOrder(String payParam, String payUrl, boolean testEnv, ValueCallback<JSONObject> cb)
		{
		}

		/**
		 * The empty offer id and the false support flag keep billing out of the account flow.
		 */
		public String getHostMidasOfferId()
		{
			return "";
		}

		public boolean getHostMidasSupport()
		{
			return false;
		}

		public boolean shouldOverrideSmsBehavior(String url, String message)
		{
			return false;
		}

		public void doShare(String shareJson, ValueCallback<JSONObject> cb)
		{
		}
	}

	/** Keeps every value a callback or the login listeners got; await() hands them out in turn. */
	static class Heard<T> implements ValueCallback<T>, GameAccountManager.OnLoginListener
	{
		/**
		 * Holds every arrival in order, whatever its type: callback values and, for onLogin, a
		 * joined string.
		 */
		final List<Object> values = new ArrayList<Object>();
		/**
		 * Index of the next value await() returns; only await advances it, while last() and
		 * count() look at all values.
		 */
		int taken;

		public synchronized void onReceiveValue(T value)
		{
			values.add(value);
		}

		public synchronized void onLogin(String qbId, String qbOpenId, String userName)
		{
			// String concatenation turns null arguments into "null", so a logout reaches the
			// listener as "null/null/null".
			values.add(qbId + "/" + qbOpenId + "/" + userName);
		}

		synchronized Object last()
		{
			// Null when nothing arrived; the refresh test relies on this for a callback that was
			// never called.
			return values.isEmpty() ? null : values.get(values.size() - 1);
		}

		synchronized int count()
		{
			return values.size();
		}

		T await() throws Exception
		{
			// Polls until a value beyond taken exists; e.g. with two values and taken = 1, it
			// returns the second at once and sets taken to 2.
			Wait.until(new Callable<Boolean>()
			{
				public Boolean call()
				{
					return count() > taken;
				}
			});
			// The cast is unchecked, so the caller's T must match what actually arrived.
			return (T) values.get(taken++);
		}
	}

	GameServer server;
	Activity activity;
	Host host = new Host();
	IGamePlayerService service;
	Heard<Object> listener = new Heard<Object>();

	@Before
	public void setUp() throws Exception
	{
		// The server is shared by every test, so tests compare its recorded requests against
		// counts taken before each step, not against absolute numbers.
		server = GameServer.shared();
		// Runs the activity through its lifecycle so dialogs can attach and show.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		GamePlayerViewImpl view = new GamePlayerViewImpl(activity);
		view.setGamePlayerServiceClient(host);
		// The service comes from the view after the Host client is set, so its host calls land in
		// Host.
		service = view.getGamePlayerService();
		GameAccountManager.getInstance().init();
		// From here, every login and logout the manager reports is appended to listener.values.
		GameAccountManager.getInstance().addOnLoginListener(listener);
	}

	@After
	public void tearDown()
	{
		// Removing the listener from the singleton keeps this test's Heard from collecting later
		// tests' events.
		GameAccountManager.getInstance().removeOnLoginListener(listener);
	}

	static JSONObject request(String... keyValues) throws Exception
	{
		JSONObject json = new JSONObject();
		// Arguments pair up as key at an even index and value at the next one; request() with no
		// arguments gives an empty object, which the logout test uses to leave out appid.
		for (int i = 0; i < keyValues.length; i += 2)
		{
			json.put(keyValues[i], keyValues[i + 1]);
		}
		return json;
	}

	IGamePlayerService.LoginResult login(String type) throws Exception
	{
		Heard<IGamePlayerService.LoginResult> result = new Heard<IGamePlayerService.LoginResult>();
		// A fresh Heard per call, so await returns this login's result and no earlier one.
		service.login(request("appid", GAME, "loginType", type), result);
		return result.await();
	}

	List<JSONObject> sent(String func)
	{
		List<JSONObject> sent = new ArrayList<JSONObject>();
		// Iterates while holding the list's monitor, so additions made under the same lock can't
		// interleave with the copy.
		synchronized (server.received)
		{
			for (JSONObject req : server.received)
			{
				if (func.equals(req.optString("func")))
				{
					sent.add(req);
				}
			}
		}
		return sent;
	}

	@Test
	public void loginShowsDialogSavesAuthAndTellsListeners() throws Exception
	{
		host.add("wx", 1, "wx-token");
		Heard<IGamePlayerService.LoginResult> heard = new Heard<IGamePlayerService.LoginResult>();
		service.login(request("appid", GAME, "loginType", "wx"), heard);
		// Read right after login() is called: the loading dialog must already be showing before
		// the result arrives.
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof GameLoadingDialog && dialog.isShowing());

		IGamePlayerService.LoginResult result = heard.await();
		// The dialog may close after the result callback, so its dismissal is waited for rather
		// than asserted at once.
		Wait.until(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return !dialog.isShowing();
			}
		});
		assertEquals(GameResultCode.RET_SUCCESS, result.result);
		assertEquals(7200, result.expire);
		assertFalse(result.qbopenkey.isEmpty() || result.refreshToken.isEmpty() || result.rspsig.isEmpty());
		List<JSONObject> logins = sent("login");
		// Takes the newest login request, since the shared server also holds earlier tests'
		// logins.
		JSONObject token = logins.get(logins.size() - 1).getJSONObject("token");
		// The host account with accountType 1 goes out as token type 2, with the host's token and
		// the appId from getHostAppId.
		assertEquals("wx-token/2/app-wx", token.getString("token") + "/" + token.getInt("type") + "/" + token.getString("appId"));

		// The cast reaches getGameAuthInfo on the concrete service.
		GameUserInfo auth = ((GamePlayerDefaultService) service).getGameAuthInfo(GAME);
		assertEquals(result.qbopenid, auth.qbOpenId);
		assertTrue(auth.isWXAccount() && auth.isLogined());
		assertTrue(GameAccountManager.getInstance().isCurrentGameLogined());
		// The listener gets the host account's qbid, the openid returned by the login and the host
		// nickname, joined by "/".
		assertEquals("qb-wx/" + result.qbopenid + "/nick-wx", listener.last());

		// a dialog gone within 200 ms of focus leaves no logo animation to start
		GameLoadingDialog quick = new GameLoadingDialog(activity);
		quick.show();
		quick.onWindowFocusChanged(true);
		quick.dismiss();
		// mainHandler is private, so it is read by reflection; an empty queue shows that
		// dismissing the dialog soon after it gained focus left nothing posted.
		Field handler = GameLoadingDialog.class.getDeclaredField("mainHandler");
		handler.setAccessible(true);
		assertFalse(((Handler) handler.get(quick)).hasMessagesOrCallbacks());
	}

	@Test
	public void loginRefreshesAnExpiredHostTokenOnceAndFailsWithoutAccount() throws Exception
	{
		host.add("qq", 0, "");
		// The empty stored token makes the service ask the host for a refresh, which hands out
		// "fresh-token", so the login succeeds after one refresh.
		assertEquals(GameResultCode.RET_SUCCESS, login("qq").result);
		assertEquals(1, host.refreshCalls);

		host.refreshedToken = "";
		// The second login refreshes again (count 2), but the empty refreshed token ends it in
		// RET_NEED_RELOGIN.
		assertEquals(GameResultCode.RET_NEED_RELOGIN, login("qq").result);
		assertEquals(2, host.refreshCalls);

		// No "wx" account exists, so the host answers -1 and the login fails.
		assertEquals(GameResultCode.RET_FAILED, login("wx").result);
		Heard<IGamePlayerService.LoginResult> malformed = new Heard<IGamePlayerService.LoginResult>();
		// Calls doLogin directly with the unparsable "{" where the other arguments are null, and
		// expects RET_FAILED through the callback.
		GameLoginUtils.doLogin(activity, host, "qq", null, null, null, malformed, "{", null);
		assertEquals(GameResultCode.RET_FAILED, malformed.await().result);
	}

	@Test
	public void refreshTokenAnswersEveryWaitingCallerFromOneRequest() throws Exception
	{
		host.add("wx", 1, "wx-token");
		IGamePlayerService.LoginResult login = login("wx");
		// a game with no saved login is answered, and a caller that asks again from that answer is answered too
		final Heard<IGamePlayerService.RefreshTokenResult> noAuth = new Heard<IGamePlayerService.RefreshTokenResult>();
		final Heard<IGamePlayerService.RefreshTokenResult> again = new Heard<IGamePlayerService.RefreshTokenResult>();
		final JSONObject req = request("appid", GAME, "refreshToken", login.refreshToken, "qbopenid", login.qbopenid);
		// The outer callback issues a second refreshToken from inside the first one's answer, so
		// the service must take a new request while it is still delivering.
		service.refreshToken(request("appid", "never-logged-in", "refreshToken", login.refreshToken, "qbopenid", login.qbopenid),
				new ValueCallback<IGamePlayerService.RefreshTokenResult>()
				{
					public void onReceiveValue(IGamePlayerService.RefreshTokenResult result)
					{
						noAuth.onReceiveValue(result);
						service.refreshToken(req, again);
					}
				});
		assertEquals(GameResultCode.RET_NEED_RELOGIN, noAuth.await().result);
		assertEquals(GameResultCode.RET_SUCCESS, again.await().result);
		// Baseline of refresh requests sent so far, so the checks below count only this test's
		// requests.
		int before = sent("refreshToken").size();
		Heard<IGamePlayerService.RefreshTokenResult> first = new Heard<IGamePlayerService.RefreshTokenResult>();
		Heard<IGamePlayerService.RefreshTokenResult> second = new Heard<IGamePlayerService.RefreshTokenResult>();
		service.refreshToken(req, first);
		// Issued back to back before either answer; the single extra request counted at the end
		// shows the two callers shared one server request.
		service.refreshToken(req, second);
		IGamePlayerService.RefreshTokenResult refreshed = first.await();
		assertEquals(GameResultCode.RET_SUCCESS, refreshed.result);
		// A successful refresh hands out a new qbopenkey, different from the one the login
		// returned.
		assertNotEquals(login.qbopenkey, refreshed.qbopenkey);
		assertEquals(GameResultCode.RET_SUCCESS, second.await().result);
		assertEquals(before + 1, sent("refreshToken").size());

		Heard<IGamePlayerService.RefreshTokenResult> unknown = new Heard<IGamePlayerService.RefreshTokenResult>();
		// A refresh token the server never issued is answered RET_NEED_RELOGIN.
		service.refreshToken(request("appid", GAME, "refreshToken", "never-issued", "qbopenid", login.qbopenid), unknown);
		assertEquals(GameResultCode.RET_NEED_RELOGIN, unknown.await().result);

		Heard<IGamePlayerService.RefreshTokenResult> noOpenid = new Heard<IGamePlayerService.RefreshTokenResult>();
		service.refreshToken(request("appid", GAME, "refreshToken", login.refreshToken), noOpenid);
		// Gives any answer time to arrive; the request without qbopenid is still sent (count
		// before + 2), but its callback gets nothing.
		Thread.sleep(200);
		assertEquals(before + 2, sent("refreshToken").size());
		assertNull(noOpenid.last());
	}

	@Test
	public void logoutNeedsAppidThenMarksTheAuthLoggedOut() throws Exception
	{
		host.add("qq", 0, "qq-token");
		login("qq");
		Heard<IGamePlayerService.LogoutResult> heard = new Heard<IGamePlayerService.LogoutResult>();
		service.logout(request(), heard);
		// Without appid the logout fails and leaves the saved auth's valid at 0.
		assertEquals(GameResultCode.RET_FAILED, heard.await().result);
		assertEquals(0, GameAccountManager.getInstance().getGameAuthInfo(GAME).valid);

		// The same Heard is reused; await now returns this second answer because taken moved past
		// the first.
		service.logout(request("appid", GAME), heard);
		assertEquals(GameResultCode.RET_SUCCESS, heard.await().result);
		// After logout the auth is kept but valid is 1, and the manager no longer reports the
		// current game as logged in.
		assertEquals(1, GameAccountManager.getInstance().getGameAuthInfo(GAME).valid);
		assertFalse(GameAccountManager.getInstance().isCurrentGameLogined());
		assertEquals("null/null/null", listener.last());
	}

	@Test
	public void availableLoginTypesFollowHostAccountsAndHostPackage() throws Exception
	{
		host.add("wx", 1, "wx-token");
		host.add("qq", 0, "qq-token");
		Heard<IGamePlayerService.AvailableLoginTypeResult> heard = new Heard<IGamePlayerService.AvailableLoginTypeResult>();
		service.getAvailableLoginType(request("appid", GAME), heard);
		// Each host account shows as "type(nickname)", in "wx", "qq" order.
		assertEquals("[wx(nick-wx), qq(nick-qq)]", String.valueOf(heard.await().loginTypes));

		login("wx");
		// The callback is null here, so the logout's answer is not awaited before the next call.
		service.logout(request("appid", GAME), null);
		service.getAvailableLoginType(request("appid", GAME), heard);
		// After the "wx" login is logged out, "wx" is listed without its nickname, while "qq"
		// keeps its nickname.
		assertEquals("[wx, qq(nick-qq)]", String.valueOf(heard.await().loginTypes));

		// A context that reports a different package name and returns itself as the application
		// context, so a service built from it sees that package everywhere.
		final Context messenger = new ContextWrapper(activity)
		{
			public String getPackageName()
			{
				return "com.tencent.mm";
			}

			public Context getApplicationContext()
			{
				return this;
			}
		};
		// Built directly on that context with the same Host; with that package, only "wx" is
		// offered although both accounts exist.
		new GamePlayerDefaultService(messenger, host).getAvailableLoginType(request("appid", GAME), heard);
		assertEquals("[wx]", String.valueOf(heard.await().loginTypes));
	}

	@Test
	public void userInfoNeedsAnAuth() throws Exception
	{
		Heard<IGamePlayerService.UserInfoResult> heard = new Heard<IGamePlayerService.UserInfoResult>();
		service.getUserInfo(request("appid", "never-logged-in"), heard);
		// An appid with no saved login gets RET_FAILED.
		assertEquals(GameResultCode.RET_FAILED, heard.await().result);

		host.add("qq", 0, "qq-token");
		login("qq");
		service.getUserInfo(request("appid", GAME), heard);
		IGamePlayerService.UserInfoResult result = heard.await();
		// The nickname and avatar URL come from the host account added for "qq".
		assertEquals("nick-qq http://avatar/qq", result.userInfo.nickName + " " + result.userInfo.avatarUrl);
	}
}
