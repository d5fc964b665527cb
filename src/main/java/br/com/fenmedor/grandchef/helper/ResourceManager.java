/*
 * Holds the app's HTTP session state: one cookie store bound to a shared HttpContext, the current
 * Acesso, and the Settings. onCreate restores cookies from a saved Bundle or, failing that, the
 * single session cookie kept in Settings. onSaveInstanceState and saveCookies serialize the store
 * into a Bundle or Intent, and saveCookies also persists the PHPSESSID cookie. checkStatus sends a
 * GET through the shared context so it carries the stored cookies, and processStatus turns the
 * JSON reply into an Acesso or an error for a StatusListener. logout resets access, the stored
 * session and the store together.
 */
package br.com.fenmedor.grandchef.helper;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import br.com.fenmedor.grandchef.classes.util.Acesso;
import br.com.fenmedor.grandchef.session.SerializedCookie;
import br.com.fenmedor.grandchef.settings.Settings;
import br.com.fenmedor.grandchef.tasks.AsyncRequest;
import br.com.fenmedor.grandchef.tasks.JsonRequest;
import br.com.fenmedor.grandchef.tasks.RequestListener;
import br.com.fenmedor.grandchef.util.Device;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class ResourceManager {
	private Acesso access;

	private Settings settings;

	private HttpContext localContext;
	
	private CookieStore cookieStore;
	
	private Application application;

	public ResourceManager(Application application) {
		setAccess(new Acesso());

		this.application = application;
		this.cookieStore = new BasicCookieStore();
		this.localContext = new BasicHttpContext();
		this.settings = new Settings(this.application);
		
		// Binding the store as the context's cookie store lets requests made with getHttpContext
		// send and keep cookies.
		localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
	}
	
	public void onCreate(Bundle savedInstanceState) {
		// A saved Bundle takes priority; the persisted session is read only when the Bundle lacks
		// "Cookies", so at most one cookie comes from Settings.
		if (savedInstanceState != null && savedInstanceState.containsKey("Cookies")) {
			@SuppressWarnings("unchecked")
			ArrayList<SerializedCookie> cookies = (ArrayList<SerializedCookie>) savedInstanceState.getSerializable("Cookies");
			
			for (SerializedCookie ser : cookies) {
				// Only name, value and domain are copied back onto the rebuilt cookie.
				BasicClientCookie cookie = new BasicClientCookie(ser.getName(), ser.getValue());
				cookie.setDomain(ser.getDomain());
				
				Log.d("GrandChef", "Loading Cookies: " + ser.getName());
				
				cookieStore.addCookie(cookie);
			}
		} else {
			Log.d("GrandChef", "Loading Cookies: No cookies");
			
			SerializedCookie ser = getSettings().loadSession();
			
			if (ser != null) {
				BasicClientCookie cookie = new BasicClientCookie(ser.getName(), ser.getValue());
				cookie.setDomain(ser.getDomain());
				
				Log.d("GrandChef", "Loading Cookies: From Settings: " + ser.getName());
				
				cookieStore.addCookie(cookie);
			} else {
				Log.d("GrandChef", "Loading Cookies: No cookies in settings");
			}
		}
	}
	
	public void onSaveInstanceState(Bundle outState) {
		List<Cookie> cookies = cookieStore.getCookies();
		
		// With no cookies nothing is written, so a later onCreate falls back to the session in
		// Settings.
		if (cookies.isEmpty()) return;
		
		ArrayList<SerializedCookie> al = new ArrayList<>();
		
		for (Cookie cookie : cookies) {
			Log.d("GrandChef", "Saving Cookies: " + cookie.getName());
			al.add(new SerializedCookie(cookie));
		}
		
		outState.putSerializable("Cookies", al);
	}
	
	public void saveCookies(Intent intent) {
		List<Cookie> cookies = cookieStore.getCookies();
		
		// An empty store leaves both the intent and the stored session untouched.
		if (cookies.isEmpty()) return;
		
		ArrayList<SerializedCookie> al = new ArrayList<>();
		boolean ok = false;
		
		for (Cookie cookie : cookies) {
			Log.d("GrandChef", "Saving Cookies: " + cookie.getName());
			SerializedCookie ser = new SerializedCookie(cookie); 
			al.add(ser);
			
			// Only the first PHPSESSID cookie is persisted to Settings, while every cookie still
			// goes into the intent extra.
			if (!ok && cookie.getName().equals("PHPSESSID")) {
				ok = true;
				
				Log.d("GrandChef", "Storing Cookie: " + cookie.getName());
				getSettings().saveSession(ser);
			}
		}
		
		intent.putExtra("Cookies", al);
	}
	
	public void clearCookies() {
		cookieStore.clear();
	}

	public Settings getSettings() {
		return settings;
	}

	public Acesso getAccess() {
		return access;
	}

	public void setAccess(Acesso access) {
		this.access = access;
	}

	public HttpContext getHttpContext() {
		return localContext;
	}

	public AsyncRequest checkStatus(Activity activity, RequestListener listener) {
		JsonRequest jsonRequest = new JsonRequest(getHttpContext(), 3000);

		AsyncRequest async = new AsyncRequest(activity, jsonRequest, Settings.CONTA_STATUS);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("serial", Device.getSerial(activity)));
		params.add(new BasicNameValuePair("device", Device.getName(activity)));
		
		// The device serial and name are passed as parameters to a GET on the status path of the
		// configured server, and the result is delivered to the listener.
		async.doGet(getSettings().makeUrl(Settings.CONTA_STATUS), params, listener);

		return async;
	}
	
	public static Acesso fillAcesso(JSONObject json) throws Exception {
		// Any status other than "ok" throws with the reply's "msg" text; a missing "status" or
		// "msg" key makes getString throw a JSONException instead.
		if (!json.getString("status").equals("ok")) {
			throw new Exception(json.getString("msg"));
		} else {
			return new Acesso(json);
		}
	}
	
	public static void processStatus(JSONObject json, StatusListener listener) {
		try {
			// An exception thrown by onStatusAcesso itself is also caught here and reported
			// through onStatusError.
			listener.onStatusAcesso(fillAcesso(json));
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.d("GrandChef", "Status: Falha ao receber status: " + ex.getMessage());
			listener.onStatusError(ex.getMessage());
		}
	}

	public void logout() {
		// All three steps are needed so that no stale access, persisted session or in-memory
		// cookie survives into the next request.
		setAccess(new Acesso());
		getSettings().deleteSession();
		cookieStore.clear();
	}
}
