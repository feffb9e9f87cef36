/*
 * Holds an H5 game's resource check: app id, resource name and local version.
 */
package com.tencent.mtt.game.base.data;

public class H5GameResRequest
{
	public String appId;
	public int localResVer;
	public String resName;
}
