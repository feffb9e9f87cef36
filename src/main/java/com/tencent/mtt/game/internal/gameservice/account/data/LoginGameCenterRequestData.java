/*
 * Carries the fields sent for a game-center login, each set once by the constructor.
 */
package com.tencent.mtt.game.internal.gameservice.account.data;

/**
 * What a game-center login sends: the game, its run URL, the player's ids and the game's
 * signed data.
 */
public class LoginGameCenterRequestData
{
	public String sAppid;
	public String sURL;
	public String sQBID;
	public String sID;
	public String sAppData;
	public String sSignature;
	/** No privilege is asked for: sent empty. */
	public String vPrivilege = "";

	public LoginGameCenterRequestData(String appid, String url, String qbId, String uin, String appsigData, String appsig)
	{
		sAppid = appid;
		sURL = url;
		sQBID = qbId;
		// sID is filled with the uin given to the constructor.
		sID = uin;
		sAppData = appsigData;
		sSignature = appsig;
	}
}
