package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Part of the game server stand-in (see GameServer): the pay server's "createMidasOrder", under
 * <base>pay/. It creates an order for the request's game and account (remembered in server.state
 * under ORDERS), and answers iResult 0 with the order id and either the host billing's pay URL
 * (sMdsPayUrl), whose params= value carries the order (URL-encoded twice: the player decodes it
 * twice), or, when the request asks for app pay (iAppType 1), or leaves the choice to the server
 * (iAppType -1) for a game whose catalogue entry has "appPay": true, stParam with iPlatType 2, the
 * pay URL and the pay parameters. A host token listed under EXPIRED_TOKENS is answered with iResult 19 (and no
 * order, an empty sMdsPayUrl: the player reads that field before the result); answer
 * fields listed under DROPPED_FIELDS are left out (a faulty server). startHttps puts the pay
 * server behind https with a certificate nobody trusts.
 */
public class PayCalls
{
	/** server.state key: Map order id → the order's request. */
	public static final String ORDERS = "pay.orders";
	/** server.state key: Set of host tokens the pay server holds expired. */
	public static final String EXPIRED_TOKENS = "pay.expiredTokens";
	/** server.state key: Set of answer fields the pay server leaves out. */
	public static final String DROPPED_FIELDS = "pay.droppedFields";

	static void register(GameServer server)
	{
		server.state.put(ORDERS, Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>()));
		server.state.put(EXPIRED_TOKENS, Collections.synchronizedSet(new HashSet<String>()));
		server.state.put(DROPPED_FIELDS, Collections.synchronizedSet(new HashSet<String>()));
		server.register("createMidasOrder", new GameServer.Call()
		{
			@Override
			public JSONObject answer(GameServer s, JSONObject req) throws Exception
			{
				return createOrder(s, req);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private static JSONObject createOrder(GameServer s, JSONObject req) throws Exception
	{
		String gameId = req.optString("sAppid");
		String uin = req.optString("sUin");
		if (((Set<String>) s.state.get(EXPIRED_TOKENS)).contains(req.optString("sToken")))
		{
			// like every reply, it names a pay URL (none)
			return new JSONObject().put("iResult", 19).put("sErrMsg", "host token expired").put("sMdsPayUrl", "");
		}
		Map<String, JSONObject> orders = (Map<String, JSONObject>) s.state.get(ORDERS);
		String orderId;
		synchronized (orders)
		{
			orderId = "order-" + (orders.size() + 1);
			orders.put(orderId, req);
		}
		JSONObject rsp = new JSONObject().put("iResult", 0).put("sErrMsg", "ok").put("sOrderId", orderId);
		String page = s.baseUrl() + "files/pay/index.html";
		int appType = req.optInt("iAppType", -1);
		JSONObject game = GameCalls.game(s, gameId);
		if (appType == 1 || appType == -1 && game != null && game.optBoolean("appPay"))
		{
			String payParam = new JSONObject().put("sOrderId", orderId).put("sAppid", gameId).put("sUin", uin).toString();
			rsp.put("stParam", new JSONObject().put("iPlatType", 2).put("sUrl", page + "?wxorder=" + orderId)
					.put("sParam", payParam));
		} else
		{
			String params = "offer_id=" + req.optString("sOfferId") + "&openid=" + uin + "&zoneid=" + gameId
					+ "&order_id=" + orderId;
			rsp.put("sMdsPayUrl", page + "?params=" + encode(encode(params)));
		}
		for (String field : (Set<String>) s.state.get(DROPPED_FIELDS))
		{
			rsp.remove(field);
		}
		return rsp;
	}

	private static String encode(String text) throws Exception
	{
		return URLEncoder.encode(text, "UTF-8");
	}

	/**
	 * Starts an https front of the server on a free loopback port, with the self-signed certificate
	 * of data/pay/untrusted.p12, passing every POST on to the server; answers its pay server URL.
	 */
	public static String startHttps(final GameServer server) throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(new File(GameServer.DATA_DIR, "pay/untrusted.p12"));
		try
		{
			keyStore.load(in, "standin".toCharArray());
		} finally
		{
			in.close();
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "standin".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl()
						+ exchange.getRequestURI().getPath().substring(1)).openConnection();
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				OutputStream out = connection.getOutputStream();
				out.write(GameServer.readAll(exchange.getRequestBody()));
				out.close();
				int status = connection.getResponseCode();
				byte[] body = status == 200 ? GameServer.readAll(connection.getInputStream()) : new byte[0];
				exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		https.start();
		return "https://127.0.0.1:" + https.getAddress().getPort() + "/pay/";
	}
}
