/*
 * Holds a resource check's answer: the new version, its zip's URL and MD5, and validFlag.
 */
package com.tencent.mtt.game.base.data;

public class H5GameResResponse
{
	public int newResVer;
	public String newResZipUrl;
	public String newResZipMd5;
	/** Not 0: the local resources are dropped before the new version is applied. */
	public int validFlag;
}
