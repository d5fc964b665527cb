/*
 * Records stock entries for a product: the user finds a product by code or barcode scan, fills in
 * quantity, price and optional manufacture and expiry dates, and posts them to the server. Both
 * server calls share one AsyncRequest field and one RequestListener callback pair. Each request
 * carries its endpoint path as a tag, and onRequestSuccess and onRequestError use that tag to
 * choose the handler. While a request runs, the search and insert buttons are disabled and a
 * progress frame is shown. Every path through validation, success or error re-enables the buttons.
 * produto holds the selected product, with ID 0 meaning none. After a successful insert the form
 * resets and a new scan starts at once.
 */
package br.com.fenmedor.grandchef;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import br.com.fenmedor.grandchef.classes.ex.ProdutoEx;
import br.com.fenmedor.grandchef.helper.ResourceManager;
import br.com.fenmedor.grandchef.settings.CustomApplication;
import br.com.fenmedor.grandchef.tasks.AsyncRequest;
import br.com.fenmedor.grandchef.tasks.JsonRequest;
import br.com.fenmedor.grandchef.tasks.RequestListener;
import br.com.fenmedor.grandchef.util.Mask;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class StockActivity extends AppCompatActivity implements View.OnClickListener, RequestListener {
	/**
	 * Bundle keys under which both products are saved across recreation, so ProdutoEx must stay
	 * Serializable.
	 */
	private static final String PRODUCT_TAG = "Produto";
	private static final String LAST_PRODUCT_TAG = "LastProduto";
	/**
	 * Product the entry is for. ID 0 means none is selected, and insertStock refuses to post in
	 * that case.
	 */
	private ProdutoEx produto;
	/**
	 * Product of the last successful insert. It is only shown in tv_last_product and never posted.
	 */
	private ProdutoEx lastProduto;
	private AsyncRequest request;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stock);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		ViewCompat.setNestedScrollingEnabled(findViewById(R.id.main_content), true);

		ImageButton ib = findViewById(R.id.ib_search);
		ib.setOnClickListener(this);

		final EditText etMade = findViewById(R.id.et_made);
		// Both date fields are masked to the dd/MM/yyyy shape that insertStock parses.
		etMade.addTextChangedListener(Mask.insert("##/##/####", etMade));

		final EditText etExpire = findViewById(R.id.et_expire);
		etExpire.addTextChangedListener(Mask.insert("##/##/####", etExpire));

		Button btnInsert = findViewById(R.id.btn_insert);
		btnInsert.setOnClickListener(this);

		etExpire.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					Button btn = findViewById(R.id.btn_insert);
					// The enabled check keeps the keyboard's Done from posting a second entry
					// while a request is still running.
					if (btn.isEnabled())
						onClick(btn);
				}
				return false;
			}
		});

		// On recreation both products come back from the bundle. fillProduct then redraws the
		// code, description and last-product labels from them.
		if (savedInstanceState != null) {
			produto = (ProdutoEx) savedInstanceState.getSerializable(PRODUCT_TAG);
			lastProduto = (ProdutoEx) savedInstanceState.getSerializable(LAST_PRODUCT_TAG);
		} else {
			produto = new ProdutoEx();
			lastProduto = new ProdutoEx();
		}

		fillProduct(produto);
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

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(PRODUCT_TAG, produto);
		outState.putSerializable(LAST_PRODUCT_TAG, lastProduto);
	}

	private ResourceManager getResourceManager() {
		return ((CustomApplication) getApplication()).getResourceManager();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_insert) {
			insertStock();
		} else if (v.getId() == R.id.ib_search) {
			EditText txt = findViewById(R.id.et_product_code);
			String text = txt.getText().toString();
			// An empty code field opens the barcode scanner, whose result arrives in
			// onActivityResult. Any typed text is sent as a search instead.
			if (TextUtils.isEmpty(text))
				new IntentIntegrator(this).initiateScan();
			else
				findProduct(text);
		}
	}

	private void insertStock() {
		// Buttons are disabled first, so every early return below must call enableInput, or the
		// screen stays locked.
		disableInput();

		EditText etQuantity = findViewById(R.id.et_quantity);
		EditText etPrice = findViewById(R.id.et_price);
		EditText etMade = findViewById(R.id.et_made);
		EditText etExpire = findViewById(R.id.et_expire);
		String strQuantity = etQuantity.getText().toString();
		String strPrice = etPrice.getText().toString();
		String strMade = etMade.getText().toString();
		String strExpire = etExpire.getText().toString();

		if (produto.getID() == 0) {
			Toast.makeText(getBaseContext(), R.string.invalid_product, Toast.LENGTH_SHORT).show();
			enableInput();
			return;
		}

		BigDecimal quantity, price;
		Date made, expire;

		// Each field is checked in order, and the first failure shows its own toast. For example,
		// "2.5" parses, but "1,5" or an empty field makes BigDecimal throw and shows
		// invalid_quantity.
		try {
			quantity = new BigDecimal(strQuantity);
		} catch (Exception e) {
			Toast.makeText(getBaseContext(), R.string.invalid_quantity, Toast.LENGTH_SHORT).show();
			enableInput();
			return;
		}

		try {
			price = new BigDecimal(strPrice);
		} catch (Exception e) {
			Toast.makeText(getBaseContext(), R.string.invalid_price, Toast.LENGTH_SHORT).show();
			enableInput();
			return;
		}

		// Dates are read strictly, and a date must read back as typed, so 31/02, a month of 13 or
		// a short year are refused instead of rolled into another date.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
		dateFormat.setLenient(false);
		try {
			// Empty dates are allowed and become null, so they are left out of the request.
			// Non-empty text must parse as dd/MM/yyyy, or invalid_made is shown.
			if (TextUtils.isEmpty(strMade))
				made = null;
			else if (!dateFormat.format(made = dateFormat.parse(strMade)).equals(strMade))
				throw new ParseException(strMade, 0);
		} catch (Exception e) {
			Toast.makeText(getBaseContext(), R.string.invalid_made, Toast.LENGTH_SHORT).show();
			enableInput();
			return;
		}

		try {
			if (TextUtils.isEmpty(strExpire))
				expire = null;
			else if (!dateFormat.format(expire = dateFormat.parse(strExpire)).equals(strExpire))
				throw new ParseException(strExpire, 0);
		} catch (Exception e) {
			Toast.makeText(getBaseContext(), R.string.invalid_expire, Toast.LENGTH_SHORT).show();
			enableInput();
			return;
		}

		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("estoque[produtoid]", Integer.toString(produto.getID())));
		params.add(new BasicNameValuePair("estoque[quantidade]", quantity.toString()));
	    params.add(new BasicNameValuePair("estoque[precocompra]", price.toString()));
		params.add(new BasicNameValuePair("estoque[tipomovimento]", "Entrada"));
	    // Dates typed as day/month/year are re-sent in year-month-day order. A date parameter is
	    // added only when the field was filled.
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	    if (made != null)
		    params.add(new BasicNameValuePair("estoque[datafabricacao]", sdf.format(made)));
	    if (expire != null)
		    params.add(new BasicNameValuePair("estoque[datavencimento]", sdf.format(expire)));

		showProgressBar(R.string.inserting_stock);
		// The tag must match the strings compared in onRequestSuccess and onRequestError, or the
		// response reaches no handler.
		request = new AsyncRequest(this, new JsonRequest(getResourceManager().getHttpContext(), 3000), "/app/estoque/");
		request.doPost(getResourceManager().getSettings().makeUrl("/app/estoque/"), params, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// parseActivityResult returns null for results that are not from the scanner, and those go
		// to super. Null contents means the scan was cancelled and is ignored.
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (result != null) {
			if (result.getContents() != null) {
				EditText txt = findViewById(R.id.et_product_code);
				String code = result.getContents();
				txt.setText(code);
				findProduct(code);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	private void disableInput() {
		ImageButton ib = findViewById(R.id.ib_search);
		ib.setEnabled(false);

		Button btn = findViewById(R.id.btn_insert);
		btn.setEnabled(false);
	}

	private void enableInput() {
		ImageButton ib = findViewById(R.id.ib_search);
		ib.setEnabled(true);

		Button btn = findViewById(R.id.btn_insert);
		btn.setEnabled(true);
	}

	private void showProgressBar(int title) {
		ViewGroup vgLayout = findViewById(R.id.loading_layout);
		// The container is emptied before inflating, so repeated calls show a single progress
		// frame rather than stacking them.
		vgLayout.removeAllViews();
		vgLayout.addView(getLayoutInflater().inflate(R.layout.frame_progressbar, vgLayout, false));
		TextView txtTitle = findViewById(R.id.textLoadingTitle);
		txtTitle.setText(title);
		TextView rodape = findViewById(R.id.tv_config);
		rodape.setVisibility(View.GONE);
	}

	private void hideProgressbar() {
		ViewGroup vgLayout = findViewById(R.id.loading_layout);
		vgLayout.removeAllViews();
	}

	private void findProduct(String text) {
		disableInput();
		showProgressBar(R.string.searching_product);

		// The search is sent as busca together with the fixed flags primeiro=1 and estoque=1.
		request = new AsyncRequest(this, new JsonRequest(getResourceManager().getHttpContext(), 3000), "/app/produto/procurar");
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("busca", text));
		params.add(new BasicNameValuePair("primeiro", "1"));
		params.add(new BasicNameValuePair("estoque", "1"));
		request.doGet(getResourceManager().getSettings().makeUrl("/app/produto/procurar"), params, this, true);
	}

	@Override
	public void onRequestSuccess(AsyncRequest request, JSONObject response) {
		this.request = null;

		// The tag chooses the handler, and a response with any other tag is dropped without a
		// handler.
		if ("/app/estoque/".equals(request.getTag()))
			insertStockResult(response);
		else if ("/app/produto/procurar".equals(request.getTag()))
			showProducts(response);

	}

	private void insertStockResult(JSONObject json) {
		try {
			// Any status other than "ok" is turned into an exception carrying the server's msg,
			// which the catch below shows as a toast.
			if (!json.getString("status").equals("ok"))
				throw new Exception(json.getString("msg"));

			// Set only after the server accepted the entry, so the last-product label never names
			// a failed insert.
			lastProduto = produto;

			Toast.makeText(getBaseContext(), getResources().getString(R.string.inserted_product, produto.getDescricao()), Toast.LENGTH_LONG).show();

			newStock();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("GrandChef", "Estoque: Falha ao inserir no estoque: " + e.getMessage());
			Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
		}

		// Runs on both success and failure, because the catch does not return.
		hideProgressbar();
		enableInput();
	}

	private void newStock() {
		// Replacing produto with an empty ProdutoEx (ID 0) blocks a second post of the same entry
		// until a new product is found.
		produto = new ProdutoEx();
		fillProduct(produto);

		EditText etQuantity = findViewById(R.id.et_quantity);
		EditText etPrice = findViewById(R.id.et_price);
		EditText etMade = findViewById(R.id.et_made);
		EditText etExpire = findViewById(R.id.et_expire);

		etQuantity.setText("");
		etPrice.setText("");
		etMade.setText("");
		etExpire.setText("");

		ImageButton ib = findViewById(R.id.ib_search);
		// fillProduct has just emptied the code field, so this click sees empty text and opens the
		// scanner for the next item.
		onClick(ib);
	}

	private void showProducts(JSONObject json) {
		try {
			if (!json.getString("status").equals("ok"))
				throw new Exception(json.getString("msg"));

			JSONArray array = json.getJSONArray("produtos");

			List<ProdutoEx> produtos = new ArrayList<>();

			for(int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				ProdutoEx produto = new ProdutoEx(obj);
				produtos.add(produto);
			}

			// Only a single match is selected. No match shows a toast, and several matches change
			// nothing on screen.
			if (produtos.size() == 1) {
				fillProduct(produtos.get(0));
			} else if (produtos.isEmpty()) {
				Toast.makeText(getBaseContext(), R.string.none_product_found, Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("GrandChef", "Estque: Falha ao procurar produto: " + e.getMessage());
			Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
		}

		hideProgressbar();
		enableInput();
	}

	private void fillProduct(ProdutoEx produto) {
		this.produto = produto;

		EditText txt = findViewById(R.id.et_product_code);
		TextView tv = findViewById(R.id.tv_product);
		// An ID of 0 clears the code field instead of showing "0".
		if (produto.getID() != 0)
			txt.setText(String.format(Locale.getDefault(), "%d", produto.getID()));
		else
			txt.setText("");
		tv.setText(produto.getDescricao());

		// Focus goes to quantity only for a real product, so after a scan the user can type the
		// amount at once.
		if (produto.getID() != 0) {
			EditText et = findViewById(R.id.et_quantity);
			et.requestFocus();
		}

		tv = findViewById(R.id.tv_last_product);
		// Refreshed on every call, so the label follows lastProduto after each successful insert.
		tv.setText(lastProduto.getDescricao());
	}

	@Override
	public void onRequestError(AsyncRequest request, String message) {
		this.request = null;

		if ("/app/estoque/".equals(request.getTag())) {
			Log.d("GrandChef", "Estoque: Falha ao inserir no estoque");
			hideProgressbar();
			enableInput();
		} else if ("/app/produto/procurar".equals(request.getTag())) {
			Log.d("GrandChef", "Estoque: Falha ao procurar produto");
			hideProgressbar();
			enableInput();
		}

		// Shown for every failure, including a tag neither branch above matched. In that case the
		// buttons stay disabled.
		Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRequestRestore(AsyncRequest request) {
		// Takes back a request that was still running, so its later callback still finds
		// this.request.
		this.request = request;
		Log.d("GrandChef", "Estoque: Restaurou o request");
	}
}
