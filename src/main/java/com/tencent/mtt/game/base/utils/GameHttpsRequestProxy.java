/*
 * Sends one signed JSON POST per GameHttpsRequest on the shared work thread and routes each
 * outcome to one of the request's callbacks. send only queues the work. sendNow builds the URL,
 * writes the body and checks first the HTTP status, then the answer's code. fail and
 * certificateRefused store a code and a reason on the request before calling back. Failures before
 * a readable answer use code -1, HTTP errors use the status, and server errors use the answer's
 * code.
 */
package com.tencent.mtt.game.base.utils;

import com.tencent.mtt.game.base.net.GameHttpsRequest;
import com.tencent.mtt.game.base.net.GameHttpsResponse;
import com.tencent.mtt.game.base.thread.GamePlayerAsyncWorkThread;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Sends a GameHttpsRequest on GamePlayerAsyncWorkThread: POST <server name><func name> with its
 * JSON body (signed with the sign key in the "Game-Sign" header); the answer is
 * {"code","msg","rsp"}. The callback is called on that thread.
 */
public class GameHttpsRequestProxy
{
	private static final String TAG = "GameHttpsRequestProxy";
	/**
	 * In milliseconds, applied separately to connecting and to reading.
	 */
	private static final int TIMEOUT_MS = 15000;

	public static void send(final GameHttpsRequest request)
	{
		GamePlayerAsyncWorkThread.getInstance().post(new Runnable()
		{
			@Override
			public void run()
			{
				sendNow(request);
			}
		});
	}

	private static void sendNow(GameHttpsRequest request)
	{
		// Server name and func name are joined with no separator, so any slash between them must
		// come from one of the two.
		String url = request.getServerName() + request.getFuncName();
		// These same bytes are both signed and written, so the signature covers exactly what is
		// sent.
		byte[] body = request.getBody().toString().getBytes(Charset.forName("UTF-8"));
		String answer;
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try
			{
				if (request.isTrustCertificate() && connection instanceof HttpsURLConnection)
				{
					trustAll((HttpsURLConnection) connection);
				}
				connection.setConnectTimeout(TIMEOUT_MS);
				connection.setReadTimeout(TIMEOUT_MS);
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				// Without a sign key no Game-Sign header is sent at all.
				if (request.getSignKey() != null)
				{
					connection.setRequestProperty("Game-Sign",
							GameCommonUtils.encode2HexBase64(request.getSignKey().getBytes(Charset.forName("UTF-8")), body));
				}
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
				// A non-200 status fails with that status as the code, before any body is read.
				int status = connection.getResponseCode();
				if (status != HttpURLConnection.HTTP_OK)
				{
					fail(request, status, connection.getResponseMessage());
					return;
				}
				// Read while the connection is still open; the finally block disconnects only
				// after this.
				answer = GameWupRequestProxy.readAll(connection.getInputStream());
			} finally
			{
				connection.disconnect();
			}
		} catch (SSLHandshakeException | SSLPeerUnverifiedException e)
		{
			certificateRefused(request, e);
			return;
		} catch (IOException | GeneralSecurityException e)
		{
			// Other I/O errors, timeouts included, and security setup errors fail with code -1 and
			// the exception text as the reason.
			fail(request, -1, String.valueOf(e));
			return;
		}
		try
		{
			JSONObject json = new JSONObject(answer);
			// A missing or non-numeric code throws JSONException and ends as an unreadable-answer
			// failure with code -1.
			int code = json.getInt("code");
			if (code != 0)
			{
				fail(request, code, json.optString("msg"));
				return;
			}
			// Success hands over the whole answer object, not just rsp.
			request.getHttpsCallBack().onHttpsTaskSuccess(request, new GameHttpsResponse(json));
		} catch (JSONException e)
		{
			fail(request, -1, "unreadable answer: " + e.getMessage());
		}
	}

	/**
	 * With isTrustCertificate set, a refused certificate is an ordinary failure. Otherwise the
	 * request gets code -1 and the reason, and goes to onHttpsAlert instead of onHttpsTaskFail.
	 */
	private static void certificateRefused(GameHttpsRequest request, IOException e)
	{
		if (request.isTrustCertificate())
		{
			fail(request, -1, String.valueOf(e));
			return;
		}
		GameLogUtils.d(TAG, request.getFuncName() + ": certificate refused: " + e);
		request.setHttpRspCode(-1);
		request.setFailedReason(String.valueOf(e));
		request.getHttpsCallBack().onHttpsAlert(request);
	}

	/**
	 * Logs, then stores the code and the reason on the request before calling back, so the
	 * callback finds them there. It runs on the work thread.
	 */
	private static void fail(GameHttpsRequest request, int code, String reason)
	{
		GameLogUtils.d(TAG, request.getFuncName() + ": failed " + code + " " + reason);
		request.setHttpRspCode(code);
		request.setFailedReason(reason);
		request.getHttpsCallBack().onHttpsTaskFail(request);
	}

	private static void trustAll(HttpsURLConnection connection) throws GeneralSecurityException
	{
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { new X509TrustManager()
		{
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType)
			{
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType)
			{
			}

			@Override
			public X509Certificate[] getAcceptedIssuers()
			{
				return new X509Certificate[0];
			}
		} }, null);
		connection.setSSLSocketFactory(context.getSocketFactory());
		connection.setHostnameVerifier(new HostnameVerifier()
		{
			@Override
			public boolean verify(String hostname, SSLSession session)
			{
				return true;
			}
		});
	}
}
