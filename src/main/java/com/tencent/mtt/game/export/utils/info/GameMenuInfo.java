/*
 * Holds four parallel maps and no logic; one entry's data is the values stored under the same Byte
 * key in each map, so callers must keep the keys aligned themselves.
 */
package com.tencent.mtt.game.export.utils.info;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * The fixed menu entries, each map keyed by the entry's index 0..n-1: title, sub-button type id,
 * icon and name.
 */
public class GameMenuInfo
{
	public Map<Byte, String> titleMap = new HashMap<Byte, String>();
	public Map<Byte, Integer> typeMap = new HashMap<Byte, Integer>();
	public Map<Byte, Bitmap> bitmapMap = new HashMap<Byte, Bitmap>();
	public Map<Byte, String> nameMap = new HashMap<Byte, String>();
}
