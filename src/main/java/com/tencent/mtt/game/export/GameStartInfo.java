/*
 * Plain public fields with no checks. GameUtils.isSandbox counts only sandboxEnv == 1 as sandbox;
 * any other value is not.
 */
package com.tencent.mtt.game.export;

/**
 * What the host asks the player to start: the game, the channel it came from, the host's own data,
 * and sandboxEnv (1 = the game talks to the sandbox servers).
 */
public class GameStartInfo
{
	public String gameId;
	public String ch;
	public String customData;
	public int sandboxEnv;
}
