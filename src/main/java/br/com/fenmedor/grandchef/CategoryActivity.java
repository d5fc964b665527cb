/*
 * Android screen that shows the menu categories of one Local as tabs and lets the user find
 * products by typing, by voice or by picking a suggestion, then opens a product, package or cart
 * screen. onCreate restores the shared ResourceManager, reads the Local from the intent, wires the
 * search view and the cart button, and starts the category request. Every server reply comes back
 * through onRequestSuccess or onRequestError, which dispatch on the request tag. The three request
 * fields are re-bound by onRequestRestore after recreation. onResume recounts the cart badge from
 * the local database through the DAO.
 */
package br.com.fenmedor.grandchef;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.fenmedor.grandchef.adapters.CategoryPageAdapter;
import br.com.fenmedor.grandchef.classes.Comanda;
import br.com.fenmedor.grandchef.classes.Local;
import br.com.fenmedor.grandchef.classes.ex.CategoriaEx;
import br.com.fenmedor.grandchef.classes.ex.ProdutoEx;
import br.com.fenmedor.grandchef.dao.ex.ProdutoPedidoDAOEx;
import br.com.fenmedor.grandchef.db.DatabaseHelper;
import br.com.fenmedor.grandchef.helper.ResourceManager;
import br.com.fenmedor.grandchef.settings.CustomApplication;
import br.com.fenmedor.grandchef.suggestion.ProdutoSuggestion;
import br.com.fenmedor.grandchef.tasks.AsyncRequest;
import br.com.fenmedor.grandchef.tasks.JsonRequest;
import br.com.fenmedor.grandchef.tasks.RequestListener;
import br.com.fenmedor.grandchef.util.ResourceListener;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.SearchSuggestionsAdapter;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is itself the listener for the search view, the app bar, the cart button and every
 * AsyncRequest, so all callbacks arrive here and share the fields below.
 */
public class CategoryActivity extends AppCompatActivity implements ResourceListener, FloatingSearchView.OnQueryChangeListener, RequestListener, FloatingSearchView.OnSearchListener, FloatingSearchView.OnHomeActionClickListener, SearchSuggestionsAdapter.OnBindSuggestionCallback, AppBarLayout.OnOffsetChangedListener, FloatingSearchView.OnMenuItemClickListener,  View.OnClickListener {
    private ViewPager viewPager;
    private Local local;
    /**
     * Request tags route replies in onRequestSuccess, onRequestError and onRequestRestore; any tag
     * other than TAG_CATEGORY and TAG_SEARCH_PRODUCT falls to the default branch, which is treated
     * as a single-product fetch.
     */
    private static final String TAG_CATEGORY = "category";
    private static final String TAG_GET_PRODUCT = "get";
    private static final String TAG_SEARCH_PRODUCT = "search";
    /**
     * Held so onRequestRestore can hand back the running request after recreation; searchRequest
     * is also compared by identity to drop late search replies.
     */
    private AsyncRequest categoryRequest;
    private AsyncRequest productRequest;
    private AsyncRequest searchRequest;
    /**
     * Request code used by showProduto; onActivityResult has no case for it, so that result is
     * only logged before reaching super.
     */
    public static final int ADD_PRODUCT_CODE = 2;
    private FloatingSearchView searchView;
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 1;
    private ProdutoPedidoDAOEx produtoPedidoDAOEx;
    /**
     * Last badge count read by updateCart.
     */
    private long itemCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_category);

        // Saved state wins over intent extras, so a recreated activity resumes the ResourceManager
        // from what onSaveInstanceState stored rather than from the launch extras.
        if (savedInstanceState != null) {
            getResourceManager().onCreate(savedInstanceState);
        } else {
            getResourceManager().onCreate(getIntent().getExtras());
        }

        Intent intent = getIntent();
        // The caller must supply this extra, since local is dereferenced a few lines below and
        // throughout the class.
        local = (Local) intent.getSerializableExtra("Local");

        AppBarLayout appBarLayout = findViewById(R.id.appbar);
        // Lets onOffsetChanged move the floating search view together with the collapsing app bar.
        appBarLayout.addOnOffsetChangedListener(this);

        searchView = findViewById(R.id.floating_search_view);
        searchView.setOnQueryChangeListener(this);
        searchView.setOnSearchListener(this);
        searchView.setOnHomeActionClickListener(this);
        searchView.setOnMenuItemClickListener(this);
        searchView.setOnBindSuggestionCallback(this);
        searchView.setSearchBarTitle(local.getNome());
        // With ID 0 the search bar shows no left action; the same ID also keeps this activity open
        // after the cart is shown in onClick.
        if(local.getID() == 0)
            searchView.setLeftActionMode(FloatingSearchView.LEFT_ACTION_MODE_NO_LEFT_ACTION);

        setTitle(local.getNome());

        DatabaseHelper databaseHelper = new DatabaseHelper(this);

        // Used only by updateCart to count the items for the badge.
        produtoPedidoDAOEx = new ProdutoPedidoDAOEx(databaseHelper);

        viewPager = findViewById(R.id.pager);
        // Give the TabLayout the ViewPager
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        FloatingActionButton fab = findViewById(R.id.fab_cart);
        fab.setOnClickListener(this);

        // Runs on every onCreate, including after recreation, so the tabs are always rebuilt from
        // a fresh server reply.
        listarCategorias();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Recounting on each resume makes the badge reflect items added in the product screens or
        // changed in the order screen.
        updateCart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Detaching pairs with attach in onRestoreInstanceState, which only runs when there is
        // saved state to restore.
        super.onSaveInstanceState(outState);

        // Desconectar de qualquer evento onde esteja conectado
        ((CustomApplication) getApplication()).detach(this);

        // Salva dados
        getResourceManager().onSaveInstanceState(outState);

    }

    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Conecta novamente para receber infromacoes
        ((CustomApplication)getApplication()).attach(this);
    }

    private void updateCart()
    {
        String localTipo;
        int mesaId, comandaId;

        // Exactly one of the two ids is non-zero: a Comanda with ID 7 gives ("Comanda", 0, 7),
        // while any other Local with ID 3 gives ("Mesa", 3, 0).
        if(this.local instanceof Comanda) {
            localTipo = "Comanda";
            mesaId = 0;
            comandaId = local.getID();
        }
        else {
            localTipo = "Mesa";
            mesaId = local.getID();
            comandaId = 0;
        }

        TextView cartCount = findViewById(R.id.cart_count);
        itemCount = produtoPedidoDAOEx.getBadgeCount(localTipo, mesaId, comandaId);
        FloatingActionButton fab = findViewById(R.id.fab_cart);
        // Both the button and the count are hidden at zero; INVISIBLE keeps their layout space so
        // nothing shifts when the first item appears.
        fab.setVisibility(itemCount > 0 ? View.VISIBLE : View.INVISIBLE);
        cartCount.setText(String.format(Locale.getDefault(), "%d", itemCount));
        cartCount.setVisibility(itemCount > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    public void showCart()
    {
        Intent intent = new Intent(getApplicationContext(), OrderActivity.class);
        intent.putExtra("Local", this.local);
        // The order screen is opened with Online set to false.
        intent.putExtra("Online", false);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id)
        {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void listarCategorias()
    {
        // A new request object is created per call; the category list is requested with no
        // arguments.
        categoryRequest = new AsyncRequest(this, new JsonRequest(getResourceManager().getHttpContext()), TAG_CATEGORY);
        ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
        categoryRequest.doGet(getResourceManager().getSettings().makeUrl("/app/categoria/listar"), args, this, true);
    }

    @Override
    public void onRequestSuccess(AsyncRequest request, JSONObject object) {
        // The tag chosen at request creation decides which parser handles the JSON.
        switch (request.getTag()){
            case TAG_CATEGORY:
                resultadoCategorias(object);
                break;
            case TAG_SEARCH_PRODUCT:
                // Only the reply to the latest text is shown; an earlier one arriving late is dropped.
                if (request == searchRequest)
                    resultadoSearchProduct(object);
                break;
            default:
                resultadoGetProduct(object);
        }
    }

    private void resultadoCategorias(JSONObject object)
    {
        try {
            // A missing key throws, and a status other than "ok" is turned into an exception
            // carrying the server msg, so every failure ends in the same log and toast.
            String status = object.getString("status");

            if(status.equals("ok"))
            {
                JSONArray jsonCategorias = object.getJSONArray("categorias");
                List<CategoriaEx> listaCategorias = new ArrayList<>();

                for(int i=0; i<jsonCategorias.length(); i++)
                {
                    JSONObject jsonCategoria = jsonCategorias.getJSONObject(i);
                    CategoriaEx categoria = new CategoriaEx(jsonCategoria);
                    listaCategorias.add(categoria);
                }

                // A fresh adapter replaces any earlier one, so the tabs always match the latest
                // category reply.
                CategoryPageAdapter adapter = new CategoryPageAdapter(this.getSupportFragmentManager(), listaCategorias, local);
                viewPager.setAdapter(adapter);
            }
            else {
                throw new Exception(object.getString("msg"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("GrandChef", "Categorias: Falha ao listar categorias: " + e.getMessage());
            Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void resultadoSearchProduct(JSONObject object)
    {
        try {
            String status = object.getString("status");

            // Same status handling as resultadoCategorias, but the catch also hides the search
            // progress.
            if (status.equals("ok")) {
                JSONArray jsonProdutos = object.getJSONArray("produtos");
                String columns[] = new String[2];
                columns[0] = "_id";
                columns[1] = "text";

                Object values[] = new Object[2];
                values[0] = 0;
                values[1] = "default";

                MatrixCursor matrixCursor = new MatrixCursor(columns);
                List<SearchSuggestion> listaProdutos = new ArrayList<>();

                for (int i = 0; i < jsonProdutos.length(); i++) {
                    JSONObject jsonProduto = jsonProdutos.getJSONObject(i);
                    ProdutoEx produto = new ProdutoEx(jsonProduto);
                    values[0] = Integer.valueOf(i);
                    values[1] = produto;
                    matrixCursor.addRow(values);
                    // Each product is wrapped in a ProdutoSuggestion; onBindSuggestion and
                    // onSuggestionClicked cast the suggestions back to this type to reach the
                    // product.
                    listaProdutos.add(new ProdutoSuggestion(produto));
                }

                // Replaces the whole suggestion list with the reply for the latest text.
                searchView.swapSuggestions(listaProdutos);

                Log.d("GrandChef", "Lista: " +  listaProdutos.size());

                // The progress started in onSearchTextChanged is hidden here, and on the error
                // paths.
                searchView.hideProgress();
            } else {
                throw new Exception(object.getString("msg"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("GrandChef", "Categorias: Falha ao procurar produtos: " + e.getMessage());
            Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            searchView.hideProgress();
        }
    }

    private void resultadoGetProduct(JSONObject object)
    {
        try {
            String status = object.getString("status");

            if (status.equals("ok")) {
                JSONArray jsonProdutos = object.getJSONArray("produtos");
                // Only the first product is used, matching the "primeiro" flag sent in
                // onQueryTextSubmit; an empty list opens nothing and shows no message.
                if (jsonProdutos.length() > 0)
                {
                    JSONObject jsonProduto = jsonProdutos.getJSONObject(0);
                    ProdutoEx produto = new ProdutoEx(jsonProduto);
                    showProduto(produto);
                }
            } else {
                throw new Exception(object.getString("msg"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("GrandChef", "Categorias: Falha ao obter o produto: " + e.getMessage());
            Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void showProduto(ProdutoEx produto)
    {
        Intent intent;

        // A product whose tipo is "Pacote" opens PackageActivity; every other tipo opens
        // ProductActivity, both with the Local and the product as extras.
        if(produto.getTipo().equals("Pacote"))
            intent = new Intent(this, PackageActivity.class);
        else
            intent = new Intent(this, ProductActivity.class);

        intent.putExtra("Local", local);
        intent.putExtra("Produto", produto);
        startActivityForResult(intent, ADD_PRODUCT_CODE);
    }

    @Override
    public void onRequestError(AsyncRequest request, String error) {
        // Category errors are shown as a toast, search errors only hide the progress, and
        // product-fetch errors are only logged; the search branch does not check identity, so any
        // search error hides the progress.
        switch (request.getTag()){
            case TAG_CATEGORY:
                Log.d("GrandChef", "Categorias: Falha ao solicitar listagem das categorias: " + error);
                Toast.makeText(getBaseContext(), error, Toast.LENGTH_SHORT).show();
                break;
            case TAG_SEARCH_PRODUCT:
                Log.d("GrandChef", "Categorias: Falha ao procurar produto: " + error);
                searchView.hideProgress();
                break;
            default:
                Log.d("GrandChef", "Categorias: Falha ao obter produto: " + error);
        }
    }

    @Override
    public void onRequestRestore(AsyncRequest request) {
        // After recreation the running requests are re-bound to the fields, which keeps the
        // identity check in onRequestSuccess matching the restored search request.
        switch (request.getTag()){
            case TAG_CATEGORY:
                categoryRequest = request;
                break;
            case TAG_SEARCH_PRODUCT:
                searchRequest = request;
                break;
            default:
                productRequest = request;
        }
    }

    @Override
    public ResourceManager getResourceManager() {
        return ((CustomApplication)getApplication()).getResourceManager();
    }

    /**
     * Reached from the search action and from voice results; an empty query sends nothing.
     */
    public void onQueryTextSubmit(String query) {
        if(query.isEmpty())
            return;

        // Get Produto
        productRequest = new AsyncRequest(this, new JsonRequest(getResourceManager().getHttpContext()), TAG_GET_PRODUCT);
        ArrayList<NameValuePair> args = new ArrayList<>();
        args.add(new BasicNameValuePair("busca", query));
        // Asks the server for the first match only; the reply goes to resultadoGetProduct through
        // the default tag branch.
        args.add(new BasicNameValuePair("primeiro", "1"));

        productRequest.doGet(getResourceManager().getSettings().makeUrl("/app/produto/procurar"), args, this, true);
    }

    @Override
    public void onSearchTextChanged(String oldQuery, String newQuery) {
        // Suggestions are cleared only when text was deleted down to empty, for example "pa" to
        // ""; in every other case, including empty to empty, a search request is sent with the new
        // text.
        if (!oldQuery.equals("") && newQuery.equals("")) {
            searchView.clearSuggestions();
        } else {
            // The progress shown here is hidden by resultadoSearchProduct or onRequestError.
            searchView.showProgress();
            Log.d("GrandChef", "Categorias: onQueryTextChange(" + newQuery + ")");

            // Each keystroke starts a new request and replaces the previous field. Earlier
            // requests are not cancelled, and their replies are dropped on arrival.
            searchRequest = new AsyncRequest(this, new JsonRequest(getResourceManager().getHttpContext()), TAG_SEARCH_PRODUCT);
            ArrayList<NameValuePair> args = new ArrayList<>();
            args.add(new BasicNameValuePair("busca", newQuery));
            searchRequest.doGet(getResourceManager().getSettings().makeUrl("/app/produto/procurar"), args, this, true);
        }
    }

    @Override
    public void onSearchAction(String currentQuery) {
        onQueryTextSubmit(currentQuery);
    }

    @Override
    public void onSuggestionClicked(SearchSuggestion searchSuggestion) {
        Log.d("GrandChef", "onSuggestionClicked");
        // Safe to cast because resultadoSearchProduct is the only place that fills the suggestion
        // list.
        ProdutoSuggestion suggestion = (ProdutoSuggestion) searchSuggestion;

        ProdutoEx produto = suggestion.getProduto();

        // Focus is cleared first so the suggestion panel closes before the product screen opens.
        searchView.clearSearchFocus();

        showProduto(produto);

    }

    @Override
    public void onHomeClicked() {
        finish();
    }

    @Override
    public void onBindSuggestion(View suggestionView, ImageView leftIcon, TextView textView, SearchSuggestion item, int itemPosition) {
        ProdutoSuggestion suggestion = (ProdutoSuggestion) item;
        ProdutoEx produto = suggestion.getProduto();
        textView.setText(produto.getDescricao());

        RequestBuilder<Drawable> requestBuilder;

        // A product with no image URL shows the local package icon; otherwise the relative path is
        // made absolute with makeUrl, and the same icon is used as the placeholder while the image
        // loads.
        if(produto.getImagemURL() == null)
            requestBuilder = Glide.with(this)
                    .load(R.drawable.ic_package_variant_grey600_48dp);
        else
            requestBuilder = Glide.with(this).load(getResourceManager().getSettings().makeUrl(produto.getImagemURL()));

        requestBuilder
            .apply(new RequestOptions().placeholder(R.drawable.ic_package_variant_grey600_48dp))
            .into(leftIcon);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // The offset runs from 0 down to minus the scroll range as the bar collapses, so
        // translating by it keeps the search view aligned with the bar.
        searchView.setTranslationY(offset);
    }

    @Override
    public void onActionMenuItemSelected(MenuItem item) {
        // Only the mic menu item is handled; it starts free-form speech recognition with a prompt
        // asking for the product name.
        if (item.getItemId() == R.id.action_mic) {
            try {
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getResources().getString(R.string.fale_nome_produto));
                // The recognized text comes back in onActivityResult under
                // VOICE_RECOGNITION_REQUEST_CODE.
                startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
            } catch (ActivityNotFoundException e) {
                // Voice recognition unavailable: open the store page of the Google app
                try {
                    // The store app link is tried first; if nothing can open it, the same page is
                    // opened through the web URL.
                    String packageName = "com.google.android.googlequicksearchbox";
                    this.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("market://details?id" + "=" + packageName)));
                } catch (ActivityNotFoundException notFound) {
                    this.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("https://play.google.com/store/apps/details?id"
                                    + "=" + "com.google.android.googlequicksearchbox")));
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every result is logged, including codes that no case below handles.
        Log.d("GrandChef", "CategoryActivity: onActivityResult(ADD_PRODUCT_CODE) - requestCode: "+requestCode+" - resultCode: " + resultCode);

        switch(requestCode)
        {
            case VOICE_RECOGNITION_REQUEST_CODE:
                if(resultCode == RESULT_OK) {
                    // The recognizer returns candidate texts ordered best first, so only the first
                    // one is used.
                    ArrayList<String> texts = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                        if (texts.size() > 0) {
                            String text = texts.get(0);

                            // Corrige o texto
                            text = text.replace('-', ' ');

                            Toast.makeText(getBaseContext(), text, Toast.LENGTH_SHORT).show();
                            // Submitting goes through the single-product fetch, so a match opens
                            // its product screen directly.
                            onQueryTextSubmit(text);
                        } else
                            Toast.makeText(getBaseContext(), R.string.none_product_found, Toast.LENGTH_SHORT).show();
                }

                break;
        }

        // Called for every request code, handled or not.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id)
        {
            case R.id.fab_cart:
                showCart();

                // After the cart opens, this screen closes unless the Local has ID 0, in which
                // case it stays in the back stack.
                if(local.getID() != 0)
                    finish();

                break;
        }
    }
}
