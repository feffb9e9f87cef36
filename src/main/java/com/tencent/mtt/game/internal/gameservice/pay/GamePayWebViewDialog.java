/*
 * Shows a pay page in a full-size WebView inside a title-less dialog and turns the page's
 * navigations into listener calls. Callers set the listener, URL and account first, then call
 * prepair, which builds the view, appends the account to the URL and shows the dialog. Both the
 * result URL and, failing that, the dismissal go through finish, whose mFinished flag lets only
 * the first outcome reach onPayFinish.
 */
package com.tencent.mtt.game.internal.gameservice.pay;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.mtt.game.base.utils.GameCommonUtils;
import com.tencent.mtt.game.base.utils.GameLogUtils;

/**
 * The H5 pay page in a dialog. The page gets the account as the uin, token and loginType query
 * parameters, ends by navigating to RESULT_URL with the result, msg and errorCode parameters
 * (Game3rdPartyPayHelper's codes), and may open sms: links, which go to the listener. Closing the
 * dialog before a result reports a cancel.
 */
public class GamePayWebViewDialog extends Dialog
{
	/** The URL the pay page navigates to when the payment ends, followed by "?result=..". */
	public static final String RESULT_URL = "gamepay://result";

	public interface PayWebViewDialogListener
	{
		void onPayFinish(int result, String msg, int errorCode);

		void onPayPrepair();

		/** True when the host sends the SMS of the sms: link itself. */
		boolean shouldOverrideSmsBehavior(String url, String msg);
	}

	private static final String TAG = "GamePayWebViewDialog";

	private PayWebViewDialogListener mListener;
	private String mUrl;
	private String mUin;
	private String mToken;
	private int mLoginType;
	/**
	 * Set by the first finished page load while a listener is present, so onPayPrepair fires at
	 * most once however many pages the dialog loads.
	 */
	private boolean mPrepaired;
	/**
	 * Set by the first call to finish; any later result, and the dismissal's cancel, are ignored.
	 */
	private boolean mFinished;

	public GamePayWebViewDialog(Context context)
	{
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public void setMidasPayListener(PayWebViewDialogListener listener)
	{
		mListener = listener;
	}

	public void setUrl(String url)
	{
		mUrl = url;
	}

	public void setUinAndToken(String uin, String token, int loginType)
	{
		mUin = uin;
		mToken = token;
		mLoginType = loginType;
	}

	/** Shows the dialog and opens the pay page. */
	public void prepair()
	{
		WebView webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				return handleUrl(url);
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				if (!mPrepaired && mListener != null)
				{
					mPrepaired = true;
					mListener.onPayPrepair();
				}
			}
		});
		setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Any dismissal, including a cancel by the back key, reports RET_CANCEL unless a result
		// has already been reported.
		setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				finish(Game3rdPartyPayHelper.RET_CANCEL, "", 0);
			}
		});
		webView.loadUrl(pageUrl());
		show();
	}

	private String pageUrl()
	{
		// Without a uin the URL is loaded as set. Otherwise the query is started with "?" or
		// continued with "&": "pay?a=1" becomes "pay?a=1&uin=..&token=..&loginType=2", and a null
		// token is sent as empty.
		if (mUin == null)
		{
			return mUrl;
		}
		return mUrl + (mUrl.indexOf('?') < 0 ? "?" : "&") + "uin=" + GameCommonUtils.encodeURL(mUin)
				+ "&token=" + GameCommonUtils.encodeURL(mToken == null ? "" : mToken) + "&loginType=" + mLoginType;
	}

	private boolean handleUrl(String url)
	{
		GameLogUtils.d(TAG, "page navigates to " + url);
		// A result URL ends the payment. finish runs before dismiss, so the mFinished check drops
		// the cancel sent by the dismiss listener. A missing or non-numeric result counts as
		// RET_FAILED, and a bad errorCode counts as 0.
		if (url.startsWith(RESULT_URL))
		{
			Uri uri = Uri.parse(url);
			finish(toInt(uri.getQueryParameter("result"), Game3rdPartyPayHelper.RET_FAILED),
					uri.getQueryParameter("msg"), toInt(uri.getQueryParameter("errorCode"), 0));
			dismiss();
			return true;
		}
		if (url.startsWith("sms:"))
		{
			String body = Uri.parse(url.replaceFirst("^sms:", "sms://")).getQueryParameter("body");
			// Without a listener, or when the listener declines, the link goes to an SMS app by
			// ACTION_SENDTO; if no app takes it, it is only logged.
			if (mListener == null || !mListener.shouldOverrideSmsBehavior(url, body))
			{
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try
				{
					getContext().startActivity(intent);
				} catch (ActivityNotFoundException e)
				{
					GameLogUtils.d(TAG, "no app sends " + url);
				}
			}
			// Returning true in both branches keeps the WebView from loading the sms: link itself.
			// Other URLs return false and load in the page.
			return true;
		}
		return false;
	}

	private void finish(int result, String msg, int errorCode)
	{
		if (mFinished)
		{
			return;
		}
		mFinished = true;
		if (mListener != null)
		{
			mListener.onPayFinish(result, msg == null ? "" : msg, errorCode);
		}
	}

	/**
	 * Integer.parseInt also throws NumberFormatException for null, so an absent query parameter
	 * yields the fallback too.
	 */
	private static int toInt(String text, int fallback)
	{
		try
		{
			return Integer.parseInt(text);
		} catch (NumberFormatException e)
		{
			return fallback;
		}
	}
}
