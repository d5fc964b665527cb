/*
 * Lists the products that make up a composition, each with a name, a check mark when the item is
 * checked, and an image filled in by ImageLoaderAdapter.fillImage.
 */
package br.com.fenmedor.grandchef.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.fenmedor.grandchef.R;
import br.com.fenmedor.grandchef.classes.ex.ComposicaoEx;
import br.com.fenmedor.grandchef.helper.ResourceManager;

import java.util.List;

public class ComposicaoAdapter extends ImageLoaderAdapter<ComposicaoEx> {
    private Context context;
    private ResourceManager resources;

    public ComposicaoAdapter(Context context, List<ComposicaoEx> composicaoExes, ResourceManager resources) {
        super(context, R.layout.item_composition);

        this.context = context;
        this.resources = resources;

        addAll(composicaoExes);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_composition, parent, false);

        ComposicaoEx composicaoEx = getItem(position);

        TextView tvProdutoDescricao = convertView.findViewById(R.id.tv_produto_descricao);

        String description = composicaoEx.getProdutoDescricao();
        // TextUtils.isEmpty treats both null and zero-length text as empty, so the abbreviation is
        // used only when it has at least one character; otherwise the full description is shown.
        boolean hasAbbreviation = !TextUtils.isEmpty(composicaoEx.getProdutoAbreviacao());

        tvProdutoDescricao.setText(hasAbbreviation ? composicaoEx.getProdutoAbreviacao() : description);

        ImageView imgCheck = convertView.findViewById(R.id.iv_check);
        // The unchecked branch clears the icon to a transparent resource; without it, a recycled
        // row would keep the check mark of an earlier checked item.
        if (composicaoEx.isChecked()) {
            imgCheck.setImageResource(R.drawable.ok);
            imgCheck.setColorFilter(Color.parseColor("#FF55AA55"));
        } else {
            imgCheck.setImageResource(android.R.color.transparent);
        }

        fillImage(convertView, composicaoEx, resources.getSettings());

        return convertView;
    }

    @Override
    public int getDefaultImageResourceId() {
        // Fallback and placeholder drawable for items without an image URL.
        return R.drawable.baseline_fastfood_black_48;
    }

    @Override
    public int getImageViewId() {
        return R.id.iv_produto;
    }
}
