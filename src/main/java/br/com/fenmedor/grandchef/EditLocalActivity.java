/*
 * Screen for opening a new order card on a place, or editing the card of a place already in use.
 * It loads the server's table list into a spinner, looks up clients by phone, and posts the card
 * fields to the server. Each request goes through an AsyncRequest with this activity as listener,
 * and its reply is routed by the request's tag. The request field holds the pending request: it is
 * set when a request starts, cleared when the reply arrives, and reattached by onRequestRestore. A
 * successful card post syncs the order, opens the product categories screen and closes this one.
 */
package br.com.fenmedor.grandchef;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.fenmedor.grandchef.adapters.MesaAdapter;
import br.com.fenmedor.grandchef.classes.Cliente;
import br.com.fenmedor.grandchef.classes.Comanda;
import br.com.fenmedor.grandchef.classes.Local;
import br.com.fenmedor.grandchef.classes.Mesa;
import br.com.fenmedor.grandchef.helper.ResourceManager;
import br.com.fenmedor.grandchef.settings.CustomApplication;
import br.com.fenmedor.grandchef.sync.SyncClient;
import br.com.fenmedor.grandchef.tasks.AsyncRequest;
import br.com.fenmedor.grandchef.tasks.JsonRequest;
import br.com.fenmedor.grandchef.tasks.RequestListener;
import br.com.fenmedor.grandchef.util.Mask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("ConstantConditions")
public class EditLocalActivity extends AppCompatActivity implements RequestListener, View.OnClickListener {
	/**
	 * Request code for the client register screen; onActivityResult reads its Phone and FullName
	 * extras back only for this code.
	 */
	private static final int REQUEST_REGISTER_CLIENT = 100;
	/**
	 * Pending request, replaced by each new request and nulled by both listener callbacks.
	 */
	private AsyncRequest request;
	/**
	 * Place read from the "Local" extra. Its state picks new or edit mode, its name fills the
	 * title and label, and its type and id are sent in the card post.
	 */
	private Local local;
	/**
	 * Card whose description, client phone and name prefill the form in edit mode, and whose table
	 * id preselects the spinner once tables load.
	 */
	private Comanda comandaEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_local);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		View mainView = findViewById(R.id.main_content);
		ViewCompat.setNestedScrollingEnabled(mainView, true);

		Spinner sp = findViewById(R.id.spinner_table);
		List<Mesa> deftables = createDefaultTableList();
		sp.setAdapter(new MesaAdapter(getBaseContext(), deftables, R.layout.item_table_line));

		TextView tvLocal = findViewById(R.id.tv_local);
		ImageButton ibClientSearch = findViewById(R.id.ib_search);
		EditText etClientPhone = findViewById(R.id.et_client_phone);
		EditText etObservation = findViewById(R.id.et_observation);
		Button btnOpenCard = findViewById(R.id.btn_open_card);

		// The mask formats digits as they are typed, so the field holds masked text;
		// registerClient strips it with Mask.unmask before handing the phone on.
		etClientPhone.addTextChangedListener(Mask.insert("(##) ####-#####", etClientPhone));

		Intent intent = getIntent();
		local = (Local) intent.getSerializableExtra("Local");
		comandaEdit = (Comanda) intent.getSerializableExtra("Local");

		// A free card is a new one; any other state edits an existing one, so the fields are
		// prefilled and the button reads "save changes".
		if(local.getEstado() != Local.ESTADO_LIVRE){
			TextView tvClient = findViewById(R.id.tv_client);

			setTitle(getResources().getString(R.string.edit_name, local.getNome()));

			etObservation.setText(comandaEdit.getDescricao());
			etClientPhone.setText(comandaEdit.getFoneCliente());
			tvClient.setText(comandaEdit.getCliente());

			btnOpenCard.setText(R.string.save_changes);
		}

		tvLocal.setText(local.getNome());

		ibClientSearch.setOnClickListener(this);
		btnOpenCard.setOnClickListener(this);
		etObservation.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done on the keyboard acts like the open button, but only while that button is
				// enabled, so it can't send a second post while one is in flight. Returning false
				// leaves default handling in place.
				if (actionId == EditorInfo.IME_ACTION_DONE && findViewById(R.id.btn_open_card).isEnabled())
					onClick(findViewById(R.id.btn_open_card));
				return false;
			}
		});

		// Table list requested on every creation; until it answers, the spinner holds only the
		// placeholder.
		fillTables();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Application-wide ResourceManager supplying the HTTP context and the settings that build
	 * request URLs.
	 */
	private ResourceManager getResourceManager() {
		return ((CustomApplication) getApplication()).getResourceManager();
	}

	/**
	 * Builds a one-item list holding the "no table selected" placeholder, active and free.
	 * It fills the spinner before the server list arrives and heads every list built later.
	 */
	private List<Mesa> createDefaultTableList() {
		List<Mesa> tables = new ArrayList<>();
		Mesa t = new Mesa();

		t.setNome(getString(R.string.none_table_selected));
		t.setEstado(Local.ESTADO_LIVRE);
		t.setAtiva(true);

		tables.add(t);

		return tables;
	}

	/**
	 * Order matters: the order is synced before the product screen opens, and this activity
	 * finishes only after both succeed. A status other than "ok" raises the server message, which
	 * is shown, clears the progress bar and enables the inputs again.
	 */
	private void cardOpenResponse(JSONObject obj) {
		try {
			if (!obj.getString("status").equals("ok"))
				throw new Exception(obj.getString("msg"));

			syncOrder(obj);
			addProduct();
			finish();
		} catch (Exception x) {
			x.printStackTrace();
			Log.d("GrandChef", "Abrir comanda: Falha ao abrir comanda: " + x.getMessage());
			Toast.makeText(getBaseContext(), x.getMessage(), Toast.LENGTH_SHORT).show();
			hideProgressbar();
			enableInput();
		}
	}

	private SyncClient getSyncClient() {
		return ((CustomApplication) getApplication()).getSyncClient();
	}

	/**
	 * Exceptions from the sync propagate to cardOpenResponse, so the product screen is not opened
	 * and this screen stays.
	 */
	private void syncOrder(JSONObject obj) throws Exception {
		getSyncClient().syncOrder(obj, local);
	}

	/**
	 * On "ok", rebuilds the spinner adapter with the placeholder first and the server tables after
	 * it; for example, three tables give four items, with the placeholder at position 0. On any
	 * failure only a toast shows and the current adapter stays.
	 */
	private void listTableResponse(JSONObject obj) {
		try {
			if (obj.getString("status").equals("ok")) {
				JSONArray mesas = obj.getJSONArray("mesas");
				List<Mesa> tables = createDefaultTableList();
				for (int cont = 0; cont < mesas.length(); cont++) {
					JSONObject tbObj = mesas.getJSONObject(cont);
					Mesa table = new Mesa(tbObj);
					// Every table from the server is set free here, so the adapter shows
					// them all alike regardless of what the server sent.
					table.setEstado(Local.ESTADO_LIVRE);
					tables.add(table);
				}
				Spinner sp = findViewById(R.id.spinner_table);
				MesaAdapter mesaAdapter = new MesaAdapter(getBaseContext(), tables, R.layout.item_table_line);
				sp.setAdapter(mesaAdapter);
				if(comandaEdit.getMesaId() != null) {
					// Tables equal by id, so this finds the card's table wherever it is listed.
					Mesa mesaComanda = new Mesa();
					mesaComanda.setID(comandaEdit.getMesaId());
					sp.setSelection(mesaAdapter.getPosition(mesaComanda));
				}
			} else
				throw new Exception(obj.getString("msg"));
		} catch (Exception x) {
			x.printStackTrace();
			Log.d("GrandChef", "Abrir comanda: Falha ao listar mesas: " + x.getMessage());
			Toast.makeText(getBaseContext(), x.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Handles the client lookup reply by match count. Exactly one match fills the name and its
	 * first phone; none toasts and opens the register screen with the typed phone; two or more
	 * leave the form unchanged. The progress frame is hidden and the buttons re-enabled after
	 * every outcome, errors included.
	 */
	private void showClients(JSONObject obj) {
		try {
			if (obj.getString("status").equals("ok")) {
				JSONArray clientes = obj.getJSONArray("clientes");
				List<Cliente> listClients = new ArrayList<>();
				JSONObject cliObj;
				Cliente cliente;
				for (int cont = 0; cont < clientes.length(); cont++) {
					cliObj = clientes.getJSONObject(cont);
					cliente = new Cliente(cliObj);
					// A null surname becomes empty so the joined name never ends in "null"; "Ana"
					// + " " + "" trims to "Ana".
					if (cliente.getSobrenome() == null) cliente.setSobrenome("");
					listClients.add(cliente);
				}
				if (listClients.size() == 1) {
					Cliente client = listClients.get(0);
					String nome = (client.getNome() + " " + client.getSobrenome()).trim();
					String fone = client.getFone(1);
					fillClient(nome, fone);
				} else if (listClients.isEmpty()) {
					Toast.makeText(getBaseContext(), R.string.client_not_registered, Toast.LENGTH_LONG).show();
					registerClient();
				}
			} else
				throw new Exception(obj.getString("msg"));
		} catch (Exception x) {
			x.printStackTrace();
			Log.d("GrandChef", "Abrir comanda: Falha ao procurar cliente: " + x.getMessage());
			Toast.makeText(getBaseContext(), x.getMessage(), Toast.LENGTH_SHORT).show();
		}
		hideProgressbar();
		enableInput();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the register request is handled. A cancelled result or missing extras leave the
		// form as it was.
		switch (requestCode) {
			case REQUEST_REGISTER_CLIENT:
				if (resultCode == RESULT_OK) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						String phone = extras.getString("Phone");
						String name = extras.getString("FullName");
						fillClient(name, phone);
					}
				}
				break;
		}
	}

	/**
	 * The phone is masked again for display, and focus moves to the observation field as the next
	 * input.
	 */
	private void fillClient(String name, String phone) {
		EditText etClientPhone = findViewById(R.id.et_client_phone);
		TextView tvClient = findViewById(R.id.tv_client);

		etClientPhone.setText(Mask.phone(phone));
		tvClient.setText(name);

		EditText etObservation = findViewById(R.id.et_observation);
		etObservation.requestFocus();
	}

	/**
	 * Sends the unmasked phone to the register screen, which returns Phone and FullName through
	 * onActivityResult.
	 */
	private void registerClient() {
		EditText etClientPhone = findViewById(R.id.et_client_phone);

		String fone = etClientPhone.getText().toString();
		fone = Mask.unmask(fone);
		Intent registerClientIntent = new Intent(getApplicationContext(), ClientRegisterActivity.class);
		registerClientIntent.putExtra("Phone", fone);
		startActivityForResult(registerClientIntent, REQUEST_REGISTER_CLIENT);
	}

	@Override
	public void onRequestSuccess(AsyncRequest request, JSONObject obj) {
		// The tag given at construction is the URL path, so it tells which of the three requests
		// answered.
		this.request = null;
		if ("/app/pedido/".equals(request.getTag())) {
			cardOpenResponse(obj);
		} else if ("/app/mesa/listar".equals(request.getTag())) {
			listTableResponse(obj);
		} else if ("/app/cliente/procurar".equals(request.getTag())) {
			showClients(obj);
		}
	}

	@Override
	public void onRequestError(AsyncRequest request, String message) {
		// The table list request never disabled the buttons, so only the card post and client
		// search restore them here. The message is toasted for every tag.
		this.request = null;

		if ("/app/pedido/".equals(request.getTag())) {
			Log.d("GrandChef", "Abrir comanda: Falha ao abrir comanda");
			hideProgressbar();
			enableInput();
		} else if ("/app/mesa/listar".equals(request.getTag())) {
			Log.d("GrandChef", "Abrir comanda: Falha ao solicitar listagem das mesas");
		} else if ("/app/cliente/procurar".equals(request.getTag())) {
			Log.d("GrandChef", "Abrir comanda: Falha ao procurar cliente");
			hideProgressbar();
			enableInput();
		}

		Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRequestRestore(AsyncRequest request) {
		// Keeps the restored request as the pending one, so the field again points at the request
		// still in progress.
		this.request = request;
		Log.d("GrandChef", "Abrir comanda: Restaurou o request");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_open_card) {
			openCard();
		} else if (v.getId() == R.id.ib_search) {
			searchClient();
		}
	}

	private void fillTables() {
		// Asks the server for tables ordered by "mesa"; the reply arrives in listTableResponse.
		request = new AsyncRequest(this, new JsonRequest(getResourceManager().getHttpContext()), "/app/mesa/listar");
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("ordenar", "mesa"));
		request.doGet(getResourceManager().getSettings().makeUrl("/app/mesa/listar"), params, this, true);
	}

	/**
	 * Disables the buttons and shows the searching frame until showClients or onRequestError
	 * undoes both.
	 */
	private void searchClient() {
		disableInput();
		showProgressBar(R.string.searching_client);
		EditText etClientPhone = findViewById(R.id.et_client_phone);
		// The phone is sent as typed, mask characters included, as the "busca" parameter.
		String cliente = etClientPhone.getText().toString();
		request = new AsyncRequest(this, new JsonRequest(getResourceManager().getHttpContext(), 3000), "/app/cliente/procurar");
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("busca", cliente));
		request.doGet(getResourceManager().getSettings().makeUrl("/app/cliente/procurar"), params, this, false);
	}

	/**
	 * Only the search and open buttons are disabled; the text fields stay editable.
	 */
	private void disableInput() {
		ImageButton ibClientSearch = findViewById(R.id.ib_search);
		Button btnOpenCard = findViewById(R.id.btn_open_card);
		ibClientSearch.setEnabled(false);
		btnOpenCard.setEnabled(false);
	}

	private void enableInput() {
		ImageButton ibClientSearch = findViewById(R.id.ib_search);
		Button btnOpenCard = findViewById(R.id.btn_open_card);
		ibClientSearch.setEnabled(true);
		btnOpenCard.setEnabled(true);
	}

	/**
	 * Posts the card fields. The buttons stay disabled until cardOpenResponse fails or
	 * onRequestError runs; on success the screen finishes instead.
	 */
	private void openCard() {
		ImageButton ibClientSearch = findViewById(R.id.ib_search);
		Button btnOpenCard = findViewById(R.id.btn_open_card);
		ibClientSearch.setEnabled(false);
		btnOpenCard.setEnabled(false);

		showProgressBar(R.string.opening_card);

		EditText etObservation = findViewById(R.id.et_observation);
		EditText etClientPhone = findViewById(R.id.et_client_phone);
		Spinner spTables = findViewById(R.id.spinner_table);
		// The spinner always holds at least the placeholder, so a selected item is present; its id
		// is sent as the table.
		Mesa mesa = (Mesa) spTables.getSelectedItem();

		request = new AsyncRequest(this, new JsonRequest(getResourceManager().getHttpContext(), 3000), "/app/pedido/");
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("descricao", etObservation.getText().toString()));
		// The client is sent as the masked phone text, unlike registerClient, which unmasks it.
		params.add(new BasicNameValuePair("cliente", etClientPhone.getText().toString()));
		params.add(new BasicNameValuePair("tipo", local.getTipo()));
		params.add(new BasicNameValuePair("mesa", Integer.toString(mesa.getID())));
		// The place id is sent as "comanda", alongside the place type.
		params.add(new BasicNameValuePair("comanda", Integer.toString(local.getID())));
		request.doPost(getResourceManager().getSettings().makeUrl("/app/pedido/"), params, this);
		Log.i("comanda", "openCard: PARAMS " + params);
	}

	private void showProgressBar(int title) {
		ViewGroup loadingLayout = findViewById(R.id.loading_layout);
		// Clearing first keeps at most one progress frame in the layout when this is called again.
		loadingLayout.removeAllViews();
		loadingLayout.addView(getLayoutInflater().inflate(R.layout.frame_progressbar, loadingLayout, false));
		TextView tvLoadingTitle = findViewById(R.id.textLoadingTitle);
		tvLoadingTitle.setText(title);
		TextView tvConfig = findViewById(R.id.tv_config);
		// tv_config is hidden here, and hideProgressbar only clears the loading layout, so it
		// stays hidden afterwards.
		tvConfig.setVisibility(View.GONE);
	}

	private void hideProgressbar() {
		ViewGroup loadingLayout = findViewById(R.id.loading_layout);
		loadingLayout.removeAllViews();
	}

	/**
	 * Passes the same place to the categories screen; called by cardOpenResponse after the order
	 * sync succeeds.
	 */
	public void addProduct() {
		Intent addProductIntent = new Intent(getApplicationContext(), CategoryActivity.class);
		addProductIntent.putExtra("Local", local);
		startActivity(addProductIntent);
	}
}
