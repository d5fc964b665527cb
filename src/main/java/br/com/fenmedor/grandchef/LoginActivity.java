/*
 * Finds the server, checks whether the current session is already authorised and otherwise lets
 * the user log in, then hands off to MainActivity. onCreate does one of three things: restores a
 * known IP from saved state, reuses the IP stored in settings, or starts network discovery, which
 * retries every five seconds until onServiceAvailable fires. The status check and the login POST
 * both reply through the RequestListener callbacks, which route by request tag. Login replies are
 * parsed into an Acesso and passed to checkAccess, and everything else goes to
 * ResourceManager.processStatus. The panel area is swapped between a progress view and the login
 * form.
 */
package br.com.fenmedor.grandchef;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import br.com.fenmedor.grandchef.classes.Mesa;
import br.com.fenmedor.grandchef.classes.util.Acesso;
import br.com.fenmedor.grandchef.discover.Discoverer;
import br.com.fenmedor.grandchef.discover.DiscovererListener;
import br.com.fenmedor.grandchef.helper.ResourceManager;
import br.com.fenmedor.grandchef.helper.StatusListener;
import br.com.fenmedor.grandchef.settings.CustomApplication;
import br.com.fenmedor.grandchef.settings.Settings;
import br.com.fenmedor.grandchef.sync.SyncClient;
import br.com.fenmedor.grandchef.tasks.AsyncRequest;
import br.com.fenmedor.grandchef.tasks.JsonRequest;
import br.com.fenmedor.grandchef.tasks.RequestListener;
import br.com.fenmedor.grandchef.util.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements DiscovererListener, StatusListener, RequestListener {
	
	private static final int REQUEST_CODE_SETTINGS = 10;
	/**
	 * Static, so one discovery run outlives activity recreation; startDiscovery refuses to begin a
	 * second while this is non-null, hands it to the new activity, and onFinishDiscover clears it.
	 */
	private static Discoverer discover;
	private static final String TAG_IP = "IP";
	private static final String LOGIN_USUARIO = "Login[Usuario]";
	private static final String LOGIN_SENHA = "Login[Senha]";
	private static final String TAG_ACESSO = "Acesso";

	/**
	 * Becomes true once a server IP is known, and false again when its status check fails; it
	 * stops discovery retries and decides whether the IP is written out in onSaveInstanceState.
	 */
	private boolean encontrado;
	/**
	 * The pending status or login request, or null when none is pending; the config link in the
	 * progress view cancels it only while this is set and no discovery is running.
	 */
	private AsyncRequest request;
	/**
	 * usuario and senha hold the form text across recreation and are written back into the fields
	 * by showLoginForm.
	 */
	private String usuario;
	private String senha;
	/**
	 * The pending discovery retry, cancelled when the screen is destroyed.
	 */
	private Timer retry;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// A saved bundle takes priority over the intent extras, so a recreated activity restores
		// ResourceManager from its own state rather than from the launch intent.
		if(savedInstanceState != null)
			getResourceManager().onCreate(savedInstanceState);
		else
			getResourceManager().onCreate(getIntent().getExtras());
		
		// TAG_IP is saved only when encontrado was true, so its presence means a server was
		// already known; if access was saved too, the stored Acesso is rechecked without querying
		// the server again.
		if(savedInstanceState != null && savedInstanceState.containsKey(TAG_IP)) {
			getResourceManager().getSettings().setIP(savedInstanceState.getString(TAG_IP));
			encontrado = true;
			usuario = savedInstanceState.getString(LOGIN_USUARIO);
			senha = savedInstanceState.getString(LOGIN_SENHA);
			if(savedInstanceState.containsKey(TAG_ACESSO))
				onStatusAcesso(getResourceManager().getAccess());
			else
				startLogin();
		}
		else {
			// An IP left in settings by an earlier run skips discovery and goes straight to the
			// status check through onServiceAvailable.
			if(!getResourceManager().getSettings().getIP().isEmpty()) {
				encontrado = true;
				onServiceAvailable(getResourceManager().getSettings().getIP(), getResourceManager().getSettings().getComputer());
			}
			else
				doDiscovery();
		}
	}

	private ResourceManager getResourceManager() {
		return ((CustomApplication)getApplication()).getResourceManager();
	}

	@Override
	protected void onDestroy() {
		if(retry != null)
			retry.cancel();
		super.onDestroy();
	}

	private void doDiscovery() {
		startDiscovery();
		showProgressBar(getResources().getString(R.string.procurando_servico));
	}
	
	@Override
	public void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		((CustomApplication)getApplication()).attach(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Detaching here pairs with the attach in onRestoreInstanceState.
		super.onSaveInstanceState(outState);
		((CustomApplication)getApplication()).detach(this);
		
		getResourceManager().onSaveInstanceState(outState);

		// update values - backup
		if(encontrado)
			outState.putString(TAG_IP, getResourceManager().getSettings().getIP());
		// A logged-in access is kept by the ResourceManager; the flag spares the recreated screen a
		// second status check.
		if(getResourceManager().getAccess().isLogin())
			outState.putBoolean(TAG_ACESSO, true);

		// These fields exist only while the login form is shown; under the progress view they are
		// null, and the previous usuario and senha values are saved instead.
		EditText username = findViewById(R.id.edit_user);
		EditText password = findViewById(R.id.edit_password);
		if(username != null)
			usuario = username.getText().toString();
		outState.putString(LOGIN_USUARIO, usuario);
		if(password != null)
			senha = password.getText().toString();
		outState.putString(LOGIN_SENHA, senha);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The settings screen may have changed the server; if an IP is present afterwards, the
		// server is marked found and the status check runs again, whatever resultCode is.
		switch (requestCode) {
			case REQUEST_CODE_SETTINGS:
				Log.d(MainActivity.TAG, "onActivityResult[Settings]: Atualizando a configuração do servidor");
				String ip = getResourceManager().getSettings().getIP();
				if(ip != null && !ip.isEmpty()) {
					encontrado = true;
					startLogin();
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void startDiscovery() {
		// A run begun by the screen this one replaced reports here from now on.
		if(discover != null) {
			Log.d(MainActivity.TAG, "Já foi iniciando a busca do servidor");
			discover.setDiscovererListener(this);
			return;
		}

		// A fresh discovery starts with no pending request, so the config link opens settings
		// instead of cancelling.
		request = null;
		WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		discover = new Discoverer(wifi, MainActivity.TAG);
		discover.setDiscovererListener(this);
		discover.start();
	}

	@Override
	public void onStartDiscover() {
		Log.d(MainActivity.TAG, "Iniciando busca de servidor");
	}

	@Override
	public void onFinishDiscover() {
		// Cleared first so a retry can create a new Discoverer; when the server was already found,
		// or the screen is gone, no retry is scheduled.
		discover = null;
		if(encontrado || isDestroyed())
			return;
		
		Log.d(MainActivity.TAG, "Servidor não encontrado");
		// retry the discovery after a delay
		retry = new Timer();
		retry.schedule(new TimerTask() {
		
			@Override
			public void run() {
				// Runs on the Timer thread after 5000 ms; if another run has begun in the
				// meantime, startDiscovery returns early.
				startDiscovery();
			}
		}, 5000);
	}

	@Override
	public void onServiceAvailable(String ipAddress, String computerName) {
		encontrado = true;
		Log.d(MainActivity.TAG, "Servidor encontrado em " + ipAddress + " (" + computerName + ")");

		getResourceManager().getSettings().setIP(ipAddress);
		getResourceManager().getSettings().setComputer(computerName);
		// The discovery callback is not tied to the UI thread, so startLogin, which swaps views,
		// is posted to it.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				startLogin();
			}
		});
	}

	private void startLogin() {
		showProgressBar(getResources().getString(R.string.verificando_acesso));
		// The returned request is kept so the waiting screen can cancel it; the reply comes back
		// through this activity's listener callbacks.
		request = getResourceManager().checkStatus(this, this);
	}
	
	@Override
	public void onStatusAcesso(Acesso acesso) {
		request = null;
		checkAccess(acesso);
	}

	private void checkAccess(Acesso acesso) {
		// Servers reporting a version below 1980 get an alert and the login form. For example,
		// version 1979 shows the outdated-server dialog, while 1980 goes on to the login checks.
		if(acesso.getVersao() < Settings.MIN_COMP_VER) {
			new AlertDialog.Builder(this).setTitle(R.string.servidor_desatualizado)
				.setMessage(R.string.servidor_incompativel).setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).show();
			showLoginForm();
		}
		else {
			// Not logged in shows the form; logged in with a failing device validation shows an
			// alert and the form. Otherwise the employee id and auto-logout are stored in
			// SyncClient and settings, and the main screen opens.
			if(!acesso.isLogin())
				showLoginForm();
			else {
				if(!Device.validate(acesso.getValidacao(), this)) {
					new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.dispositivo_invalido))
						.setMessage(getResources().getString(R.string.dispositivo_nao_validado))
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						}).setIcon(android.R.drawable.ic_dialog_alert).show();
					showLoginForm();
				}
				else {
					getSyncClient().setFuncionarioId(acesso.getFuncionarioID());
					getResourceManager().getSettings().setFuncionarioId(acesso.getFuncionarioID());
					getResourceManager().getSettings().setAutoLogout(acesso.getAutoLogout());
					getResourceManager().setAccess(acesso);
					showMainScreen();
				}
			}
		}
	}
	
	/**
	 * Opens the category list for a placeholder Mesa with ID 0, named with the menu string and
	 * passed under MainActivity.LOCAL_ORDER.
	 */
	private void startGuestMode() {
		Mesa local = new Mesa();
		local.setID(0);
		local.setNome(getResources().getString(R.string.cardapio));
		
		Intent i = new Intent(getApplicationContext(), CategoryActivity.class);
		i.putExtra(MainActivity.LOCAL_ORDER, local);
		startActivity(i);
	}

	@Override
	public void onStatusError(String msg) {
		// A failed status check starts discovery again, retried until a server is found; if a run
		// is already active, startDiscovery logs and does nothing.
		encontrado = false;
		doDiscovery();
		Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
	}

	private void showLoginForm() {
		// Cookies are cleared before the form appears, so the next login request carries no
		// earlier session.
		getResourceManager().clearCookies();
		ViewGroup layout = findViewById(R.id.painelLogin);
		layout.removeAllViews();
		layout.addView(getLayoutInflater().inflate(R.layout.frame_login, layout, false));
		EditText username = findViewById(R.id.edit_user);
		EditText password = findViewById(R.id.edit_password);
		// Refills the last saved values; after a login has been submitted, senha is empty, so only
		// the user name comes back.
		username.setText(usuario);
		password.setText(senha);
		
		TextView tv = findViewById(R.id.tv_guest);
		tv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startGuestMode();
				finish();
			}
		});
		
		tv = findViewById(R.id.tv_config);
		tv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openSettings();
			}
		});
		
		Button button = findViewById(R.id.btn_login);
		button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doLogin();
			}
		});
		
		password.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false leaves the keyboard's own handling of the done action in place.
				if(actionId == EditorInfo.IME_ACTION_DONE)
					doLogin();
				return false;
			}
		});
	}

	private void doLogin() {
		EditText usrText = findViewById(R.id.edit_user);
		EditText pwdText = findViewById(R.id.edit_password);
		Editable username = usrText.getText();
		Editable password = pwdText.getText();
		
		String user = "";
		String psw = "";
		if(username != null)
			user = username.toString();
		if(password != null)
			psw = password.toString();
		
		// The user name is checked before the password, so at most one toast shows, and nothing is
		// sent until both fields are non-empty.
		if(user.equals(""))
			Toast.makeText(this, getResources().getString(R.string.digite_usuario), Toast.LENGTH_SHORT).show();
		else if(psw.equals(""))
			Toast.makeText(this, getResources().getString(R.string.digite_senha), Toast.LENGTH_SHORT).show();
		else {
			usuario = user;
			senha = "";
			showProgressBar(getResources().getString(R.string.autenticando));
			
			// The path given here becomes the tag that onRequestSuccess and onRequestError compare
			// to tell a login reply from a status reply.
			request = new AsyncRequest(this, new JsonRequest(getResourceManager().getHttpContext(), 3000), "/app/conta/entrar");
			List<NameValuePair> parametros = new ArrayList<NameValuePair>();
			parametros.add(new BasicNameValuePair("usuario", user));
			parametros.add(new BasicNameValuePair("senha", psw));
			parametros.add(new BasicNameValuePair("serial", Device.getSerial(this)));
			parametros.add(new BasicNameValuePair("device", Device.getName(this)));
			request.doPost(getResourceManager().getSettings().makeUrl("/app/conta/entrar"), parametros, this);
		}
	}

	private void showMainScreen() {
		Intent main = new Intent(getApplicationContext(), MainActivity.class);
		// Cookies are copied into the intent so MainActivity continues the same session.
		getResourceManager().saveCookies(main);
		startActivity(main);
		finish();
	}

	private void showProgressBar(String waitText) {
		ViewGroup layout = findViewById(R.id.painelLogin);
		layout.removeAllViews();
		layout.addView(getLayoutInflater().inflate(R.layout.frame_progressbar, layout, false));
		TextView text = findViewById(R.id.textLoadingTitle);
		text.setText(waitText);
		
		TextView tv = findViewById(R.id.tv_config);
		tv.setEnabled(true);
		tv.setTextColor(getResources().getColor(R.color.blue_link));
		tv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// cancel a pending request, otherwise open the settings
				if(request != null && discover == null) {
					TextView tv = findViewById(R.id.tv_config);
					tv.setEnabled(false);
					tv.setTextColor(Color.GRAY);
					TextView text = findViewById(R.id.textLoadingTitle);
					text.setText(R.string.cancelando);
					
					Log.d(MainActivity.TAG, "Cancelando operação...");
					request.cancel();
				}
				else
					openSettings();
			}
		});
		// During discovery the link reads as settings and opens them; otherwise it reads as cancel
		// and stops the pending request.
		if(discover != null)
			tv.setText(R.string.configuracoes);
		else
			tv.setText(R.string.cancelar);
	}
	
	private void openSettings() {
		Intent settings = new Intent(this, SettingsActivity.class);
		getResourceManager().saveCookies(settings);
		startActivityForResult(settings, REQUEST_CODE_SETTINGS);
	}

	private SyncClient getSyncClient() {
		return ((CustomApplication)getApplication()).getSyncClient();
	}

	@Override
	public void onRequestSuccess(AsyncRequest origin, JSONObject json) {
		request = null;
		// Replies from status checks are handed to processStatus; only the login tag is parsed
		// here.
		if(!origin.getTag().equals("/app/conta/entrar")) {
			ResourceManager.processStatus(json, this);
			return;
		}
		
		try {
			// A status other than ok throws the server's msg, so both rejections and JSON errors
			// end up in the catch below.
			if(json.getString("status").equals("ok")) {
				Acesso acesso = new Acesso(json);
				onStatusAcesso(acesso);
			}
			else
				throw new Exception(json.getString("msg"));
		} catch (Exception e) {
			e.printStackTrace();

			Log.d(MainActivity.TAG, "Login inválido: " + e.getMessage());
			showLoginForm();
			String titulo = getResources().getString(R.string.senha_incorreta);
			String texto = getResources().getString(R.string.senha_usuario_incorretos);
			// A message containing "senha" gets the fixed wrong-password text; any other message
			// is shown as it is, under the authentication-failure title.
			if(!e.getMessage().contains("senha")) {
				titulo = getResources().getString(R.string.falha_autenticacao);
				texto = e.getMessage();
			}
			new AlertDialog.Builder(this).setTitle(titulo)
			.setMessage(texto).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			}).setIcon(android.R.drawable.ic_dialog_alert).show();
		}
	}

	@Override
	public void onRequestError(AsyncRequest origin, String msg) {
		request = null;
		// Errors from status checks are treated as status failures and restart discovery; a failed
		// login just shows the form again.
		if(!origin.getTag().equals("/app/conta/entrar")) {
			onStatusError(msg);
			return;
		}
		
		showLoginForm();
	}

	@Override
	public void onRequestRestore(AsyncRequest request) {
		// Keeps the request handed back after recreation so the waiting screen can still cancel
		// it.
		this.request = request;
		Log.d(MainActivity.TAG, "Restaurou o request");
	}
}
