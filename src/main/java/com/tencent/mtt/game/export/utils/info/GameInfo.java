/*
 * Plain data holder with public fields that callers set and read directly; it has no logic, so
 * nothing here keeps gameRunJsonStr and gameRunJson in step or checks any field.
 */
package com.tencent.mtt.game.export.utils.info;

import android.graphics.Bitmap;

import org.json.JSONObject;

/**
 * The running game as the player knows it: its run config (gameRunJson and its text), names, urls,
 * icon, orientation and how long it ran.
 */
public class GameInfo
{
	public String gameEngineName;
	public String gameId;
	public String gameSchemeUrl;
	public int screenOrientation;
	public String gameName;
	public String gameIconUrl;
	public String gameUrl;
	public String runUrl;
	public String gameRunJsonStr;
	public JSONObject gameRunJson;
	public Bitmap gameIconBitmap;
	public long gameRunningTime;
	public String gameCommunityUrl;
}
