/*
 * Builds a package product step by step, one group of options at a time, from three chained server
 * requests that onRequestSuccess dispatches by tag: the groups reply triggers the options request,
 * and the options reply shows the first group. Taps, the quantity dialog and the extras grid all
 * change the shared PacoteMontado, then refresh the list. groupIndex marks the group on screen,
 * and every selection call applies to it. The continue button advances past groups with nothing to
 * offer and, after the last one, hands the product and the assembled package to ProductActivity.
 * An OK result there finishes this activity with OK too.
 */
package br.com.fenmedor.grandchef;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.fenmedor.grandchef.adapters.ComposicaoAdapter;
import br.com.fenmedor.grandchef.adapters.PacoteAdapter;
import br.com.fenmedor.grandchef.classes.Local;
import br.com.fenmedor.grandchef.classes.ex.ComposicaoEx;
import br.com.fenmedor.grandchef.classes.ex.GrupoEx;
import br.com.fenmedor.grandchef.classes.ex.PacoteEx;
import br.com.fenmedor.grandchef.classes.ex.ProdutoEx;
import br.com.fenmedor.grandchef.classes.util.PacoteMontado;
import br.com.fenmedor.grandchef.fragments.QuantityDialog;
import br.com.fenmedor.grandchef.helper.ResourceManager;
import br.com.fenmedor.grandchef.settings.CustomApplication;
import br.com.fenmedor.grandchef.settings.Settings;
import br.com.fenmedor.grandchef.tasks.AsyncRequest;
import br.com.fenmedor.grandchef.tasks.JsonRequest;
import br.com.fenmedor.grandchef.tasks.RequestListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Assembles a package product group by group: the options of each group are picked within its
 * rules, and the assembled package goes to ProductActivity, which adds it to the cart.
 */
public class PackageActivity extends AppCompatActivity
    implements RequestListener, AdapterView.OnItemClickListener, View.OnClickListener, QuantityDialog.Callback
{
    /**
     * Request code that onActivityResult uses to recognise ProductActivity's answer.
     */
    private static final int PRODUCT_CODE = 1;

    /**
     * The request in flight; it is cleared when it reports back and is set again by
     * onRequestRestore when a recreated activity takes it over.
     */
    private AsyncRequest request;
    private Local local;
    private ProdutoEx produto;
    /**
     * Selection state shared by every handler below; it is sent whole to ProductActivity.
     */
    private PacoteMontado mountedPkg = new PacoteMontado();
    /**
     * Every option of every group, as the server listed them; getOptions filters this list for one
     * group.
     */
    private List<PacoteEx> pacotes = new ArrayList<>();
    /**
     * Index into mountedPkg's groups of the group on screen; only showGroup sets it.
     */
    private int groupIndex;
    /**
     * Option whose extras are being edited; it is set before the extras request so that the reply
     * handler and the grid clicks know which option to change.
     */
    private PacoteEx editingPkg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // When recreated, resource state comes from the saved bundle; on a first start it comes
        // from the intent extras.
        if (savedInstanceState != null)
            getResourceManager().onCreate(savedInstanceState);
        else
            getResourceManager().onCreate(getIntent().getExtras());

        local = (Local) getIntent().getSerializableExtra("Local");
        // The product extra must be present, since its description is read on the next line.
        produto = (ProdutoEx) getIntent().getSerializableExtra(ProductActivity.TAG_PRODUTO);
        setTitle(produto.getDescricao());

        ((ListView) findViewById(R.id.lv_pacotes)).setOnItemClickListener(this);
        findViewById(R.id.bt_continuar).setOnClickListener(this);

        // Starts the chain: groups, then options (from fillGroups), then the first group (from
        // fillPackages).
        list(Settings.GRUPOS_LISTAR, produto.getID());
    }

    private void list(String path, int produtoId) {
        // The path is also the request tag, which onRequestSuccess switches on to choose the
        // handler.
        request = new AsyncRequest(this, new JsonRequest(getResourceManager().getHttpContext()), path);

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("produto", Integer.toString(produtoId)));
        // Only the extras listing asks for selectable items and additions.
        if (path.equals(Settings.COMPOSICOES_LISTAR)) {
            params.add(new BasicNameValuePair("selecionaveis", "1"));
            params.add(new BasicNameValuePair("adicionais", "1"));
        }
        // true lets a reply that was ok for the same address and parameters be reused instead of
        // fetched again.
        request.doGet(getResourceManager().getSettings().makeUrl(path), params, this, true);
    }

    /**
     * A status other than "ok" becomes an exception carrying the server's msg, which
     * onRequestSuccess shows in a toast.
     */
    private JSONArray getArray(JSONObject jObj, String key) throws Exception {
        if (!jObj.getString("status").equals("ok"))
            throw new Exception(jObj.getString("msg"));

        return jObj.getJSONArray(key);
    }

    private void fillGroups(JSONObject jObj) throws Exception {
        JSONArray jArray = getArray(jObj, "grupos");
        // Clearing first keeps a repeated reply from doubling the groups.
        mountedPkg.clearGroups();
        for (int i = 0; i < jArray.length(); ++i)
            mountedPkg.addGrupo(new GrupoEx(jArray.getJSONObject(i)));

        // A second pass is needed because a group may be tied to one listed after it, so all
        // groups must exist before their indices are looked up.
        for (GrupoEx grupo : mountedPkg.getGrupos()) {
            if (grupo.getGrupoAssociadoID() != null)
                grupo.setGrupoAssociadoIndex(mountedPkg.getGrupoIndex(grupo.getGrupoAssociadoID()));
        }

        // Options are requested only now, because preselecting them needs the group indices.
        list(Settings.PACOTES_LISTAR, produto.getID());
    }

    /**
     * Options marked as selected by the server start chosen in their group.
     */
    private void fillPackages(JSONObject jObj) throws Exception {
        JSONArray jArray = getArray(jObj, "pacotes");
        pacotes.clear();
        for (int i = 0; i < jArray.length(); ++i) {
            PacoteEx pacote = new PacoteEx(jArray.getJSONObject(i));
            pacotes.add(pacote);

            // An option whose group lookup gives a negative index stays in pacotes but is not
            // preselected.
            int index = mountedPkg.getGrupoIndex(pacote.getGrupoID());
            if (pacote.isSelecionado() && index >= 0)
                mountedPkg.selectPackage(pacote, index);
        }

        // Always opens on the first group, even if it has no options; skipping empty groups
        // happens only when moving forward in onClick.
        showGroup(0);
    }

    /**
     * The options of a group; in a group tied to another one, only those that belong to an option
     * chosen there.
     */
    private List<PacoteEx> getOptions(int index) {
        GrupoEx grupo = mountedPkg.getGrupos().get(index);
        List<PacoteEx> options = new ArrayList<>();

        for (PacoteEx pacote : pacotes) {
            if (pacote.getGrupoID() != grupo.getID())
                continue;

            // An option without an association, or in a group with no associated index, is always
            // offered. For example, if group B is tied to group A, an option of B with association
            // 7 shows only while the option with ID 7 is selected in A.
            boolean associated = pacote.getAssociacaoID() == null || grupo.getGrupoAssociadoIndex() < 0;
            if (!associated) {
                for (PacoteEx chosen : mountedPkg.getSelectedPackages(grupo.getGrupoAssociadoIndex()))
                    associated |= chosen.getID() == pacote.getAssociacaoID();
            }

            if (associated)
                options.add(pacote);
        }

        return options;
    }

    private void showGroup(int index) {
        // Set before the list is built, so taps and dialog results land in this group.
        groupIndex = index;
        GrupoEx grupo = mountedPkg.getGrupos().get(index);

        ((TextView) findViewById(R.id.tv_grupo)).setText(grupo.getDescricao());
        ListView listView = findViewById(R.id.lv_pacotes);
        // A new adapter per group; refresh only notifies the current one.
        listView.setAdapter(new PacoteAdapter(this, getOptions(index), grupo, getResourceManager(), false));
    }

    private void refresh() {
        ((PacoteAdapter) ((ListView) findViewById(R.id.lv_pacotes)).getAdapter()).notifyDataSetChanged();
    }

    /**
     * A chosen single option is dropped; a group that takes one option swaps it; options that take
     * a quantity ask for it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PacoteEx pacote = (PacoteEx) parent.getAdapter().getItem(position);
        GrupoEx grupo = mountedPkg.getGrupos().get(groupIndex);

        // Branch order matters. A checked option with a maximum of 1 is removed first. A
        // single-choice group clears its selection and takes the tapped option. In a multiple
        // group, a one-unit option is added only if the group has room for 1 more. Anything else
        // opens the quantity dialog.
        if (pacote.isChecked() && pacote.getQuantidadeMaxima() == 1) {
            mountedPkg.unselectPackage(pacote, groupIndex);
        } else if (!grupo.isMultiplo()) {
            // Iterates over a copy, so the loop does not depend on whether unselectPackage alters
            // the list it came from.
            for (PacoteEx chosen : new ArrayList<>(mountedPkg.getSelectedPackages(groupIndex)))
                mountedPkg.unselectPackage(chosen, groupIndex);
            mountedPkg.selectPackage(pacote, groupIndex);
        } else if (pacote.getQuantidadeMaxima() == 1) {
            if (mountedPkg.canAddMore(groupIndex, 1))
                mountedPkg.selectPackage(pacote, groupIndex);
        } else {
            Bundle args = new Bundle();
            args.putSerializable("pacote", pacote);
            // The dialog gets the group's current total and its cap so it can bound the choice.
            args.putInt("selectedQuantity", mountedPkg.getSelectedQuantity(groupIndex));
            args.putInt("maximumQuantity", grupo.getQuantidadeMaxima());
            args.putBoolean("fractionated", grupo.getTipo().equals("Fracionado"));
            // The dialog starts at the option's minimum, but never below 1: a minimum of 0 starts
            // at 1, a minimum of 3 starts at 3.
            args.putInt("qtde", Math.max(1, pacote.getQuantidadeMinima()));
            args.putString("observacao", "");

            QuantityDialog dialog = new QuantityDialog();
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "quantity");
        }

        // This also runs right after the dialog opens, before its result; onDialogResult refreshes
        // again.
        refresh();
    }

    @Override
    public void onDialogResult(int targetRequestCode, int resultCode, Intent data) {
        // The dialog hands back a serialized copy, so the loop finds the matching instance in
        // pacotes by ID, which is the one the list shows.
        PacoteEx copy = (PacoteEx) data.getSerializableExtra("pacote");
        int quantidade = data.getIntExtra("quantidade", 0);

        for (PacoteEx pacote : pacotes) {
            if (pacote.getID() != copy.getID())
                continue;

            // Zero, also the default when the extra is missing, removes the option; otherwise the
            // quantity and note replace the selection in the current group.
            if (quantidade == 0)
                mountedPkg.unselectPackage(pacote, groupIndex);
            else
                mountedPkg.selectPackage(pacote, groupIndex, quantidade, data.getStringExtra("observacao"));
        }

        refresh();
    }

    /**
     * Lists the extras of an option's product; each tap adds or removes one for that option.
     */
    public void onClickEditAdicionais(PacoteEx pacote) {
        // An option with no product has no extras to list.
        if (pacote.getProdutoID() == null)
            return;

        editingPkg = pacote;
        list(Settings.COMPOSICOES_LISTAR, pacote.getProdutoID());
    }

    private void showCompositions(JSONObject jObj) throws Exception {
        JSONArray jArray = getArray(jObj, "composicoes");
        List<ComposicaoEx> composicoes = new ArrayList<>();
        for (int i = 0; i < jArray.length(); ++i) {
            ComposicaoEx composicao = new ComposicaoEx(jArray.getJSONObject(i));
            // Each extra starts checked according to what mountedPkg holds for the edited option.
            composicao.setChecked(mountedPkg.isComposicaoSelecionada(editingPkg, composicao));
            composicoes.add(composicao);
        }

        final GridView gridView = new GridView(this);
        gridView.setNumColumns(3);
        gridView.setAdapter(new ComposicaoAdapter(this, composicoes, getResourceManager()));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ComposicaoAdapter adapter = (ComposicaoAdapter) parent.getAdapter();
                ComposicaoEx composicao = adapter.getItem(position);

                // Each tap flips one extra. Checking restores it to the option, unchecking removes
                // it, and the package list is refreshed as well.
                composicao.setChecked(!composicao.isChecked());
                if (composicao.isChecked())
                    mountedPkg.restoreComposicao(editingPkg, composicao);
                else
                    mountedPkg.removeComposicao(editingPkg, composicao);

                adapter.notifyDataSetChanged();
                refresh();
            }
        });

        // The OK button only closes the dialog, because every tap was already applied.
        new AlertDialog.Builder(this)
            .setTitle(editingPkg.getDescricao())
            .setView(gridView)
            .setPositiveButton(android.R.string.ok, null)
            .show();
    }

    /**
     * Moves on once the group's minimum is met, skipping groups with no option to offer; after the
     * last group the package goes to ProductActivity.
     */
    @Override
    public void onClick(View v) {
        GrupoEx grupo = mountedPkg.getGrupos().get(groupIndex);
        // Only the current group's minimum is checked; a short toast names the minimum and the
        // group.
        if (!mountedPkg.checkGroupMinimum(groupIndex)) {
            Toast.makeText(this, getString(R.string.grupo_minimo, grupo.getQuantidadeMinima(), grupo.getDescricao()), Toast.LENGTH_SHORT).show();
            return;
        }

        // Later groups with no options are skipped, for example a group tied to a choice that
        // matches none of its options.
        for (int i = groupIndex + 1; i < mountedPkg.getGrupos().size(); ++i) {
            if (!getOptions(i).isEmpty()) {
                showGroup(i);
                return;
            }
        }

        // Reached after the last group; ProductActivity's answer comes back in onActivityResult.
        Intent intent = new Intent(this, ProductActivity.class);
        intent.putExtra("Local", local);
        intent.putExtra(ProductActivity.TAG_PRODUTO, produto);
        intent.putExtra(ProductActivity.TAG_MONTAGEM, mountedPkg);
        startActivityForResult(intent, PRODUCT_CODE);
    }

    /**
     * Added to the cart: done. A formation item picked in ProductActivity reopens its group.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != PRODUCT_CODE)
            return;

        // OK means the package was added, so this activity also returns OK and closes.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        } else if (data != null && data.hasExtra("SelectPackage")) {
            PacoteEx pacote = (PacoteEx) data.getSerializableExtra("SelectPackage");
            showGroup(mountedPkg.getGrupoIndex(pacote.getGrupoID()));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        ((CustomApplication) getApplication()).detach(this);
        getResourceManager().onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        ((CustomApplication) getApplication()).attach(this);
    }

    /**
     * The resource manager lives in the application, so it outlives activity recreation.
     */
    private ResourceManager getResourceManager() {
        return ((CustomApplication) getApplication()).getResourceManager();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestSuccess(AsyncRequest src, JSONObject result) {
        // Cleared before handling, because fillGroups starts the next request and stores it here.
        request = null;
        try {
            switch (src.getTag()) {
                case Settings.GRUPOS_LISTAR:
                    fillGroups(result);
                    break;
                case Settings.PACOTES_LISTAR:
                    fillPackages(result);
                    break;
                case Settings.COMPOSICOES_LISTAR:
                    showCompositions(result);
                    break;
            }
        } catch (Exception e) {
            // A parse failure or a non-ok status is logged and shown briefly, and the request
            // chain stops there.
            e.printStackTrace();
            Log.d("GrandChef", "Pacote: Falha ao listar " + src.getTag() + ": " + e.getMessage());
            Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestError(AsyncRequest src, String message) {
        request = null;
        Log.d("GrandChef", "Pacote: Falha ao listar " + src.getTag() + ": " + message);
        Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestRestore(AsyncRequest src) {
        // A recreated activity keeps a reference to the request it inherited.
        request = src;
    }
}
