/*
 * Lists the products of an order with quantity, unit and total prices and an image, and shows a
 * delete icon on rows that can still be removed. The icon's view carries its row item as a tag.
 * The adapter itself is the click listener: it resolves the item back to a position and forwards
 * both to the OnItemDeleteListener registered through setOnItemDeleteListener.
 */
package br.com.fenmedor.grandchef.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.fenmedor.grandchef.R;
import br.com.fenmedor.grandchef.classes.ex.ProdutoPedidoEx;
import br.com.fenmedor.grandchef.helper.ResourceManager;
import br.com.fenmedor.grandchef.util.OnItemDeleteListener;
import br.com.fenmedor.grandchef.util.Rational;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

public class ProdutoPedidoAdapter extends ImageLoaderAdapter<ProdutoPedidoEx> implements View.OnClickListener {
    private ResourceManager resources;
    /**
     * Optional; while it is unset, delete clicks are ignored.
     */
    private OnItemDeleteListener onItemDeleteListener;
    /**
     * When true, no row shows the delete icon.
     */
    private boolean online;

    public ProdutoPedidoAdapter(Context context, List<ProdutoPedidoEx> prodPedidos, ResourceManager resources, boolean online) {
        super(context, R.layout.item_order);

        this.resources = resources;
        this.online = online;

        addAll(prodPedidos);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_order, parent, false);

        ProdutoPedidoEx produtoPedido = getItem(position);

        TextView tvProdutoDescricao = convertView.findViewById(R.id.tv_produto_descricao);
        TextView tvQuantity = convertView.findViewById(R.id.tv_quantity);
        TextView tvProdutoDetalhes = convertView.findViewById(R.id.tv_produto_detalhes);
        TextView tvPrecoTotal = convertView.findViewById(R.id.tv_preco_total);
        TextView tvPreco = convertView.findViewById(R.id.tv_preco);
        ImageView imgDelete = convertView.findViewById(R.id.iv_delete);

        // The tag is refreshed on every bind, so a recycled icon always points at the item
        // currently shown.
        imgDelete.setTag(produtoPedido);

        // Deletion is offered only offline, and only for items whose getProdutoPedidoID is null.
        // In every other case the listener is removed and the icon takes no space (GONE).
        if (!online && produtoPedido.getProdutoPedidoID() == null) {
            imgDelete.setOnClickListener(this);
            imgDelete.setVisibility(View.VISIBLE);
        } else {
            imgDelete.setOnClickListener(null);
            imgDelete.setVisibility(View.GONE);
        }

        // Package items show the order line's own description; other products show the product's
        // description.
        if (produtoPedido.getProdutoTipo().equals("Pacote"))
            tvProdutoDescricao.setText(produtoPedido.getDescricao());
        else
            tvProdutoDescricao.setText(produtoPedido.getProdutoDescricao());

        tvQuantity.setText(getContext().getResources().getString(R.string.quantidade_fmt,
                Rational.contentToString(produtoPedido.getQuantidade(),
                        produtoPedido.getProdutoConteudo(), produtoPedido.getUnidadeSigla())));
        tvProdutoDetalhes.setText(produtoPedido.getDetalhes());

        // The line total is unit price times quantity, so 2.50 × 3 gives 7.50; the total and the
        // unit price use the same French-locale pattern.
        BigDecimal precoTotal = produtoPedido.getPreco().multiply(new BigDecimal(produtoPedido.getQuantidade()));
        tvPrecoTotal.setText(String.format(Locale.FRANCE, getContext().getResources().getString(R.string.preco_formato), precoTotal.doubleValue()));

        BigDecimal preco = produtoPedido.getPreco();
        tvPreco.setText(String.format(Locale.FRANCE, getContext().getResources().getString(R.string.preco_formato), preco.doubleValue()));

        fillImage(convertView, produtoPedido, resources.getSettings());

        return convertView;
    }

    public void setOnItemDeleteListener(OnItemDeleteListener onItemDeleteListener) {
        this.onItemDeleteListener = onItemDeleteListener;
    }

    @Override
    public void onClick(View v) {
        ProdutoPedidoEx produtoPedido = (ProdutoPedidoEx)v.getTag();
        // getPosition returns -1 when the item is no longer in the adapter, and the click is then
        // dropped.
        int position = getPosition(produtoPedido);
        if (position < 0)
            return;

        if (onItemDeleteListener != null)
            onItemDeleteListener.onItemDeleteClick(v, produtoPedido, position);
    }

    @Override
    public int getDefaultImageResourceId() {
        return R.drawable.baseline_fastfood_black_48;
    }

    @Override
    public int getImageViewId() {
        return R.id.iv_produto;
    }
}
