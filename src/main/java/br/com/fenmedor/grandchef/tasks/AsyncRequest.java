package br.com.fenmedor.grandchef.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.InterruptedIOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One HTTP call to the server, made off the UI thread; its listener hears of it on the UI thread,
 * exactly once, through onRequestSuccess for any JSON object or onRequestError otherwise.
 */
public class AsyncRequest extends CustomAsyncTask<Void, Void, JSONObject> {
	private JsonRequest jsonRequest;
	private String tag;
	private String url;
	private List<NameValuePair> params;
	private RequestListener listener;
	private boolean post;
	private boolean useCache;
	private String error;
	private boolean held;
	private JSONObject heldResult;
	private String heldError;

	public AsyncRequest(Activity activity, JsonRequest jsonRequest) {
		this(activity, jsonRequest, null);
	}

	public AsyncRequest(Activity activity, JsonRequest jsonRequest, String tag) {
		super(activity);
		this.jsonRequest = jsonRequest;
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

	public void doGet(String url, List<NameValuePair> params, RequestListener listener) {
		doGet(url, params, listener, false);
	}

	/**
	 * With useCache a reply that was ok for the same address and parameters is used again.
	 */
	public void doGet(String url, List<NameValuePair> params, RequestListener listener, boolean useCache) {
		start(url, params, listener, false, useCache);
	}

	public void doPost(String url, List<NameValuePair> params, RequestListener listener) {
		start(url, params, listener, true, false);
	}

	private void start(String url, List<NameValuePair> params, RequestListener listener, boolean post, boolean useCache) {
		this.url = url;
		this.params = params;
		this.listener = listener;
		this.post = post;
		this.useCache = useCache;
		Runnable run = new Runnable() {
			@Override
			public void run() {
				register();
				executeOnExecutor(THREAD_POOL_EXECUTOR);
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			run.run();
		} else {
			new Handler(Looper.getMainLooper()).post(run);
		}
	}

	public void cancel() {
		jsonRequest.abort();
		cancel(true);
	}

	private String getCacheKey() {
		return url + "?" + URLEncodedUtils.format(params, "UTF-8");
	}

	@Override
	protected JSONObject doInBackground(Void... voids) {
		if (useCache) {
			JSONObject cached = application.getCache().get(getCacheKey());
			if (cached != null) {
				return cached;
			}
		}
		try {
			JSONObject result = jsonRequest.execute(url, params, post);
			if (useCache && "ok".equals(result.optString("status"))) {
				application.getCache().put(getCacheKey(), result);
			}
			return result;
		} catch (JSONException e) {
			error = "Resposta inválida do servidor";
		} catch (InterruptedIOException e) {
			error = "Tempo esgotado ao contatar o servidor";
		} catch (Exception e) {
			error = "Falha na conexão com o servidor (" + e.getMessage() + ")";
		}
		return null;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		finish(result, error);
	}

	@Override
	protected void onCancelled(JSONObject result) {
		finish(null, "Requisição cancelada");
	}

	/**
	 * Holds the outcome while the activity is being replaced, otherwise hands it over.
	 */
	private void finish(JSONObject result, String message) {
		if (isHolding()) {
			held = true;
			heldResult = result;
			heldError = message;
			return;
		}
		unregister();
		if (result != null) {
			listener.onRequestSuccess(this, result);
		} else {
			listener.onRequestError(this, message);
		}
	}

	/**
	 * A request made for the replaced activity now reports to the new one, and what was held is
	 * delivered from the main loop, outside CustomApplication's iteration over its tasks.
	 */
	@Override
	protected void onAttach() {
		if (listener instanceof Activity && activity instanceof RequestListener) {
			listener = (RequestListener) activity;
			listener.onRequestRestore(this);
		}
		if (held) {
			held = false;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					finish(heldResult, heldError);
				}
			});
		}
	}
}
