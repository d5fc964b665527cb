/*
 * Lets the user enter the server address and checks it by calling the server's account-status
 * endpoint before keeping it. verificaConexao writes the new address into the shared settings
 * first, so the request URL is built from it, and remembers the previous address in oldServer.
 * onRequestError puts that previous address back, so a failed or rejected check never leaves the
 * new one stored. The request field doubles as the "check in progress" flag: while it is set, the
 * button acts as Cancel. A stored address is checked automatically on start, but only a
 * user-started check closes the screen on success.
 */
package br.com.fenmedor.grandchef;

import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.fenmedor.grandchef.helper.ResourceManager;
import br.com.fenmedor.grandchef.settings.CustomApplication;
import br.com.fenmedor.grandchef.settings.Settings;
import br.com.fenmedor.grandchef.tasks.AsyncRequest;
import br.com.fenmedor.grandchef.tasks.JsonRequest;
import br.com.fenmedor.grandchef.tasks.RequestListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener, RequestListener {
	private EditText editHost;
	private Button btnVerify;
	private TextView tvStatus;
	private ProgressBar pgBarVerificar;
	private AsyncRequest request;
	/**
	 * True only for checks started by the button or keyboard, so a successful automatic check on
	 * start keeps the screen open.
	 */
	private boolean closeOnSuccess;
	/**
	 * Address in the settings before the current check began, restored by onRequestError.
	 */
	private String oldServer;
	private static final String OLD_SERVER = "OldServer";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		ViewCompat.setNestedScrollingEnabled(findViewById(R.id.main_content), true);

		btnVerify = findViewById(R.id.btnVerify);
		btnVerify.setOnClickListener(this);
		pgBarVerificar = findViewById(R.id.pgBarVerificar);

		editHost = findViewById(R.id.editHost);
		editHost.setText(getResourceManager().getSettings().getIP());
		tvStatus = findViewById(R.id.tvStatus);

		// Read before the listeners are set; an empty or missing address shows a prompt instead of
		// starting a check.
		String server = getResourceManager().getSettings().getIP();

		editHost.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					onClick(findViewById(R.id.btnVerify));
				}
				// Returning false lets the keyboard still run its default handling for the Done
				// action.
				return false;
			}
		});

		if (server == null || server.isEmpty()) {
			tvStatus.setText(R.string.informe_servidor);
		} else {
			verificaConexao(server, false);
		}
		// A check that was running when the screen was recreated stored an address not yet
		// verified; the address from before that check is the one a failure puts back.
		if (savedInstanceState != null && savedInstanceState.containsKey(OLD_SERVER))
			oldServer = savedInstanceState.getString(OLD_SERVER);

		if (savedInstanceState != null)
			getResourceManager().onCreate(savedInstanceState);
		else
			getResourceManager().onCreate(getIntent().getExtras());
	}

	/**
	 * Detaches from the application on save and re-attaches in onRestoreInstanceState, so these
	 * two calls must stay paired.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		((CustomApplication) getApplication()).detach(this);
		if (request != null)
			outState.putString(OLD_SERVER, oldServer);
	}

	@Override
	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		((CustomApplication) getApplication()).attach(this);
	}

	private ResourceManager getResourceManager() {
		return ((CustomApplication) getApplication()).getResourceManager();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btnVerify) {
			// A null request means no check is running. Otherwise the button is disabled and stays
			// so until onRequestSuccess or onRequestError re-enables it.
			if (request == null)
				verificaConexao(editHost.getText().toString(), true);
			else {
				btnVerify.setEnabled(false);
				tvStatus.setText(R.string.cancelando);
				request.cancel();
			}
		}
	}

	private void verificaConexao(String server, boolean closeOnSuccess) {
		this.closeOnSuccess = closeOnSuccess;
		oldServer = getResourceManager().getSettings().getIP();
		// Must happen before makeUrl below, which builds the URL from the stored address.
		getResourceManager().getSettings().setIP(server);

		btnVerify.setText(R.string.cancelar);
		editHost.setEnabled(false);
		tvStatus.setText(R.string.verificando_disp);
		pgBarVerificar.setVisibility(View.VISIBLE);
		
		request = new AsyncRequest(this, new JsonRequest(new BasicHttpContext(), 3000));
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String url = getResourceManager().getSettings().makeUrl("/app/conta/status");
		request.doGet(url, params, this);
	}

	@Override
	public void onRequestSuccess(AsyncRequest request, JSONObject response) {
		// Cleared first so the button returns to starting a new check, even when the response is
		// then rejected.
		this.request = null;
		try {
			// A parse failure in fillAcesso and a server version below 1980 both take the same
			// error path, which restores oldServer.
			if (ResourceManager.fillAcesso(response).getVersao() < Settings.MIN_COMP_VER)
				throw new Exception(getResources().getString(R.string.servidor_incompativel));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("GrandChef", e.getMessage());
			onRequestError(request, e.getMessage());
			return;
		}
		tvStatus.setText(R.string.servico_disponivel);
		
		pgBarVerificar.setVisibility(View.INVISIBLE);
		btnVerify.setText(R.string.verificar);
		editHost.setEnabled(true);
		btnVerify.setEnabled(true);
		
		if (closeOnSuccess)
			finish();
	}

	@Override
	public void onRequestError(AsyncRequest request, String statusText) {
		this.request = null;

		pgBarVerificar.setVisibility(View.INVISIBLE);
		tvStatus.setText(statusText);

		btnVerify.setText(R.string.verificar);
		btnVerify.setEnabled(true);
		editHost.setEnabled(true);

		getResourceManager().getSettings().setIP(oldServer);
	}

	@Override
	public void onRequestRestore(AsyncRequest request) {
		this.request = request;
	}
}
