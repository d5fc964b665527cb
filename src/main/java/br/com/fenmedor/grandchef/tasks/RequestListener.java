package br.com.fenmedor.grandchef.tasks;

import org.json.JSONObject;

/**
 * Receives the outcome of an AsyncRequest on the UI thread; onRequestRestore hands a running
 * request to a recreated activity.
 */
public interface RequestListener {
	void onRequestSuccess(AsyncRequest request, JSONObject response);
	void onRequestError(AsyncRequest request, String message);
	void onRequestRestore(AsyncRequest request);
}
