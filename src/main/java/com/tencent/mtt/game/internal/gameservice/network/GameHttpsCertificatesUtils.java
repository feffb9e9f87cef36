/*
 * Shows, on the main thread, a dialog asking whether a request whose certificate was refused
 * should go on, and passes the answer to a listener exactly once. The default listener either
 * sends the request again with certificate trust turned on, or fails it through the request's own
 * callback.
 */
package com.tencent.mtt.game.internal.gameservice.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mtt.game.base.net.GameHttpsRequest;
import com.tencent.mtt.game.base.utils.GameHttpsRequestProxy;
import com.tencent.mtt.game.base.utils.GameResUtils;

/** Asks the user whether to go on with a server whose certificate was refused. */
public class GameHttpsCertificatesUtils
{
	/** The user's answer about a request whose certificate was refused. */
	public interface UserCertificatesListener
	{
		void onContinue(GameHttpsRequest request);

		void onCancel(GameHttpsRequest request);
	}

	/** Shows the question on the main thread: "continue" or "cancel" (also closing it) go to the listener, once. */
	public static void showCertificateNotifyDialog(final Context context, final GameHttpsRequest request,
			final UserCertificatesListener listener)
	{
		// Posting to the main looper lets callers use this from any thread, because dialogs must
		// be built there.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				// A one-element array, because the anonymous listeners cannot assign a local
				// variable but both need to share this flag.
				final boolean[] answered = new boolean[1];
				new AlertDialog.Builder(context)
						.setTitle(GameResUtils.getString("game_pay_cert_title"))
						.setMessage(GameResUtils.getString("game_pay_cert_message"))
						.setPositiveButton(GameResUtils.getString("game_pay_cert_continue"), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// The flag is set before the listener runs, so the dismiss that
								// follows the click does not also report a cancel.
								answered[0] = true;
								listener.onContinue(request);
							}
						})
						.setNegativeButton(GameResUtils.getString("game_pay_cert_cancel"), null)
						.setOnDismissListener(new DialogInterface.OnDismissListener()
						{
							@Override
							public void onDismiss(DialogInterface dialog)
							{
								// Covers the cancel button, the back key and any other close that
								// comes before "continue".
								if (!answered[0])
								{
									answered[0] = true;
									listener.onCancel(request);
								}
							}
						})
						.show();
			}
		});
	}

	/** Continue: send the request again, trusting any certificate. Cancel: the request fails. */
	public static UserCertificatesListener getDefaultUserCertificatesListener()
	{
		return new UserCertificatesListener()
		{
			@Override
			public void onContinue(GameHttpsRequest request)
			{
				// The flag is set on the same request object before it is sent again through the
				// proxy.
				request.setTrustCertificate(true);
				GameHttpsRequestProxy.send(request);
			}

			@Override
			public void onCancel(GameHttpsRequest request)
			{
				// Cancelling ends the request through its own HTTPS callback, as a failed task.
				request.getHttpsCallBack().onHttpsTaskFail(request);
			}
		};
	}
}
