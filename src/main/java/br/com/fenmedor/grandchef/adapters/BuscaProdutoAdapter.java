/*
 * Binds product search suggestions from a Cursor, but reads each row's data from a parallel
 * product list: the cursor supplies only the row position, which indexes that list. newView
 * inflates the suggestion row, and bindView fills in its description, price and an image loaded
 * with Glide.
 */
package br.com.fenmedor.grandchef.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.fenmedor.grandchef.R;
import br.com.fenmedor.grandchef.classes.ex.ProdutoEx;
import br.com.fenmedor.grandchef.helper.ResourceManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

public class BuscaProdutoAdapter extends CursorAdapter {
    /**
     * Must hold one product per cursor row, in cursor order; any row past the end of the list
     * makes bindView throw.
     */
    private List<ProdutoEx> produtos;
    private ResourceManager resources;

    public BuscaProdutoAdapter(Context context, Cursor c, List<ProdutoEx> produtos, ResourceManager resources) {
        super(context, c, false);

        this.produtos = produtos;
        this.resources = resources;
    }

    public List<ProdutoEx> getProdutos() {
        return produtos;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ProdutoEx produto = produtos.get(cursor.getPosition());

        TextView tvProdutoDescricao = view.findViewById(R.id.tv_produto_descricao);
        TextView tvPreco = view.findViewById(R.id.tv_preco);

        tvProdutoDescricao.setText(produto.getDescricao());
        BigDecimal preco = produto.getPrecoVenda();
        // Locale.FRANCE fixes the number formatting whatever the device locale is; the pattern
        // itself comes from preco_formato.
        tvPreco.setText(String.format(Locale.FRANCE, context.getResources().getString(R.string.preco_formato),
                preco.doubleValue()));

        // Packages hide the price but keep its space; the else branch makes it visible again on a
        // row recycled from a package.
        if (produto.getTipo().equals("Pacote"))
            tvPreco.setVisibility(View.INVISIBLE);
        else
            tvPreco.setVisibility(View.VISIBLE);

        ImageView iv = view.findViewById(R.id.iv_produto);
        // Without an image URL the bundled drawable is loaded; otherwise the settings build the
        // full URL from the stored path. The same drawable is the placeholder while the image
        // loads.
        RequestBuilder<Drawable> requestBuilder = produto.getImagemURL() == null ? Glide.with(context)
                .load(R.drawable.ic_package_variant_grey600_48dp) : Glide.with(context)
                .load(resources.getSettings().makeUrl(produto.getImagemURL()));
        requestBuilder.apply( new RequestOptions()
                .placeholder(R.drawable.ic_package_variant_grey600_48dp))
                .into(iv);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_product_suggest, parent, false);
    }
}
