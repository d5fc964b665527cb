/*
 * Shows one product being added to a table or tab order: its description, unit price, image, the
 * packages already chosen for a package product, and, for products of type "Composicao", a grid of
 * compositions loaded from the server that the user can toggle. The Local, the product and, for
 * "Pacote" products, the PacoteMontado come from the launching Intent; mountedPkg is the shared
 * state that composition toggles change and that every price calculation adds to the product's
 * sale price. The quantity field accepts an integer, a decimal or a fraction, and the plus and
 * minus buttons step it. Each text change recalculates the total. Adding writes the ordered line
 * and its formations through the DAOs on a worker thread and finishes with RESULT_OK; tapping a
 * chosen package finishes with RESULT_CANCELED instead.
 */
package br.com.fenmedor.grandchef;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.fenmedor.grandchef.adapters.ComposicaoAdapter;
import br.com.fenmedor.grandchef.adapters.PacoteAdapter;
import br.com.fenmedor.grandchef.classes.Formacao;
import br.com.fenmedor.grandchef.classes.Local;
import br.com.fenmedor.grandchef.classes.Mesa;
import br.com.fenmedor.grandchef.classes.ex.ComposicaoEx;
import br.com.fenmedor.grandchef.classes.ex.PacoteEx;
import br.com.fenmedor.grandchef.classes.ex.ProdutoEx;
import br.com.fenmedor.grandchef.classes.ex.ProdutoPedidoEx;
import br.com.fenmedor.grandchef.classes.util.PacoteMontado;
import br.com.fenmedor.grandchef.dao.FormacaoDAO;
import br.com.fenmedor.grandchef.dao.ProdutoPedidoDAO;
import br.com.fenmedor.grandchef.db.DatabaseHelper;
import br.com.fenmedor.grandchef.helper.ResourceManager;
import br.com.fenmedor.grandchef.settings.CustomApplication;
import br.com.fenmedor.grandchef.tasks.AsyncRequest;
import br.com.fenmedor.grandchef.tasks.JsonRequest;
import br.com.fenmedor.grandchef.tasks.RequestListener;
import br.com.fenmedor.grandchef.util.Rational;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProductActivity extends AppCompatActivity
    implements View.OnClickListener, RequestListener, AdapterView.OnItemClickListener, TextWatcher
{
    /**
     * Intent extra keys. The product extra must always be present because onCreate dereferences it
     * at once; the assembly extra is read only when the product type is "Pacote".
     */
    public static final String TAG_PRODUTO = "Produto";
    public static final String TAG_MONTAGEM = "Montagem";

    /**
     * Request that lists compositions; onRequestRestore replaces it with the restored instance
     * when the application re-attaches this activity.
     */
    private AsyncRequest composedRequest;
    private ProdutoPedidoDAO produtoPedidoDAO;
    private FormacaoDAO formacaoDAO;
    private Local local;
    private ProdutoEx produto;
    /**
     * Package assembly whose totals are added to the product's sale price in updatePrice,
     * onValueChange and addProduct, and which composition clicks modify.
     */
    private PacoteMontado mountedPkg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // Turns on nested scrolling for the main content view.
        ViewCompat.setNestedScrollingEnabled(findViewById(R.id.main_content), true);

        DatabaseHelper helper = new DatabaseHelper(this);
        produtoPedidoDAO = new ProdutoPedidoDAO(helper);
        formacaoDAO = new FormacaoDAO(helper);

        // When the activity is recreated, the resource manager is restored from saved state; on a
        // first start it reads the launching Intent's extras.
        if (savedInstanceState != null)
            getResourceManager().onCreate(savedInstanceState);
        else
            getResourceManager().onCreate(getIntent().getExtras());

        // The "Local" extra is required as well: setTitle below dereferences it.
        local = (Local)getIntent().getSerializableExtra("Local");
        produto = (ProdutoEx)getIntent().getSerializableExtra(TAG_PRODUTO);
        // Other product types get an empty assembly, so the later calls on mountedPkg need no null
        // checks.
        if (produto.getTipo().equals("Pacote"))
            mountedPkg = (PacoteMontado)getIntent().getSerializableExtra(TAG_MONTAGEM);
        else
            mountedPkg = new PacoteMontado();

        setTitle(local.getNome());

        TextView descricao = findViewById(R.id.tv_descricao);
        EditText edit = findViewById(R.id.et_quantity);
        // The listener is attached before setText("1"), so that write fires afterTextChanged and
        // fills the total on start. Moving it after the setText would leave the total empty until
        // the first edit.
        edit.addTextChangedListener(this);
        edit.setText("1");
        EditText observacao = findViewById(R.id.et_observacao);
        FloatingActionButton btn = findViewById(R.id.bt_adicionar);
        btn.setOnClickListener(this);
        // Pressing Done on the note field passes the note's own view to onClick, whose
        // et_observacao case adds the product just like the button. Returning false keeps the
        // keyboard's default handling.
        observacao.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    ProductActivity.this.onClick(v);

                return false;
            }
        });
        ImageButton minusBtn = findViewById(R.id.ib_minus);
        minusBtn.setOnClickListener(this);
        ImageButton plusBtn = findViewById(R.id.ib_plus);
        plusBtn.setOnClickListener(this);

        // updatePrice shows only the unit price; the total was already written by the listener
        // above.
        descricao.setText(mountedPkg.getDescricao(produto));
        updatePrice();

        RequestBuilder<Drawable> builder;
        ImageView imagemProduto = findViewById(R.id.iv_produto);
        // With no image URL the placeholder drawable itself is loaded. Otherwise the product's URL
        // is resolved through the settings' makeUrl.
        if (produto.getImagemURL() == null)
            builder = Glide.with(this).load(R.drawable.ic_package_variant_grey600_48dp);
        else
            builder = Glide.with(this).load(getResourceManager().getSettings()
                    .makeUrl(produto.getImagemURL()));

        RequestOptions options = new RequestOptions().placeholder(R.drawable.ic_package_variant_grey600_48dp);
        builder.apply(options).into(imagemProduto);

        // Both grids share one click handler, and onItemClick tells them apart by the parent's id.
        AbsListView adicionaisView = findViewById(R.id.gv_adictional);
        adicionaisView.setOnItemClickListener(this);
        AbsListView formation = findViewById(R.id.gv_formation);
        formation.setOnItemClickListener(this);

        showFormation();
        listCompositions();
    }

    /**
     * Collects the selected packages of every group, in group order, into one flat list for the
     * formation grid.
     */
    private void showFormation() {
        List<PacoteEx> pacotes = new ArrayList<>();
        for (int i = 0; i < mountedPkg.getGrupos().size(); ++i)
            pacotes.addAll(mountedPkg.getSelectedPackages(i));

        AbsListView gridView = findViewById(R.id.gv_formation);
        PacoteAdapter pacoteAdapter = new PacoteAdapter(gridView.getContext(), pacotes,
                getResourceManager(), true);
        gridView.setAdapter(pacoteAdapter);

        LinearLayout la = findViewById(R.id.layout_formation);
        // The whole formation section is hidden when no package is selected.
        if (pacotes.size() > 0)
            la.setVisibility(View.VISIBLE);
        else
            la.setVisibility(View.GONE);
    }

    /**
     * Unit price is the sale price plus mountedPkg.getTotal(), formatted with the preco_formato
     * string under the French locale, so the decimal separator is a comma.
     */
    private void updatePrice() {
        TextView preco = findViewById(R.id.tv_preco);
        preco.setText(String.format(Locale.FRANCE,
                getResources().getString(R.string.preco_formato),
                produto.getPrecoVenda().add(mountedPkg.getTotal()).doubleValue()));
    }
    /**
     * Only "Composicao" products query the server; every other type just hides the additions
     * section.
     */
    private void listCompositions() {
        if (!produto.getTipo().equals("Composicao")) {
            hideCompositions();
            return;
        }

        // The path passed here is the same string the request callbacks compare with src.getTag()
        // to route responses.
        composedRequest = new AsyncRequest(this, new JsonRequest(
                getResourceManager().getHttpContext()),"/app/composicao/listar");

        // Asks for this product's compositions, with selecionaveis and adicionais both set to 1.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("produto", Integer.toString(produto.getID())));
        params.add(new BasicNameValuePair("selecionaveis", "1"));
        params.add(new BasicNameValuePair("adicionais", "1"));
        composedRequest.doGet(getResourceManager().getSettings()
                .makeUrl("/app/composicao/listar"), params, this, true);
    }
    private void showCompositions(List<ComposicaoEx> list) {
        LinearLayout la = findViewById(R.id.layout_adictional);
        AbsListView gridView = findViewById(R.id.gv_adictional);
        ComposicaoAdapter cpAdapter = new ComposicaoAdapter(gridView.getContext(), list, getResourceManager());
        gridView.setAdapter(cpAdapter);

        la.setVisibility(View.VISIBLE);
    }
    private void hideCompositions() {
        LinearLayout la = findViewById(R.id.layout_adictional);
        la.setVisibility(View.GONE);
    }
    /**
     * Any status other than "ok" is turned into an exception carrying the server's "msg". The
     * catch below logs it and shows it in a toast, so a failed response leaves the section as it
     * was.
     */
    private void fillComposed(JSONObject jObj) {
        try {
            String status = jObj.getString("status");
            if (!status.equals("ok"))
                throw new Exception(jObj.getString("msg"));

            JSONArray jArray = jObj.getJSONArray("composicoes");
            List<ComposicaoEx> composicoes = new ArrayList<>();

            // A fresh empty PacoteEx serves as the root package for the lookup. onItemClick
            // toggles compositions against a fresh root in the same way.
            PacoteEx pacote = new PacoteEx();
            for (int i = 0; i < jArray.length(); ++i) {
                JSONObject jComposicao = jArray.getJSONObject(i);
                ComposicaoEx composicao = new ComposicaoEx(jComposicao);
                composicao.setChecked(mountedPkg.isComposicaoSelecionada(pacote, composicao));

                composicoes.add(composicao);
            }

            // An empty list hides the section instead of showing an empty grid.
            if (composicoes.size() == 0)
                hideCompositions();
            else
                showCompositions(composicoes);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("GrandChef", "Produto: Falha ao preencher composicões: " + e.getMessage());
            Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The activity detaches from CustomApplication when its state is saved and attaches again in
     * onRestoreInstanceState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        ((CustomApplication)getApplication()).detach(this);
    }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        ((CustomApplication)getApplication()).attach(this);
    }
    private ResourceManager getResourceManager() {
        return ((CustomApplication)getApplication()).getResourceManager();
    }

    /**
     * The toolbar's up arrow behaves like the back button.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Parses the quantity field. Empty text gives 0. "3/4" gives 0.75. "/4" gives 0 because the
     * numerator stays 0. "3/" gives 3 because split drops the empty tail, leaving divisor 1. ".5"
     * gives 0.5. Text that fails the pattern, such as "1,5" or "abc", gives 0. A part that fails
     * to parse is printed and keeps its default.
     */
    private double getEditValue() {
        EditText edit = findViewById(R.id.et_quantity);
        String valueText = edit.getText().toString();

        if (TextUtils.isEmpty(valueText))
            return 0;

        double amount = 0;
        double divisor = 1;
        if (valueText.contains("/")) {
            String[] amountText = valueText.split("/");
            try {
                if (amountText.length > 0 && amountText[0].length() > 0)
                    amount = Double.valueOf(amountText[0]);
            } catch(Exception e){ e.printStackTrace();}
            try {
                if (amountText.length == 2 && amountText[1].length() > 0)
                    divisor = Double.valueOf(amountText[1]);
            } catch(Exception e){ e.printStackTrace();}
        } else {
            try {
                if (valueText.matches("([0-9]*)(\\.\\d+)?"))
                    amount = Double.valueOf(valueText);
            } catch(Exception e){ e.printStackTrace();}
        }

        return amount / divisor;
    }
    /**
     * Steps the quantity by one click. count < 0 means minus and anything else means plus. The
     * text is parsed into amount and divisor with the same rules as getEditValue.
     */
    private void changeEditValue(int count) {
        EditText edit = findViewById(R.id.et_quantity);
        String valueText = edit.getText().toString();

        double amount = 0;
        double divisor = 1;
        if (valueText.contains("/")) {
            String[] amountText = valueText.split("/");
            try {
                if (amountText.length > 0 && amountText[0].length() > 0)
                    amount = Double.valueOf(amountText[0]);
            } catch(Exception e){ e.printStackTrace();}
            try {
                if (amountText.length == 2 && amountText[1].length() > 0)
                    divisor = Double.valueOf(amountText[1]);
            } catch(Exception e){ e.printStackTrace();}
        } else {
            try {
                if (valueText.matches("([0-9]*)(\\.\\d+)?"))
                    amount = Double.valueOf(valueText);
            } catch(Exception e){ e.printStackTrace();}
        }
        // For indivisible products the divisor is forced to 1 after each step and the result is
        // written as a plain integer.
        boolean indivisivel = !produto.isDivisivel();

        if (count < 0) {
            // True for plain integers and for whole fractions such as "1/3". Minus on "3" gives
            // "2". On "1" the divisor grows instead, giving 1/2, then 1/3, up to 1/5, where it
            // stops because 6 > 5.
            if (amount == (int)amount && divisor == (int)divisor) {
                if ((int)amount > 1)
                    --amount;
                else
                    // Se já não pode diminuir a unidade, aumenta o divisor
                    if (Math.round(divisor + 1) <= 5)
                        ++divisor;
            } else {
                // Decimal input. An indivisible product drops a whole unit. A divisible one goes
                // down by 0.05, so "0.75" becomes 0.70 and is written as "0.70".
                if (indivisivel) // Não divisivel então diminui a unidade
                    amount = Math.round(amount - 1);
                else { // Se é divisivel então diminui 1/20
                    if (amount > 1d / 20d)
                        amount -= 1d / 20d;
                    else
                        divisor += 2;
                }
            }

            // Lower bound: after a minus step, an amount that rounds below 1 is set to 1. For a
            // divisible product, minus on an empty field therefore ends at amount 1 over divisor
            // 2.
            if (indivisivel)
                divisor = 1;
            if (Math.round(amount) < 1)
                amount = 1;
        } else {
            // Plus on a whole fraction first shrinks the divisor: "1/3" becomes 1/2, then 1/1.
            // With divisor 1 the amount grows, so "2" becomes "3".
            if (amount == (int)amount && divisor == (int)divisor) {
                if ((int)divisor > 1)
                    --divisor;
                else
                    ++amount;
            } else {
                if (indivisivel) // Não divisivel então aumenta a unidade
                    amount = Math.round(amount + 1);
                else { // Se é divisivel então aumenta 1/20
                    // For a divisible decimal with divisor below 2 the step is +0.05, so "0.75"
                    // becomes "0.80". A larger divisor is decreased instead.
                    if (divisor < 2)
                        amount += 1d / 20d;
                    else
                        --divisor;
                }
            }

            if (indivisivel)
                divisor = 1;
            // A zero divisor, as in "5/0", is reset to 1 before output. That text goes through the
            // whole-number branch as amount 6, so it ends as 6 over 1.
            if (Double.compare(divisor, 0) == 0)
                divisor = 1;
        }
        // Indivisible products always show a plain integer. Other products are written as a
        // Rational of whole numerator and denominator, or else as a decimal, stepped by 1/20.
        if (indivisivel)
            edit.setText(String.format(Locale.getDefault(), "%d", (int)amount));
        else if (amount == (long)amount && divisor == (long)divisor)
            edit.setText(new Rational((long)amount, (long)divisor).toString());
        else
            edit.setText(String.format(Locale.US, "%.2f", amount / divisor));
    }

    // Chamado toda vez que o valor do edittext é alterado ou atualizado
    public void onValueChange() {
        // Faz a multiplicação do total com o valor do edittext
        TextView total = findViewById(R.id.tv_total);
        // Total is the unit price, as in updatePrice, times the parsed quantity, so an empty or
        // unreadable field shows a total of zero.
        double value = getEditValue();
        total.setText(String.format(Locale.FRANCE,
                getResources().getString(R.string.preco_formato),
                produto.getPrecoVenda().add(mountedPkg.getTotal()).doubleValue() * value));
    }
    /**
     * Builds the order line for a Mesa, with the mesa ID, or otherwise for a Comanda, with the
     * comanda ID.
     */
    private void addProduct(final double quantidade, String obs) {
        final ProdutoPedidoEx produtoPedido = new ProdutoPedidoEx();

        if (local instanceof Mesa) {
            produtoPedido.setTipo("Mesa");
            produtoPedido.setMesaID(local.getID());
        }
        else {
            produtoPedido.setTipo("Comanda");
            produtoPedido.setComandaID(local.getID());
        }

        produtoPedido.setProdutoID(produto.getID());
        produtoPedido.setProdutoDescricao(produto.getDescricao());
        produtoPedido.setProdutoTipo(produto.getTipo());
        produtoPedido.setProdutoConteudo(produto.getConteudo());
        // Details text comes from the assembly using a fresh root package. It is merged with the
        // note as "details, note"; either one alone is used as is, and when both are empty no
        // details are set.
        PacoteEx pacotePai = new PacoteEx();
        String produtoDetalhes = mountedPkg.getDetalhes(pacotePai);
        if (TextUtils.isEmpty(obs) && !TextUtils.isEmpty(produtoDetalhes))
            produtoPedido.setDetalhes(produtoDetalhes);
        else if (!TextUtils.isEmpty(obs) && TextUtils.isEmpty(produtoDetalhes))
            produtoPedido.setDetalhes(obs);
        else if (!TextUtils.isEmpty(obs) && !TextUtils.isEmpty(produtoDetalhes))
            produtoPedido.setDetalhes(produtoDetalhes + ", " + obs);

        // Package products take their line description from the assembly rather than from the
        // product.
        if (produto.getTipo().equals("Pacote"))
            produtoPedido.setDescricao(mountedPkg.getDescricao(produto));

        produtoPedido.setUnidadeSigla(produto.getUnidade());
        produtoPedido.setQuantidade(quantidade);
        // The stored price adds mountedPkg.getPacoteTotal(), while the on-screen prices add
        // getTotal(). The sale price is copied from the price just set.
        produtoPedido.setPreco(produto.getPrecoVenda().add(mountedPkg.getPacoteTotal()));
        produtoPedido.setPrecoVenda(produtoPedido.getPreco());

        produtoPedido.setProdutoDataAtualizacao(produto.getDataAtualizacao());
        produtoPedido.setImagemURL(produto.getImagemURL());
        produtoPedido.setDataHora(new Date());

        // Database writes run off the UI thread. The line is inserted first, and its formations
        // are then written with produtoPedido.getID(). For package products, each child line from
        // getProdutosPedidos is inserted before its own formations, which use that child's ID.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ProductActivity.this.produtoPedidoDAO.insert(produtoPedido);

                PacoteEx rootPackage = new PacoteEx();
                // The root package counts as one unit when its formations are generated.
                rootPackage.setQuantidade(1);
                for (Formacao formacao : mountedPkg.getFormacoes(rootPackage, produtoPedido.getID()))
                    formacaoDAO.insert(formacao);

                if (produto.getTipo().equals("Pacote")) {
                    List<Pair<PacoteEx, ProdutoPedidoEx>> produtos = ProductActivity.this.mountedPkg.getProdutosPedidos(produtoPedido);
                    for (Pair<PacoteEx, ProdutoPedidoEx> pair : produtos) {
                        ProdutoPedidoEx clone = pair.second;
                        ProductActivity.this.produtoPedidoDAO.insert(clone);
                        for (Formacao formacao : mountedPkg.getFormacoes(pair.first, clone.getID()))
                            formacaoDAO.insert(formacao);
                    }
                }

                // Only after all inserts does the activity report RESULT_OK and close, back on the
                // UI thread.
                ProductActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }
        }).start();
    }

    /**
     * Plus and minus step the quantity. The note's Done key and the add button both go to the add
     * path.
     */
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.ib_minus:
                changeEditValue(-1);
                break;
            case R.id.ib_plus:
                changeEditValue(1);
                break;
            case R.id.et_observacao:
            case R.id.bt_adicionar:
                // The add button stays disabled while the line is stored, so a second tap or the
                // note's Done key adds no copy.
                View btAdd = findViewById(R.id.bt_adicionar);
                if (!btAdd.isEnabled())
                    break;
                btAdd.setEnabled(false);
                EditText obsText = findViewById(R.id.et_observacao);
                // The quantity is read at tap time from the field, with the same parsing as the
                // displayed total.
                addProduct(getEditValue(), obsText.getText().toString());
                break;
        }
    }

    /**
     * Only the compositions request is handled; responses with any other tag are ignored.
     */
    public void onRequestSuccess(AsyncRequest src, JSONObject result) {
        if (src.getTag().equals("/app/composicao/listar"))
            fillComposed(result);
    }
    /**
     * Only compositions failures are logged, but every error message is shown in a toast.
     */
    public void onRequestError(AsyncRequest src, String message) {
        if (src.getTag().equals("/app/composicao/listar"))
            Log.d("GrandChef", "Produto: Falha ao listar composições: " + message);

        Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
    }
    /**
     * Rebinds the field to the request restored by the application, so the activity keeps its
     * current request object.
     */
    public void onRequestRestore(AsyncRequest src) {
        if (src.getTag().equals("/app/composicao/listar"))
            composedRequest = src;
    }

    /**
     * A tap on a chosen package closes the screen with RESULT_CANCELED and the package under
     * "SelectPackage", so the caller can swap it.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.gv_formation) {
            // Trocar pacote da formação
            PacoteAdapter adapter = (PacoteAdapter)parent.getAdapter();
            PacoteEx changePackage = adapter.getItem(position);

            Intent intent = new Intent();
            intent.putExtra("SelectPackage", changePackage);
            setResult(RESULT_CANCELED, intent);
            finish();
        } else {
            // A tap on a composition flips its check, redraws the grid, and adds it to or removes
            // it from the assembly under a fresh root package. Both prices are refreshed even when
            // the item is null.
            ComposicaoAdapter cpAdapter = (ComposicaoAdapter)parent.getAdapter();
            ComposicaoEx composicao = cpAdapter.getItem(position);

            if (composicao != null) {
                composicao.setChecked(!composicao.isChecked());
                cpAdapter.notifyDataSetChanged();

                // Adiciona como composição raiz o pacote atual
                PacoteEx root = new PacoteEx();
                if (composicao.isChecked())
                    mountedPkg.restoreComposicao(root, composicao);
                else
                    mountedPkg.removeComposicao(root, composicao);
            }

            updatePrice();
            onValueChange();
        }
    }

    /**
     * Every change to the quantity text ends here, whether typed or written by changeEditValue,
     * and recalculates the total.
     */
    public void afterTextChanged(Editable s) { onValueChange();	}
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    public void onTextChanged(CharSequence s, int start, int before, int count) { }
}
