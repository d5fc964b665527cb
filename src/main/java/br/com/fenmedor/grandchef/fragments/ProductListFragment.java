/*
 * Lists the products of one category for one place. It fetches them asynchronously with a GET to
 * "/app/produto/listar", sending the category ID as "categoria". On success the JSON "produtos"
 * array becomes ProdutoEx items in a ProdutoAdapter. A server "status" other than "ok", or a parse
 * error, is shown as a toast. The host activity must implement ResourceListener, since the HTTP
 * context, settings and adapter resources all come through it. Tapping a product opens
 * PackageActivity for type "Pacote" and ProductActivity otherwise, passing the place and the
 * product.
 */
package br.com.fenmedor.grandchef.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import br.com.fenmedor.grandchef.PackageActivity;
import br.com.fenmedor.grandchef.ProductActivity;
import br.com.fenmedor.grandchef.R;
import br.com.fenmedor.grandchef.adapters.ProdutoAdapter;
import br.com.fenmedor.grandchef.classes.Local;
import br.com.fenmedor.grandchef.classes.ex.CategoriaEx;
import br.com.fenmedor.grandchef.classes.ex.ProdutoEx;
import br.com.fenmedor.grandchef.helper.ResourceManager;
import br.com.fenmedor.grandchef.tasks.AsyncRequest;
import br.com.fenmedor.grandchef.tasks.JsonRequest;
import br.com.fenmedor.grandchef.tasks.RequestListener;
import br.com.fenmedor.grandchef.util.ResourceListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProductListFragment extends Fragment implements ResourceListener, AdapterView.OnItemClickListener, RequestListener {
    // the fragment initialization parameters
    private static final String ARG_CATEGORIA = "Categoria";
    private static final String ARG_LOCAL = "Local";

    /**
     * The host activity, cast in onAttach. Every getResourceManager call goes through it, so
     * nothing may request resources before attachment.
     */
    private ResourceListener mCallback;
    private View rootView;
    /**
     * The pending request. It is cleared when the request succeeds or fails, and replaced by
     * onRequestRestore when the request layer hands back a task.
     */
    private AsyncRequest request;
    private CategoriaEx categoria;
    /**
     * Loading indicator, shown while listaProdutos' request is pending and hidden by either
     * outcome.
     */
    private LinearLayout linlaHeaderProgress;
    private Local local;

    public ProductListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param categoria category whose products are listed.
     * @param local place the order belongs to.
     * @return A new instance of fragment ProductListFragment.
     */
    public static ProductListFragment newInstance(CategoriaEx categoria, Local local) {
        ProductListFragment fragment = new ProductListFragment();
        Bundle args = new Bundle();
        // Both values go in as Serializable and are read back in onCreate under these same keys.
        args.putSerializable(ARG_CATEGORIA, categoria);
        args.putSerializable(ARG_LOCAL, local);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast failure is rethrown with a message naming the activity, so a host without
            // ResourceListener fails right at attachment.
            mCallback = (ResourceListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ResourceListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            this.categoria = (CategoriaEx) args.getSerializable(ARG_CATEGORIA);
            this.local = (Local) args.getSerializable(ARG_LOCAL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_product_list, container, false);
        linlaHeaderProgress = rootView.findViewById(R.id.llHeaderProgress);

        AbsListView listView = rootView.findViewById(R.id.listViewProdutos);

        // Lets the list take part in nested scrolling, for example inside a coordinating parent,
        // instead of swallowing the scroll.
        ViewCompat.setNestedScrollingEnabled(listView, true);

        // The same colour is used as the cache hint, so the list does not flash a different
        // background while scrolling.
        int color = getResources().getColor(R.color.card_gray);
        listView.setBackgroundColor(color);
        listView.setCacheColorHint(color);
        listView.setOnItemClickListener(this);

        // A new request is issued every time the view is created, so each view recreation fetches
        // the list again.
        this.listaProdutos();

        return rootView;
    }

    private void listaProdutos() {
        linlaHeaderProgress.setVisibility(View.VISIBLE);
        Log.d("GrandChef", "Listando produtos da categoria " + this.categoria.getID());
        // The request uses the shared HTTP context from the ResourceManager, which keeps it in the
        // same session as the rest of the app.
        request = new AsyncRequest(getActivity(), new JsonRequest(getResourceManager().getHttpContext()));
        List<NameValuePair> data = new ArrayList<>();
        // The category ID is sent as text; for category 7 the query gets categoria=7.
        data.add(new BasicNameValuePair("categoria", Integer.toString(this.categoria.getID())));
        request.doGet(getResourceManager().getSettings().makeUrl("/app/produto/listar"), data, this, true);
    }

    public void onRequestSuccess(AsyncRequest task, JSONObject obj) {
        request = null;
        try {
            // A status other than "ok" is turned into an exception carrying the server's "msg", so
            // it shares the toast path below with JSON errors.
            if (obj.getString("status").equals("ok")) {
                JSONArray jprodutos = obj.getJSONArray("produtos");
                List<ProdutoEx> produtos = new ArrayList<>();
                // Each array element becomes one ProdutoEx. An empty array gives an empty adapter,
                // not an error.
                for (int i = 0; i < jprodutos.length(); i++) {
                    JSONObject c = jprodutos.getJSONObject(i);
                    ProdutoEx produto = new ProdutoEx(c);
                    produtos.add(produto);
                }
                // The list is looked up again from rootView because onCreateView kept it only as a
                // local variable.
                AbsListView listView = rootView.findViewById(R.id.listViewProdutos);
                // Listar itens
                ProdutoAdapter listAdapter = new ProdutoAdapter(listView.getContext(), produtos, getResourceManager());
                listView.setAdapter(listAdapter);
            } else {
                throw new Exception(obj.getString("msg"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("GrandChef", "Produtos: Falha ao listar produtos: " + e.getMessage());
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        // Runs after both the success and the failure branch, so the indicator is always hidden
        // once a response arrives.
        linlaHeaderProgress.setVisibility(View.GONE);
    }

    public void onRequestError(AsyncRequest task, String msg) {
        request = null;
        Log.d("GrandChef", "Produtos: Falha ao solicitar listagem das produtos");
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        linlaHeaderProgress.setVisibility(View.GONE);
    }

    /**
     * Takes back a task the request layer restored, so request points at the live request again.
     */
    public void onRequestRestore(AsyncRequest task) {
        this.request = task;
    }

    /**
     * Valid only between onAttach and detachment, because it delegates to mCallback.
     */
    public ResourceManager getResourceManager() {
        return mCallback.getResourceManager();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ProdutoEx produto = (ProdutoEx) parent.getAdapter().getItem(position);

        Intent it;

        // The type must equal "Pacote" exactly, case included, to open PackageActivity; every
        // other value goes to ProductActivity.
        if(produto.getTipo().equals("Pacote")){
            it =new Intent(getActivity(), PackageActivity.class);
        }else{
            it =new Intent(getActivity(), ProductActivity.class);
        }

        it.putExtra("Local",local);
        it.putExtra("Produto", produto);
        startActivity(it);
    }
}
