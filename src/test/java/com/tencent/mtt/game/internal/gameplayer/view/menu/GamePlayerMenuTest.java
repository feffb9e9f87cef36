/*
 * Starts a catalogue game in a fresh example host for each test and drives the player's hover menu
 * through touch events, clicks on item ids and key events, then checks its state, its views and
 * the lines the host receives. Menu internals are read directly, and the player's private
 * menuController by reflection. All waiting goes through until, which steps the main looper clock
 * in 20 ms slices while worker threads answer, so bubble and animation timers move with it. The
 * game server and ExampleHost.envMode are static and shared, so setUp and tearDown put them back
 * for each test.
 */
package com.tencent.mtt.game.internal.gameplayer.view.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.TextView;

import com.tencent.mtt.game.base.data.ToastOnMenuInfo;
import com.tencent.mtt.game.export.GameStartInfo;
import com.tencent.mtt.game.export.IGamePlayerMinButtonClickListener;
import com.tencent.mtt.game.export.IGamePlayerService;
import com.tencent.mtt.game.internal.gameplayer.view.GamePlayerViewImpl;
import com.tencent.mtt.game.internal.gameplayer.view.menu.GamePlayerMenuController.STATE;

import example.ExampleHost;
import gameserver.GameServer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The hover menu of a running game, through the player view in the example host. */
@RunWith(RobolectricTestRunner.class)
public class GamePlayerMenuTest
{
	GameServer server;

	@Before
	public void setUp() throws Exception
	{
		server = GameServer.shared();
		// envMode is static and minimizeButtonInEnvMode1 sets it to 1, so each test starts again
		// from 0.
		ExampleHost.envMode = 0;
	}

	@After
	public void tearDown()
	{
		// menuItemsReachTheHost marks the shared server down; without this the following tests
		// would inherit it.
		server.down = false;
	}

	@Test
	public void hoverButtonExpandsFoldsAndKeepsItsPlace() throws Exception
	{
		ExampleHost host = start("1001");
		GamePlayerMenuController menu = menu(host);
		// The button starts against the area's right edge: its x is that edge minus its own width.
		int right = menu.getAvailableArea().right - menu.hoverButton.getLayoutParams().width;
		assertEquals(right, (int) menu.hoverButton.getTranslationX());
		waitState(menu, STATE.HIDDEN);
		// Left alone, the button hides and drops to half opacity.
		assertEquals(0.5f, menu.hoverButton.getAlpha(), 0.01f);
		// hidden inside the area: a tap still shows it and opens the menu
		menu.hoverButton.setTranslationX(100);
		open(menu);
		assertEquals(View.VISIBLE, menu.mMenuView.getVisibility());
		assertEquals(0xB3000000, ((ColorDrawable) menu.getView().getBackground()).getColor());
		// Clicking the menu's root view, outside the items, folds it back.
		menu.getView().performClick();
		waitState(menu, STATE.SHOWN);
		assertEquals(View.GONE, menu.mMenuView.getVisibility());
		open(menu);
		menu.mMenuView.findViewById(512).performClick();
		waitState(menu, STATE.SHOWN);

		View button = menu.hoverButton;
		// A drag from (300,110) to (60,300) released at 1000 ms; the button then settles against
		// the left edge at x 0 with a y past 200.
		touch(button, MotionEvent.ACTION_DOWN, 300, 110, 0);
		touch(button, MotionEvent.ACTION_MOVE, 60, 300, 100);
		touch(button, MotionEvent.ACTION_UP, 60, 300, 1000);
		waitState(menu, STATE.SHOWN);
		assertEquals(0, menu.getX());
		int y = menu.getY();
		assertTrue(y > 200);

		int mark = host.received.size();
		open(menu);
		menu.mMenuView.findViewById(773).performClick();
		// Item 773 ends the game; the host gets a close line.
		waitHost(host, mark, "close");
		// Each new run, in its own new host, places the button where the drag left it, so the
		// position outlives the run and the host.
		assertEquals(y, menu(start("1001")).hoverButton.getTranslationY(), 0);
		assertEquals(0, menu(start("1001")).hoverButton.getTranslationX(), 0);
	}

	@Test
	public void menuItemsReachTheHost() throws Exception
	{
		ExampleHost host = start("1001");
		GamePlayerMenuController menu = menu(host);
		// Before any login the menu holds only these four items, in this order.
		assertEquals(Arrays.asList("usercenter", "community", "share", "exit"), names(menu.mMenuView.prepareMenuItems()));
		login(host, "wx");
		// The gift item appears only after a login, and it carries a red dot.
		waitFor(menu, "gift");
		assertEquals(View.VISIBLE, item(menu, 770).redDot.getVisibility());

		assertEquals("open http://games.example/?ch=003503&qbid=10001&nickname=%E5%B0%8F%E6%98%8E#/usercenter", clickItem(host, menu, 769, "open"));
		assertEquals("open " + server.baseUrl() + "files/menu/gift.html?gameId=1001&nickname=%E5%B0%8F%E6%98%8E", clickItem(host, menu, 770, "open"));
		assertEquals("open " + server.baseUrl() + "files/menu/forum.html?from=011&ch=20&gameId=1001#/topic/1001", clickItem(host, menu, 771, "open"));
		// Drops the 6-character "share " prefix and parses the rest as a non-empty JSON object.
		assertTrue(new JSONObject(clickItem(host, menu, 772, "share").substring(6)).length() > 0);

		// With the server down, the forum item's request fails and shows a toast instead of
		// sending a host line.
		server.down = true;
		open(menu);
		menu.mMenuView.findViewById(771).performClick();
		until(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return "网络异常".equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void moreGamesOnlyWithItsEntry() throws Exception
	{
		ExampleHost host = start("1002");
		GamePlayerMenuController menu = menu(host);
		assertTrue(names(menu.mMenuView.prepareMenuItems()).contains("moregame"));
		// Item 774 opens another game's page.
		assertEquals("open " + server.baseUrl() + "files/games/1001/index.html", clickItem(host, menu, 774, "open"));
	}

	@Test
	public void operationBubble() throws Exception
	{
		ExampleHost host = start("1001");
		final GamePlayerMenuController menu = menu(host);
		login(host, "wx");
		until(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return menu.bubbleShowing;
			}
		});
		assertEquals("新活动开始了", bubbleText(menu));
		// 3100 ms of looper time is enough for the bubble to hide by itself.
		advance(3100);
		assertFalse(menu.bubbleShowing);
		open(menu);
		// Opening the menu shows the same bubble again.
		assertEquals("新活动开始了", bubbleText(menu));
		int mark = host.received.size();
		menu.bubbleView.performClick();
		assertEquals("open " + server.baseUrl() + "files/menu/event.html?gameId=1001", waitHost(host, mark, "open"));

		// A login of another type changes the bubble's text.
		login(host, "qq");
		until(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return "充值有礼".equals(bubbleText(menu));
			}
		});
	}

	@Test
	public void pushMessages() throws Exception
	{
		ExampleHost host = start("1001");
		GamePlayerMenuController menu = menu(host);
		// Rejected: filter type 2 naming this game, type 1 naming only another game, and type 0
		// with qbid 10001.
		assertFalse(host.player.handlePushMsg(push(2, Arrays.asList("1001"), null, 5)));
		assertFalse(host.player.handlePushMsg(push(1, Arrays.asList("1002"), null, 5)));
		assertFalse(host.player.handlePushMsg(push(0, null, "10001", 5)));
		// Accepted: type 1 naming 1001; with menu item 3 it marks item 771 once the posted update
		// runs.
		assertTrue(host.player.handlePushMsg(push(1, Arrays.asList("1001"), null, 3)));
		advance(100);
		assertEquals(View.VISIBLE, item(menu, 771).redDot.getVisibility());

		// Type 0 without a qbid is accepted too; with menu item 5 it shows a bubble whose click
		// opens the message's param.
		assertTrue(host.player.handlePushMsg(push(0, null, null, 5)));
		advance(100);
		assertEquals("push title", bubbleText(menu));
		int mark = host.received.size();
		menu.bubbleView.performClick();
		assertEquals("open http://push.example/", waitHost(host, mark, "open"));
	}

	@Test
	public void backExpandsAndFolds() throws Exception
	{
		ExampleHost host = start("1001");
		GamePlayerMenuController menu = menu(host);
		// Back is consumed by the player while the menu is shown and expands it; a second back
		// folds it.
		assertTrue(host.player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		waitState(menu, STATE.EXPANDED);
		host.player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitState(menu, STATE.SHOWN);
	}

	@Test
	public void minimizeButtonInEnvMode1() throws Exception
	{
		ExampleHost host = start("1001");
		host.player.swichScreenMode(2);
		// In env mode 0 a minimized player adds no view with id 1000.
		assertEquals(null, host.findViewById(1000));

		ExampleHost.envMode = 1;
		host = start("1001");
		final GamePlayerMenuController menu = menu(host);
		host.player.swichScreenMode(2);
		final View button = host.findViewById(1000);
		assertEquals(View.GONE, menu.getView().getVisibility());
		// The minimize button takes the hidden menu's place, at the same y.
		assertEquals(menu.getY(), button.getTranslationY(), 0);
		touch(button, MotionEvent.ACTION_DOWN, 10, 10, 0);
		touch(button, MotionEvent.ACTION_UP, 10, 10, 50);
		// A tap removes the button and shows the menu again.
		until(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return button.getParent() == null && menu.getView().getVisibility() == View.VISIBLE;
			}
		});

		final int[] clicked = {-1};
		host.player.setMinButtonClickListener(new IGamePlayerMinButtonClickListener()
		{
			public void onMinButtonClick(int mode)
			{
				clicked[0] = mode;
			}
		});
		// With a listener set, a tap on the button reports the current mode, 2, to it.
		host.player.swichScreenMode(2);
		touch(host.findViewById(1000), MotionEvent.ACTION_DOWN, 10, 10, 0);
		touch(host.findViewById(1000), MotionEvent.ACTION_UP, 10, 10, 50);
		advance(300);
		assertEquals(2, clicked[0]);
	}

	@Test
	public void shortcutGoesToTheHost() throws Exception
	{
		ExampleHost host = start("1001");
		host.player.OnCreatShortcutOfMenuClick();
		// The last host line carries the game id, its name and a trailing flag.
		assertEquals("shortcut 1001 星空拼图 true", host.received.get(host.received.size() - 1));
	}

	static ExampleHost start(String gameId) throws Exception
	{
		// A new host activity on every call.
		final ExampleHost host = Robolectric.buildActivity(ExampleHost.class).setup().get();
		GameStartInfo info = new GameStartInfo();
		info.gameId = gameId;
		host.player.run(info);
		until(new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				// Ready once the menu exists, is attached and has reached SHOWN, the state every
				// test starts from.
				return menu(host) != null && menu(host).getView().getParent() != null && menu(host).state == STATE.SHOWN;
			}
		});
		return host;
	}

	static GamePlayerMenuController menu(ExampleHost host) throws Exception
	{
		// menuController is not reachable from this package, hence the reflective read.
		Field field = GamePlayerViewImpl.class.getDeclaredField("menuController");
		field.setAccessible(true);
		return (GamePlayerMenuController) field.get(host.player);
	}

	static void login(ExampleHost host, String type) throws Exception
	{
		final boolean[] done = {false};
		// The answer comes from another thread; until keeps the looper running meanwhile.
		host.player.getGamePlayerService().login(new JSONObject().put("appid", "1001").put("loginType", type), new ValueCallback<IGamePlayerService.LoginResult>()
		{
			public void onReceiveValue(IGamePlayerService.LoginResult result)
			{
				done[0] = true;
			}
		});
		until(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return done[0];
			}
		});
	}

	static ToastOnMenuInfo push(int filterType, List<String> games, String qbid, int menuItem)
	{
		ToastOnMenuInfo msg = new ToastOnMenuInfo();
		msg.filterType = filterType;
		msg.gameIdList = games;
		msg.qbid = qbid;
		msg.menuItem = menuItem;
		// Fixed title and param, which pushMessages checks in the bubble and in the host line.
		msg.title = "push title";
		msg.param = "http://push.example/";
		return msg;
	}

	static void open(GamePlayerMenuController menu) throws Exception
	{
		// A 50 ms tap at (300,100) without any move, unlike the drag in
		// hoverButtonExpandsFoldsAndKeepsItsPlace.
		touch(menu.hoverButton, MotionEvent.ACTION_DOWN, 300, 100, 0);
		touch(menu.hoverButton, MotionEvent.ACTION_UP, 300, 100, 50);
		waitState(menu, STATE.EXPANDED);
	}

	static String clickItem(ExampleHost host, final GamePlayerMenuController menu, int id, String answer) throws Exception
	{
		open(menu);
		// Mark taken after opening, so only lines the click adds are searched.
		int mark = host.received.size();
		menu.mMenuView.findViewById(id).performClick();
		String line = waitHost(host, mark, answer);
		// Waits for the menu to fold, to SHOWN or already HIDDEN, so the next open starts from a
		// folded menu.
		until(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return menu.state == STATE.SHOWN || menu.state == STATE.HIDDEN;
			}
		});
		return line;
	}

	static GamePlayerMenuBtnsView.MenuButtonView item(GamePlayerMenuController menu, int id)
	{
		return (GamePlayerMenuBtnsView.MenuButtonView) menu.mMenuView.findViewById(id);
	}

	static List<String> names(List<GamePlayerMenuBtnsView.MenuButtonView> items)
	{
		String[] names = new String[items.size()];
		for (int i = 0; i < names.length; i++)
		{
			names[i] = items.get(i).name;
		}
		return Arrays.asList(names);
	}

	static String bubbleText(GamePlayerMenuController menu)
	{
		// Null when there is no bubble; otherwise its first child holds the text.
		return menu.bubbleView == null ? null : ((TextView) menu.bubbleView.getChildAt(0)).getText().toString();
	}

	static void touch(View view, int action, float x, float y, long time)
	{
		// The down time is 0 and time is the event time, so the times of one gesture count from
		// its down event.
		MotionEvent event = MotionEvent.obtain(0, time, action, x, y, 0);
		view.dispatchTouchEvent(event);
		// Returns the event to the pool once it has been dispatched.
		event.recycle();
	}

	static void advance(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	/** Runs the main looper, moving its clock on, until the condition holds (worker threads answer meanwhile). */
	static void until(Callable<Boolean> condition) throws Exception
	{
		// At most 1000 rounds of 20 ms looper time, 20 s in all, each with 5 ms of real sleep for
		// other threads; the final assert fails the test on timeout.
		for (int i = 0; i < 1000 && !condition.call(); i++)
		{
			advance(20);
			Thread.sleep(5);
		}
		assertTrue(condition.call());
	}

	static void waitState(final GamePlayerMenuController menu, final STATE state) throws Exception
	{
		until(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return menu.state == state;
			}
		});
	}

	static void waitFor(final GamePlayerMenuController menu, final String name) throws Exception
	{
		until(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return names(menu.mMenuView.prepareMenuItems()).contains(name);
			}
		});
	}

	static String waitHost(final ExampleHost host, final int from, final String prefix) throws Exception
	{
		final String[] line = {null};
		until(new Callable<Boolean>()
		{
			public Boolean call()
			{
				// Scans from the mark and stops at the first line starting with prefix; a line
				// that does not match leaves line[0] null, so the scan goes on.
				for (int i = from; line[0] == null && i < host.received.size(); i++)
				{
					line[0] = host.received.get(i).startsWith(prefix) ? host.received.get(i) : null;
				}
				return line[0] != null;
			}
		});
		// The first matching line at or after from.
		return line[0];
	}
}
