package br.com.fenmedor.grandchef.tasks;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a GET or a form-encoded POST in an HTTP context, whose cookie store carries the session,
 * and parses the reply as a JSON object.
 */
public class JsonRequest {
	private static final int DEFAULT_TIMEOUT = 20000;

	private HttpContext context;
	private int timeout;
	private volatile BasicHttpClientConnectionManager running;

	public JsonRequest(HttpContext context) {
		this(context, DEFAULT_TIMEOUT);
	}

	/**
	 * The timeout, in milliseconds, bounds both the connection and each read.
	 */
	public JsonRequest(HttpContext context, int timeout) {
		this.context = context;
		this.timeout = timeout;
	}

	public JSONObject execute(String url, List<NameValuePair> params, boolean post) throws IOException, JSONException {
		HttpRequestBase request;
		if (post) {
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			request = httpPost;
		} else {
			request = new HttpGet(params.isEmpty() ? url : url + "?" + URLEncodedUtils.format(params, "UTF-8"));
		}
		request.setConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build());
		// Plain HTTP only: the server is reached by its address on the local network.
		BasicHttpClientConnectionManager manager = new BasicHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
		try (CloseableHttpClient client = HttpClients.custom().setConnectionManager(manager).build()) {
			running = manager;
			HttpResponse response = client.execute(request, context);
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			int code = response.getStatusLine().getStatusCode();
			if (code < 200 || code >= 300) {
				throw new IOException("O servidor respondeu com o código " + code);
			}
			return new JSONObject(body);
		} finally {
			running = null;
		}
	}

	/**
	 * Breaks off the request that is running, if any.
	 */
	public void abort() {
		BasicHttpClientConnectionManager manager = running;
		if (manager != null) {
			manager.shutdown();
		}
	}
}
