/*
 * Declares the callbacks the floating menu makes to the game view, one for each item or bubble
 * action, plus show and close notices.
 */
package com.tencent.mtt.game.internal.gameplayer.view.menu;

/**
 * What the menu asks of the player view: one call per menu item or bubble action, and the
 * menu's opening and closing.
 */
public interface IGamePlayerMenuClickListener
{
	void OnRechargeOfMenuClick();

	void OnShareOfMenuClick();

	void OnOpenUrlOfMenuClick(String url);

	void OnCommunityOfMenuClick();

	void OnExitOfMenuClick();

	void OnCreatShortcutOfMenuClick();

	void OnOpenUsercenterOfMenuClick(String qbId, String nickName);

	void OnMoreGameOfMenuClick(String url);

	/**
	 * OnMenuShow and OnMenuClose report the menu opening and closing, not any item being chosen.
	 */
	void OnMenuShow();

	void OnMenuClose();
}
