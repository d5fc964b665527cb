/*
 * Lists products with description, details, formatted price and image. The price is hidden for
 * products of type "Pacote", and the image comes from ImageLoaderAdapter.fillImage.
 */
package br.com.fenmedor.grandchef.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.fenmedor.grandchef.R;
import br.com.fenmedor.grandchef.classes.ex.ProdutoEx;
import br.com.fenmedor.grandchef.helper.ResourceManager;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

public class ProdutoAdapter extends ImageLoaderAdapter<ProdutoEx> {
    private ResourceManager resources;

    public ProdutoAdapter(Context context, List<ProdutoEx> produtos, ResourceManager resources) {
        super(context, R.layout.item_product);

        this.resources = resources;

        addAll(produtos);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_product, parent, false);

        ProdutoEx produto = getItem(position);

        TextView tvProdutoDescricao = convertView.findViewById(R.id.tv_produto_descricao);
        TextView tvProdutoDetalhes = convertView.findViewById(R.id.tv_produto_detalhes);
        TextView tvPreco = convertView.findViewById(R.id.tv_preco);

        tvProdutoDescricao.setText(produto.getDescricao());
        tvProdutoDetalhes.setText(produto.getDetalhes());
        BigDecimal preco = produto.getPrecoVenda();
        // Locale.FRANCE fixes the number formatting regardless of the device locale; the pattern
        // itself comes from the preco_formato resource.
        tvPreco.setText(String.format(Locale.FRANCE, getContext().getResources().getString(R.string.preco_formato), preco.doubleValue()));

        // getTipo must be non-null here. Package prices are hidden with INVISIBLE, which keeps the
        // row layout steady, and the else branch restores visibility on recycled rows.
        if (produto.getTipo().equals("Pacote"))
            tvPreco.setVisibility(View.INVISIBLE);
        else
            tvPreco.setVisibility(View.VISIBLE);

        fillImage(convertView, produto, resources.getSettings());

        return convertView;
    }

    @Override
    public int getDefaultImageResourceId() {
        // Default and placeholder drawable for a product with no image URL.
        return R.drawable.baseline_fastfood_black_48;
    }

    @Override
    public int getImageViewId() {
        return R.id.iv_produto;
    }
}
