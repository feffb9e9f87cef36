/*
 * Runs a floating in-game menu made of a draggable hover button, an expandable button panel and
 * one message bubble at a time, all placed in a full-screen FrameLayout that getView returns.
 * Requests and animation results become numbered messages on a main-thread handler. enterState
 * checks each transition against the current state and drops those not allowed from it. The child
 * views report finished animations and drags through onStateChanged, which posts completion codes
 * back to the handler. One pending slot can chain a second request after a given code, and a
 * pending bubble waits for the button to settle. prepareAsync loads the saved position and menu
 * items on a worker thread. onLogin fetches a gift entry and operation bubbles.
 */
package com.tencent.mtt.game.internal.gameplayer.view.menu;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import com.tencent.mtt.game.base.data.OptnMenuInfo;
import com.tencent.mtt.game.base.thread.GamePlayerAsyncWorkThread;
import com.tencent.mtt.game.base.utils.GameDeviceUtils;
import com.tencent.mtt.game.base.utils.GameLogUtils;
import com.tencent.mtt.game.base.utils.GameResUtils;
import com.tencent.mtt.game.base.utils.GameStatUtils;
import com.tencent.mtt.game.export.GameStartInfo;
import com.tencent.mtt.game.export.utils.info.GameMenuInfo;
import com.tencent.mtt.game.export.utils.info.GameUserInfo;
import com.tencent.mtt.game.internal.gameservice.account.GameAccountManager;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

/**
 * Listens to clicks and state reports from both the hover button and the panel, and to login
 * events from the account manager.
 */
public class GamePlayerMenuController implements View.OnClickListener, OnMenuStateChangedListener, GameAccountManager.OnLoginListener {


    public static final String TAG = GamePlayerMenuController.class.getSimpleName();

    /**
     * Behavior codes passed to GameStatUtils.doUserBehaviorStat when the matching action happens.
     */
    public static final String USER_BEHAVIOR_MENU_EXPAND = "ASCD01";
    public static final String USER_BEHAVIOR_MENU_CLICK_EXPAND = "ASCD02";
    public static final String USER_BEHAVIOR_MENU_BACK_CLOSE = "ASCD03";
    public static final String USER_BEHAVIOR_HOVER_MOVE = "ASCD04";
    public static final String USER_BEHAVIOR_MENU_ITEM_EXIT = "ASCD05";
    public static final String USER_BEHAVIOR_MENU_ITEM_SHORTCUT = "ASCD06";
    /**
     * 分享菜单的点击
     */
    public static final String USER_BEHAVIOR_MENU_ITEM_SHARE = "ASCD07";
    public static final String USER_BEHAVIOR_MENU_ITEM_PROTAL = "ASCD08";
    /**
     * 朋友圈
     */
    public static final String USER_BEHAVIOR_MENU_SHARE_TIMELINE = "ASCD10";
    /**
     * 微信好友
     */
    public static final String USER_BEHAVIOR_MENU_SHARE_WECHAT = "ASCD12";
    /**
     * qq好友
     */
    public static final String USER_BEHAVIOR_MENU_SHARE_QQ = "ASCD11";
    /**
     * qq空间
     */
    public static final String USER_BEHAVIOR_MENU_SHARE_QZONE = "ASCD13";
    /**
     * 菜单社区按钮点击
     */
    public static final String USER_BEHAVIOR_MENU_ITEM_COMMUNITY = "ASCD14";
    /**
     * 菜单用户中心按钮点击
     */
    public static final String USER_BEHAVIOR_MENU_ITEM_USERCENTER  = "ASCD15";
    /**
     * 菜单礼包按钮点击
     */
    public static final String USER_BEHAVIOR_MENU_ITEM_GIFT = "ASCD16";
    /**
     * 运营气泡
     */
    public static final String USER_BEHAVIOR_MENU_ITEM_BUBLE_OPER = "ASCD17";
    /**
     * 推送消息气泡
     */
    public static final String USER_BEHAVIOR_MENU_ITEM_BUBLE_PUSH = "ASCD18";
    /**
     * Bound to the main looper, so all message handling, view changes and state transitions run
     * one at a time on the UI thread.
     */
    Handler handler;

    private FrameLayout container;
    public GamePlayerMenuBtnsView mMenuView;
    GamePlayerMenuHoverButton hoverButton;
    private Activity activity;

    IGamePlayerMenuClickListener clickListener;
    GamePlayerMenuDataManager dataManager;

    /**
     * Volatile because prepareAsync writes them on a worker thread while onMove, showBubble and
     * the detach hook use them on the UI thread.
     */
    volatile int menuX;
    volatile int menuY;
    private GameStartInfo startInfo;

    /**
     * One-shot chain slot, where -1 means empty: when the message whose code is
     * pendingMsgCondition has been handled, pendingMsg is sent; a later schedule overwrites an
     * earlier one.
     */
    private int pendingMsgCondition = -1;
    private int pendingMsg = -1;
    /**
     * Changed only through enterState; starts at NONE, from which the only accepted move is to
     * SHOWN, as happens when the container is attached.
     */
    STATE state = STATE.NONE;
    private Rect availableArea = new Rect();
    public volatile boolean mIsShowGiftButton;
    public volatile String mGiftButtonClickUrl = "";
    public volatile boolean mIsShowMoreGameButton;
    public volatile  String mMoreGameButtonClickUrl = "";

    /**
     * Shared with the child views, which report their own transitions in these terms; the panel
     * reports NONE when its fold finishes.
     */
    public enum STATE {
        EXPANDING,
        EXPANDED,
        FOLDING,
        HIDING,
        HIDDEN,
        SHOWING,
        SHOWN,
        MOVING,
        NONE
    }

    /**
     * The single visible bubble; replaced in showBubble and set to null when it is dismissed.
     */
    GamePlayerMenuBubbleView bubbleView;
    /**
     * 气泡是否正在显示
     */
    boolean bubbleShowing;

    /**
     * Bubble that arrived while the button was animating, moving or hidden; code 10 delivers it
     * once the button reaches SHOWN.
     */
    GamePlayerMenuDataManager.Bubble pendingBubble;

    /**
     * Turns on the more-games entry only if lstOptMenu holds an entry of type 3, taking the URL
     * from the first such entry; a null list leaves it off.
     */
    public GamePlayerMenuController(Activity activity, GameStartInfo startInfo, List<OptnMenuInfo> lstOptMenu, IGamePlayerMenuClickListener clickListener) {
        this.activity = activity;
        this.clickListener = clickListener;
        this.startInfo = startInfo;
        this.mIsShowMoreGameButton = false;
        if(lstOptMenu!= null){
            for (OptnMenuInfo menu:lstOptMenu){
               // 3: "more games" menu entry
               if (menu.eMenuType == 3){
                   mIsShowMoreGameButton = true;
                   mMoreGameButtonClickUrl = menu.sParam;
                   break;
               }
            }
        }
        // Passed this controller, so it is created before the handler and the views that use it.
        dataManager = new GamePlayerMenuDataManager(this);
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Codes: 1 show, 2 hide, 3 expand, 4 fold, 10 button shown, 11 button hidden, 12
                // panel expanded, 21 show the Bubble in obj (arg1 1 means no auto-dismiss), 22
                // dismiss the bubble.
                switch (msg.what) {
                    case 1:
                        if (enterState(STATE.SHOWING)) {
                            hoverButton.show();
                        }
                        break;
                    case 2:
                        // A hide request is ignored while a bubble is up; the bubble's onDismiss
                        // sends code 2 again one second later.
                        if (!bubbleShowing && enterState(STATE.HIDING)) {
                            hoverButton.hide();
                        }
                        break;
                    case 3:
                        if (enterState(STATE.EXPANDING)) {
                            // Drops any queued auto-hide so it cannot run once the menu has
                            // opened.
                            removeMessages(2);
                            setMaskVisible(true);
                            mMenuView.setVisibility(View.VISIBLE);
                            mMenuView.expand();
                            // Posted to run on a later main-thread turn, after the panel has been
                            // made visible and its expansion started.
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    hoverButton.setVisibility(View.GONE);
                                }
                            });
                            // On opening, a stored push bubble takes priority over an operation
                            // bubble; arg1 1 keeps it up until the fold sends code 22.
                            if (!bubbleShowing) {
                                GamePlayerMenuDataManager.Bubble bubble = dataManager.getPushBubble();
                                if (bubble == null) {
                                    bubble = dataManager.getOperationBubble();
                                }

                                if (bubble != null) {
                                    obtainMessage(21, 1, 0, bubble).sendToTarget();
                                }
                            }
                            GameStatUtils.doUserBehaviorStat(USER_BEHAVIOR_MENU_EXPAND);
                        }
                        break;
                    case 4:
                        if (enterState(STATE.FOLDING)) {
                            mMenuView.fold();
                            // Folding also dismisses any bubble at once.
                            sendEmptyMessage(22);
                        }
                        break;
                    case 10: // shown
                        if (enterState(STATE.SHOWN)) {
                            // Resynchronizes menuX/menuY from the button's translation on every
                            // return to SHOWN, with x clamped by onMove.
                            onMove((int) ViewCompat.getTranslationX(hoverButton), (int) ViewCompat.getTranslationY(hoverButton));
                            hoverButton.setVisibility(View.VISIBLE);
                            setMaskVisible(false);
                            // With nothing waiting, the button auto-hides after 1000 ms; otherwise
                            // the waiting bubble is shown (arg1 0, so it closes after 3000 ms) and
                            // the slot is cleared.
                            if (pendingBubble == null) {
                                sendEmptyMessageDelayed(2, 1000);
                            } else {
                                obtainMessage(21, pendingBubble).sendToTarget();
                                pendingBubble = null;
                            }
                        }
                        break;
                    case 11: // HIDE FINISH
                        if (enterState(STATE.HIDDEN)) {
                            // A bubble is waiting, so the button is shown again; code 10 then
                            // delivers the bubble.
                            if (pendingBubble != null) {
                                sendEmptyMessage(1);
                            }
                        }
                        break;
                    case 12:
                        enterState(STATE.EXPANDED);
                        if (clickListener != null) {
                            clickListener.OnMenuShow();
                        }
                        break;
                    case 21:
                        // Ignored unless obj is a Bubble; pending hide and dismiss timers are
                        // cancelled and the button is frozen until the bubble closes.
                        if (msg.obj instanceof GamePlayerMenuDataManager.Bubble) {
                            GamePlayerMenuDataManager.Bubble bubble = (GamePlayerMenuDataManager.Bubble) msg.obj;
                            removeMessages(2);
                            removeMessages(22);
                            hoverButton.freeze(true);
                            showBubble(bubble);
                            // Only bubbles sent without arg1 1 close themselves after 3000 ms.
                            if (msg.arg1 != 1) {
                                sendEmptyMessageDelayed(22, 3000);
                            }
                        }
                        break;
                    case 22:
                        if (bubbleView != null) {
                            bubbleView.dismiss();
                        }
                        break;

                }
                // Runs after every message, whether or not its transition was accepted.
                checkPendingMsg(msg.what);
                super.handleMessage(msg);
            }
        };
        // Takes the visible display frame and moves its origin to 0,0, keeping right and bottom.
        // For example, a frame of (0, 48, 1080, 1920) becomes (0, 0, 1080, 1920), which later
        // clamping and bubble placement treat as the container's bounds.
        this.activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(availableArea);
        availableArea.left = 0;
        availableArea.top = 0;
        initViews();
    }

    private void initViews() {
        container = new FrameLayout(activity) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                // Attachment is what moves the state from NONE to SHOWN and starts the first
                // auto-hide timer.
                handler.sendEmptyMessage(10);
            }

            @Override
            protected void onDetachedFromWindow() {
                // Stores the last position when the menu leaves the window.
                dataManager.savePosition(menuX, menuY);
                super.onDetachedFromWindow();
            }
        };
        container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The ids 256 and 512 are the ones onClick switches on; sub-buttons get ids of typeId +
        // 0x300 in prepareAsync.
        hoverButton = new GamePlayerMenuHoverButton(activity, this);
        hoverButton.setId(256);
        hoverButton.setBackgroundDrawable(GameResUtils.getDrawable("game_player_hover"));
        // The 44 here matches the dip2px(44) that showBubble uses to place bubbles beside the
        // button.
        hoverButton.setButtonSize(44);
        hoverButton.setOverflowSpace(21);
        hoverButton.setKeepTopSpace(50);
        hoverButton.setAlphas(0.8f, 1.0f, 0.5f);
        hoverButton.setOnClickListener(this);
        hoverButton.setOnStateChangedListener(this);
        mMenuView = new GamePlayerMenuBtnsView(activity, this);
        mMenuView.setMainButtonId(512);
        mMenuView.setOnClickListener(this);
        mMenuView.setOnStateChangedListener(this);
        // Stays hidden until code 3 opens the panel.
        mMenuView.setVisibility(View.GONE);
        container.addView(hoverButton);
        container.addView(mMenuView);
    }

    /**
     * Allowed moves: FOLDING from EXPANDED, EXPANDING from SHOWN, EXPANDED from EXPANDING, HIDING
     * from SHOWN, HIDDEN from HIDING, SHOWING from HIDDEN, and MOVING from HIDDEN, SHOWN, SHOWING
     * or HIDING. NONE is never accepted. A rejected move leaves state unchanged and returns false.
     */
    boolean enterState(STATE newState) {
        boolean accepted = false;
        switch (newState) {
            case FOLDING:
                if(state == STATE.EXPANDED){
                    accepted = true;
                }
                break;
            case EXPANDING:
                if(state==STATE.SHOWN){
                    accepted = true;
                }
                break;
            case EXPANDED:
                if(state == STATE.EXPANDING){
                    accepted = true;
                }
                break;
            case HIDING:
                if(state == STATE.SHOWN)
                    accepted = true;
                break;
            case HIDDEN:
                if(state == STATE.HIDING){
                    accepted = true;
                }
                break;
            case SHOWING:
                if(state == STATE.HIDDEN){
                    accepted = true;
                }
                break;
            case SHOWN:
                // SHOWN can follow the initial attach (NONE), a finished show or fold, or the end
                // of a drag, but never HIDDEN directly.
                if(state == STATE.NONE || state == STATE.SHOWING || state == STATE.FOLDING || state ==STATE.MOVING){
                    accepted = true;
                }
                break;
            case MOVING:
                if(state == STATE.HIDDEN || state == STATE.SHOWN ||state == STATE.SHOWING ||state == STATE.HIDING){
                    accepted = true;
                }
                break;
            default:
                break;
        }
        GameLogUtils.d(TAG, "enterStatus: " + state + "-" + newState+" - "+accepted);
        if(accepted){
            state = newState;
        }
        return accepted;
    }

    /**
     * Example: schedulePendingShow sets condition 10 and message 3. Code 1 moves HIDDEN to
     * SHOWING, the button reports SHOWN, code 10 is handled, and this sends 3 so the menu expands.
     * Because -1 never matches a code, an empty slot does nothing.
     */
    void checkPendingMsg(int curMsg) {
        GameLogUtils.d(TAG, "checkPendingMsg: " + String.format("curMsg:%s pendingMsg:%s pendingMsgCond:%s",curMsg, pendingMsg,pendingMsgCondition));
        if (curMsg == pendingMsgCondition) {
            handler.sendEmptyMessage(pendingMsg);
            pendingMsg = -1;
            pendingMsgCondition = -1;
        }
    }

    /**
     * The visible mask dims the game with translucent black, and tapping it folds the menu through
     * code 4; hiding it removes the dim and stops the container taking clicks.
     */
    private void setMaskVisible(boolean isVisible) {
        if (isVisible) {
            container.setBackgroundColor(Color.parseColor("#B3000000"));
            container.setClickable(true);
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.sendEmptyMessage(4);
                }
            });
        } else {
            container.setBackgroundColor(0);
            container.setClickable(false);
        }
    }

    // Shows the hover button and expands the menu once it is shown
    private void schedulePendingShow(){
        pendingMsgCondition = 10;
        pendingMsg = 3;
        // Removes any queued show so only one show message is pending.
        handler.removeMessages(1);
        handler.sendEmptyMessage(1);
    }

    /**
     * Any bubble already up is removed outright and replaced. The new bubble is anchored at the
     * vertical center of the button, and placed to its right and mirrored when the button's center
     * lies in the left half. Example: width 1080 (centerX 540) and a 44dp button of 132px at
     * density 3: with menuX 100, the center 166 is under 540, so x is 232 and the bubble is
     * mirrored; with menuX 900, x stays 900. y is menuY + 66.
     */
    void showBubble(final GamePlayerMenuDataManager.Bubble bubble) {
        if (bubble != null) {

            if (bubbleShowing) {
                handler.removeMessages(22);
                container.removeView(bubbleView);
                bubbleView = null;
                bubbleShowing = false;
                hoverButton.freeze(false);
            }

            bubbleShowing = true;
            bubbleView = new GamePlayerMenuBubbleView(activity, bubble.msg);
            int x = (menuX + GameDeviceUtils.dip2px(44) / 2) < availableArea.centerX() ? (menuX + GameDeviceUtils.dip2px(44)) : menuX;
            int y = menuY + GameDeviceUtils.dip2px(44) / 2;
            bubbleView.setMirror((menuX + GameDeviceUtils.dip2px(44) / 2) < availableArea.centerX());

            bubbleView.setOnPopupListener(new GamePlayerMenuBubbleView.OnPopupListener() {
                @Override
                public void onDismiss() {
                    bubbleView = null;
                    bubbleShowing = false;
                    hoverButton.freeze(false);
                    if (pendingBubble == null) {
                        handler.sendEmptyMessageDelayed(2, 1000);
                    } else {
                        handler.obtainMessage(21, pendingBubble).sendToTarget();
                    }
                }
            });
            bubbleView.setId(1025);
            // Each bubble carries its own click action, built in requestNewPushMsg or
            // requestNewOperationMsg.
            bubbleView.setOnClickListener(bubble.onClickListener);
            bubbleView.show(container, x, y);
        }
    }

    /**
     * Routes taps by view id: 256 is the hover button, 512 the panel's main button, and 769 to 774
     * are sub-buttons (0x300 + item type).
     */
    @Override
    public void onClick(View v) {
        GameLogUtils.d(TAG, "onClick ID: " + v.getId());
        int buttonId = v.getId();
        // With exactly one menu item, tapping the hover button acts as that item directly; the
        // code 4 that follows is dropped by enterState unless the menu is expanded.
        if(buttonId == 256){
            List<GamePlayerMenuBtnsView.MenuButtonView> views = mMenuView.prepareMenuItems();
            if(views.size() == 1){
                buttonId = views.get(0).getId();
            }
        }

        switch (buttonId) {
            case 256: // hover button
                GameLogUtils.d(TAG, "HoverButton onClick");
                // From SHOWN the menu expands directly; from HIDDEN the button is shown first and
                // expansion is chained. In other states the tap does nothing except the stat.
                if (state == STATE.SHOWN) {
                    handler.sendEmptyMessage(3);
                } else if (state == STATE.HIDDEN) {
                    schedulePendingShow();
                }
                GameStatUtils.doUserBehaviorStat(USER_BEHAVIOR_MENU_CLICK_EXPAND);
                break;
            case 512: // main menu button
                GameLogUtils.d(TAG, "MainButton onClick");
                handler.sendEmptyMessage(4);
                break;
            case 773: // exit
                GameLogUtils.d(TAG, "SubButton onClick exit");
                GameStatUtils.doUserBehaviorStat(USER_BEHAVIOR_MENU_ITEM_EXIT);
                if (clickListener != null) {
                    clickListener.OnExitOfMenuClick();
                }
                handler.sendEmptyMessage(4);
                break;
            case 774: // more games
                GameLogUtils.d(TAG, "SubButton onClick exit");
                if (clickListener != null) {
                    clickListener.OnMoreGameOfMenuClick(mMoreGameButtonClickUrl);
                }
                handler.sendEmptyMessage(4);
                break;
            case 772: // share
                GameLogUtils.d(TAG, "SubButton onClick share");
                if (clickListener != null) {
                    clickListener.OnShareOfMenuClick();
                }
                GameStatUtils.doUserBehaviorStat(USER_BEHAVIOR_MENU_ITEM_SHARE);
                handler.sendEmptyMessage(4);
                break;
            case 771: // community
                GameLogUtils.d(TAG, "SubButton onClick community");
                if (clickListener != null) {
                    clickListener.OnCommunityOfMenuClick();
                }
                GameStatUtils.doUserBehaviorStat(USER_BEHAVIOR_MENU_ITEM_COMMUNITY);
                handler.sendEmptyMessage(4);
                break;
            case 769: // user center
                GameLogUtils.d(TAG, "SubButton onClick usercenter");
                if (clickListener != null) {
                    // Sends the user id and nickname stored for this game, or empty strings when
                    // there is no login.
                    GameUserInfo login =  GameAccountManager.getInstance().getGameAuthInfo(startInfo.gameId);
                    String qbId = "";
                    String nickName = "";
                    if (login != null) {
                        qbId = login.qbId;
                        nickName = login.nickName;
                    }
                    clickListener.OnOpenUsercenterOfMenuClick(qbId,nickName);
                }
                GameStatUtils.doUserBehaviorStat(USER_BEHAVIOR_MENU_ITEM_USERCENTER);
                handler.sendEmptyMessage(4);
                break;
            case 770: // gift
                GameLogUtils.d(TAG, "SubButton onClick gift");
                if (clickListener != null) {
                    clickListener.OnOpenUrlOfMenuClick(mGiftButtonClickUrl);
                }
                GameStatUtils.doUserBehaviorStat(USER_BEHAVIOR_MENU_ITEM_GIFT);
                handler.sendEmptyMessage(4);
                break;
            default:
                break;
        }
    }

    /**
     * Clamps x to the range 0 to area right minus button width, while y is stored as given.
     * Example: right 1080 and width 132 turn x 1000 into 948 and x -20 into 0. Without layout
     * params x is not clamped.
     */
    public void onMove(int x, int y) {
        GameLogUtils.d(TAG, "onMove: " + x + "," + y);
        if (hoverButton != null && hoverButton.getLayoutParams() != null) {
            if (x > getAvailableArea().right - hoverButton.getLayoutParams().width) {
                x = getAvailableArea().right - hoverButton.getLayoutParams().width;
            } else if (x < 0) {
                x = 0;
            }
        }
        menuX = x;
        menuY = y;
    }

    public int getX() {
        return menuX;
    }

    public int getY() {
        return menuY;
    }

    /**
     * Returns the controller's own Rect, so changes by a caller affect later clamping and bubble
     * placement.
     */
    public Rect getAvailableArea() {
        return availableArea;
    }

    public View getView() {
        return container;
    }

    public interface MenuAsyncTaskListener {
        void onTaskFinished();
    }

    /**
     * Runs on the shared worker thread: it loads the saved position, initializes the button and
     * adds one sub-button per menu entry, then calls listener on the main thread.
     */
    public void prepareAsync(final MenuAsyncTaskListener listener) {
        GamePlayerAsyncWorkThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                Point point = dataManager.readPosition();
                menuX = point.x;
                menuY = point.y;
                hoverButton.init();

                GameMenuInfo info = dataManager.getFixedGameMenuInfo(startInfo);
                for (byte i = 0; i < info.titleMap.size(); i++) {
                    int typeId = info.typeMap.get(i);
                    Bitmap bitmap = info.bitmapMap.get(i);
                    String title = info.titleMap.get(i);
                    String name = info.nameMap.get(i);
                    // The id is typeId + 0x300, so for example type 2 becomes 770, the gift case
                    // in onClick.
                    mMenuView.addSubButton(i, typeId + 0x300, bitmap,title, name);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        GameLogUtils.d(TAG, "AsyncTask onTaskFinished");
                        if (listener != null) {
                            listener.onTaskFinished();
                        }
                    }
                });

            }
        });

    }
    /**
     * When immediately is set and the menu is expanded, this folds it and records the back-close
     * stat; state is still EXPANDED afterward, so neither branch below fires.
     */
    public void requestExpandMenu(boolean immediately){
        if(immediately && state == STATE.EXPANDED){
            handler.removeMessages(4);
            handler.sendEmptyMessage(4);
            GameStatUtils.doUserBehaviorStat(USER_BEHAVIOR_MENU_BACK_CLOSE);
        }
        // A hidden button is shown before expanding; a resting button expands at once, and any
        // queued expand is replaced.
        if (state == STATE.HIDDEN) {
            schedulePendingShow();
        }else if(state == STATE.SHOWN){
            handler.removeMessages(3);
            handler.sendEmptyMessage(3);
        }
    }

    /**
     * Builds a push bubble (type 1). When menu names an item, that item and the button get red
     * dots, and no push bubble is stored for later expands. Otherwise the bubble is stored so that
     * opening the menu shows it again.
     */
    public void requestNewPushMsg(final int action, final String msg, final String menu, final String url) {
        GamePlayerMenuDataManager.Bubble bubble = new GamePlayerMenuDataManager.Bubble();
        bubble.type = 1;
        bubble.msg = msg;
        bubble.menuItem = menu;
        bubble.onClickListener = new View.OnClickListener() {
            @Override
           public void onClick(View v) {
                // Only action 0 opens the URL; every action clears the red dots, the stored push
                // bubble and the visible bubble, and folds an expanded menu.
                if(action == 0){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            clickListener.OnOpenUrlOfMenuClick(url);
                        }
                    });
                }

                GameStatUtils.doUserBehaviorStat(USER_BEHAVIOR_MENU_ITEM_BUBLE_PUSH);

                mMenuView.showRedDot(menu,false);
                hoverButton.showRedDot(false);

                dataManager.setPushBubble(null);

                handler.removeMessages(22);
                handler.sendEmptyMessage(22);

                if (state == STATE.EXPANDED){
                    handler.sendEmptyMessage(4);
                }
            }
        };

        //push消息指定了menu时给对应的item添加小红点，不保存为push气泡
        if (!TextUtils.isEmpty(bubble.menuItem)) {
            // Here red dots replace the stored bubble, but the bubble is still shown once below.
            mMenuView.showRedDot(menu,true);
            hoverButton.showRedDot(true);
            dataManager.setPushBubble(null);
        } else {
            dataManager.setPushBubble(bubble);
            hoverButton.showRedDot(true);
        }

        // During an animation or drag the bubble waits for code 10; when the button is hidden it
        // waits and a show is started; otherwise it is shown at once with the 3-second
        // auto-dismiss.
        if (state == STATE.HIDING || state == STATE.SHOWING || state ==STATE.MOVING) {
            pendingBubble = bubble;
        } else {
            if (state == STATE.HIDDEN) {
                pendingBubble = bubble;
                handler.sendEmptyMessage(1);
            } else {
                handler.removeMessages(2);
                handler.obtainMessage(21, bubble).sendToTarget();
            }
        }
    }

    /**
     * Builds an operation bubble (type 2) carrying endtime. It replaces the stored operation
     * bubble, which an expand shows only when no push bubble is stored, and is delivered by the
     * same state rules as push bubbles.
     */
    public void requestNewOperationMsg(final int action, String msg, final long endtime, final String url) {
        GamePlayerMenuDataManager.Bubble bubble = new GamePlayerMenuDataManager.Bubble();
        bubble.type = 2;
        bubble.msg = msg;
        bubble.expireTime = endtime;

        bubble.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Action 0 opens the URL and action 1 asks for recharge; either way the red dot
                // and the bubble are cleared and an expanded menu folds.
                if(action == 0){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            clickListener.OnOpenUrlOfMenuClick(url);
                        }
                    });
                }
                else if (action == 1) {
                    if(clickListener != null){
                        clickListener.OnRechargeOfMenuClick();
                    }
                }

                GameStatUtils.doUserBehaviorStat(USER_BEHAVIOR_MENU_ITEM_BUBLE_OPER);

                hoverButton.showRedDot(false);

                handler.removeMessages(22);
                handler.sendEmptyMessage(22);

                if (state == STATE.EXPANDED) {
                    handler.sendEmptyMessage(4);
                }
            }
        };

        dataManager.setOperationBubble(bubble);
        hoverButton.showRedDot(true);
        if (state == STATE.HIDING || state == STATE.SHOWING || state ==STATE.MOVING) {
            pendingBubble = bubble;
        } else {
            if (state == STATE.HIDDEN) {
                pendingBubble = bubble;
                handler.sendEmptyMessage(1);
            } else {
                handler.removeMessages(2);
                handler.obtainMessage(21, bubble).sendToTarget();
            }
        }
    }

    public void setVisibility(int visibility) {
        container.setVisibility(visibility);
    }
    /**
     * Persists the current position on demand, as the container's detach hook does.
     */
    public void savePosition() {
        dataManager.savePosition(menuX, menuY);
    }

    /**
     * Turns child reports into handler codes. A panel fold ending (FOLDING to NONE) returns to
     * SHOWN and tells the listener the menu closed. A drag starting from a resting or animating
     * button cancels the auto-hide and enters MOVING synchronously. A drag ending sends code 10,
     * which restarts the auto-hide.
     */
    @Override
    public void onStateChanged(STATE oldState, STATE newState) {
        GameLogUtils.d(TAG, "Child onStateChanged "+oldState+" - "+newState);
        if(oldState == STATE.HIDING && newState == STATE.HIDDEN){
            handler.sendEmptyMessage(11);
        }else if(oldState == STATE.SHOWING && newState == STATE.SHOWN){
            handler.sendEmptyMessage(10);
        }else if(oldState == STATE.EXPANDING && newState ==STATE.EXPANDED){
            handler.sendEmptyMessage(12);
        }else if(oldState ==STATE.FOLDING && newState ==STATE.NONE){
            handler.sendEmptyMessage(10);
            if (clickListener != null) {
                clickListener.OnMenuClose();
            }
        }else if((oldState ==STATE.HIDDEN || oldState ==STATE.SHOWN)|| oldState == STATE.SHOWING || oldState ==STATE.HIDING){
            if(newState == STATE.MOVING){
                handler.removeMessages(2);
                enterState(STATE.MOVING);
            }
        }else if(oldState ==STATE.MOVING && newState == STATE.SHOWN) {
            handler.sendEmptyMessage(10);
            GameStatUtils.doUserBehaviorStat(USER_BEHAVIOR_HOVER_MOVE);
        }
    }
    /**
     * Clears the gift entry, the stored operation bubble and the button's red dot, then, for a
     * non-empty qbId, fetches this game's operation menu for the user.
     */
    @Override
    public void onLogin(String qbId, String qbOpenId, final String userName) {
        GameLogUtils.d(TAG, "onLogin " + String.format("qbId:%s\tqbOpenId:%s", qbId, qbOpenId));
        mIsShowGiftButton = false;
        mGiftButtonClickUrl = "";
        dataManager.setOperationBubble(null);
        hoverButton.showRedDot(false);
        if (!TextUtils.isEmpty(qbId) && dataManager!=null) {
            dataManager.getMenuOperationInfo(startInfo.gameId, qbId, new ValueCallback() {
                @Override
                public void onReceiveValue(Object o) {
                    onMenuLoaded((List<OptnMenuInfo>) o);
                }

                public void onMenuLoaded(List<OptnMenuInfo> arrInfo) {
                    if (arrInfo != null && arrInfo.size() > 0) {
                        for (OptnMenuInfo menuInfo : arrInfo) {
                            if (menuInfo != null) {

                                // 1: gift menu entry
                                if (menuInfo.eMenuType == 1) {
                                    // A "nickname={nickname}" placeholder is filled with the
                                    // URL-encoded user name, for example "Tom" gives
                                    // "nickname=Tom"; an empty name removes it, and a null name
                                    // leaves it unchanged.
                                    String url = menuInfo.sParam;
                                    if(url.contains("nickname={nickname}")){
                                        if(!TextUtils.isEmpty(userName)) {
                                            url = url.replace("{nickname}", URLEncoder.encode(userName));
                                        }else if ("".equals(userName)){
                                            url = url.replace("{nickname}","");
                                        }
                                    }
                                    mGiftButtonClickUrl = url;
                                    mIsShowGiftButton = true;
                                    // Marks the panel item named "gift" and the hover button with
                                    // red dots.
                                    mMenuView.showRedDot("gift", true);
                                    hoverButton.showRedDot(true);

                                } else if (menuInfo.eMenuType == 2) {
                                    // 2: operation message, -1 means it never expires

                                    if (menuInfo.lExpireTime >= System.currentTimeMillis() / 1000 || menuInfo.lExpireTime == -1) {
                                        // lExpireTime is compared with the current time in whole
                                        // seconds. Each entry that passes replaces the stored
                                        // operation bubble and shows or queues its own bubble, so
                                        // after the loop the last one stays stored.
                                        requestNewOperationMsg(menuInfo.eActionType, menuInfo.sShowText, menuInfo.lExpireTime, menuInfo.sParam);
                                    }
                                }

                            }
                        }
                    }
                }
            });
        }
    }
}
