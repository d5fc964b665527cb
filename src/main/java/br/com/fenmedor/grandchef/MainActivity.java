/*
 * Home screen shown after login. It builds a grid of options filtered by the permissions in the
 * stored Acesso and opens the matching activity when one is tapped. Each IconOption carries a
 * numeric id that onItemClick switches on, so the ids given in onCreate must match the cases
 * there. Activities that need the session get the cookies copied into their intent. The options
 * menu offers guest mode and logout, which returns to LoginActivity.
 */
package br.com.fenmedor.grandchef;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import br.com.fenmedor.grandchef.adapters.IconAdapter;
import br.com.fenmedor.grandchef.classes.Mesa;
import br.com.fenmedor.grandchef.classes.util.IconOption;
import br.com.fenmedor.grandchef.helper.ResourceManager;
import br.com.fenmedor.grandchef.settings.CustomApplication;

public class MainActivity extends AppCompatActivity implements OnItemClickListener {
	/**
	 * TAG is the log tag also used by LoginActivity; LOCAL_ORDER is the extra key for the Mesa
	 * passed to CategoryActivity.
	 */
	public static final String TAG = "GrandChef";
	public static final String LOCAL_ORDER = "Local";
	public static final String ONLINE_LIST = "Online";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Saved state takes priority over the intent extras when restoring ResourceManager, as in
		// LoginActivity.
		if(savedInstanceState != null)
			getResourceManager().onCreate(savedInstanceState);
		else
			getResourceManager().onCreate(getIntent().getExtras());

		setSupportActionBar(findViewById(R.id.toolbar));
		GridView grid = findViewById(R.id.grid_view);
		ViewCompat.setNestedScrollingEnabled(grid, true);
		IconAdapter adapter = new IconAdapter(getApplicationContext());

		// Each option appears only when the access holds the named permission, and the menu option
		// with id 7 is always added last. For example, an access holding only "Estoque" yields
		// stock followed by menu.
		if(getResourceManager().getAccess().has("PedidoMesa")) {
			IconOption item = new IconOption(4, R.drawable.ic_layers_grey600_48dp, R.string.mesas);
			adapter.add(item);
		}
		if(getResourceManager().getAccess().has("PedidoComanda")) {
			IconOption item = new IconOption(5, R.drawable.ic_account_card_details_grey600_48dp, R.string.comandas);
			adapter.add(item);
		}
		if(getResourceManager().getAccess().has("Estoque")) {
			IconOption item = new IconOption(6, R.drawable.ic_package_variant_grey600_48dp, R.string.stock);
			adapter.add(item);
		}
		if(getResourceManager().getAccess().has("RelatorioFluxo")) {
			IconOption item = new IconOption(8, R.drawable.ic_finance_grey600_48dp, R.string.visao_geral);
			adapter.add(item);
		}

		IconOption item = new IconOption(7, R.drawable.ic_book_open_page_variant_grey600_48dp, R.string.cardapio);
		adapter.add(item);
		
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
	}
	
	private ResourceManager getResourceManager() {
		return ((CustomApplication)getApplication()).getResourceManager();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		((CustomApplication)getApplication()).detach(this);
		getResourceManager().onSaveInstanceState(outState);
		
	}
	
	@Override
	public void onRestoreInstanceState(Bundle state) {
		((CustomApplication)getApplication()).attach(this);
		super.onRestoreInstanceState(state);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.action_guest_mode:
			startGuestMode();
			break;
		case R.id.action_logout:
			getResourceManager().logout();
			Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
			// With CLEAR_TOP, a LoginActivity already in the task is brought forward and the
			// activities above it are closed.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		}
        // Returns true for every item, including unmatched ones, so all selections count as
        // handled.
        return true;
	}

	private void startGuestMode() {
		Mesa local = new Mesa();
		local.setID(0);
		local.setNome(getResources().getString(R.string.cardapio));
		
		Intent i = new Intent(getApplicationContext(), CategoryActivity.class);
		i.putExtra(LOCAL_ORDER, local);
		startActivity(i);
	}
	
	private void startDashboard() {
		Intent i = new Intent(getApplicationContext(), DashboardActivity.class);
		startActivity(i);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Switches on the option id rather than the position, because the grid order depends on
		// which permissions were granted.
		int action = ((IconOption)parent.getAdapter().getItem(position)).getId();
		switch (action) {
		// The dashboard and the menu open without cookies, while stock, cards and tables receive
		// them.
		case 8:
			startDashboard();
			break;
		case 7:
			startGuestMode();
			break;
		case 6:
			Intent i = new Intent(getApplicationContext(), StockActivity.class);
			getResourceManager().saveCookies(i);
			startActivity(i);
			break;
		case 5:
			i = new Intent(getApplicationContext(), CardActivity.class);
			getResourceManager().saveCookies(i);
			startActivity(i);
			break;
		case 4:
			i = new Intent(getApplicationContext(), TableActivity.class);
			getResourceManager().saveCookies(i);
			startActivity(i);
			break;
		}
	}
}
