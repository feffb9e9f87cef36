/*
 * Plain fields of a host token: type, token text and app id.
 */
package com.tencent.mtt.game.base.data;

/** The host account's token sent with login and refresh requests. */
public class HostAccountToken
{
	public int type;
	public String token;
	public String appId;
}
