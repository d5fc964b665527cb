/*
 * Lists the items of a package in one of two row layouts. The full layout shows description,
 * details, price, notes and either a check mark or a quantity badge; the simple layout shows only
 * a name, preferring the abbreviation. Inside a PackageActivity, each row also gets a button that
 * calls onClickEditAdicionais for its item whenever the group maximum is not one. Both modes load
 * the image through ImageLoaderAdapter.fillImage.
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

import br.com.fenmedor.grandchef.PackageActivity;
import br.com.fenmedor.grandchef.R;
import br.com.fenmedor.grandchef.classes.ex.GrupoEx;
import br.com.fenmedor.grandchef.classes.ex.PacoteEx;
import br.com.fenmedor.grandchef.helper.ResourceManager;

import java.util.List;
import java.util.Locale;

public class PacoteAdapter extends ImageLoaderAdapter<PacoteEx> {
    /**
     * Read only when the context is a PackageActivity, and it must be non-null then; the
     * constructor without a group leaves it null.
     */
    private GrupoEx grupo;
    /**
     * True selects item_formation and false selects item_package; it also decides which views
     * getView fills, so it has to match the inflated row.
     */
    private boolean simple;
    private ResourceManager resources;
    private Context context;

    public PacoteAdapter(Context context, List<PacoteEx> pacotes, ResourceManager resources, boolean simple) {
        super(context, R.layout.item_package);
        this.resources = resources;
        this.simple = simple;
        this.context = context;

        addAll(pacotes);
    }

    public PacoteAdapter(Context context, List<PacoteEx> pacotes, GrupoEx grupo, ResourceManager resources, boolean simple) {
        super(context, R.layout.item_package);
        this.resources = resources;
        this.simple = simple;
        this.grupo = grupo;
        this.context = context;

        addAll(pacotes);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            int layoutId = simple ? R.layout.item_formation : R.layout.item_package;

            convertView = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        }

        final PacoteEx pacote = getItem(position);

        ImageView adicionaisImageView = convertView.findViewById(R.id.iv_adicionais);
        if (context instanceof PackageActivity) {
            // A group maximum of exactly one hides the button. Any other value shows it and binds
            // a listener that hands this row's package to the activity; pacote is final so the
            // anonymous listener can capture it.
            if (grupo.getQuantidadeMaxima() != 1) {
                adicionaisImageView.setVisibility(View.VISIBLE);
                adicionaisImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((PackageActivity)context).onClickEditAdicionais(pacote);
                    }
                });
            } else
                adicionaisImageView.setVisibility(View.INVISIBLE);
        }

        TextView tvDescricao =  convertView.findViewById(R.id.tv_produto_descricao);

        if (!simple) {
            TextView tvDetalhes =  convertView.findViewById(R.id.tv_produto_detalhes);
            TextView tvPreco =  convertView.findViewById(R.id.tv_preco);

            tvDescricao.setText(pacote.getDescricao());
            tvDetalhes.setText(pacote.getDetalhes());
            double preco = pacote.getTotal().doubleValue();
            tvPreco.setText(String.format(Locale.FRANCE, getContext().getResources().getString(R.string.preco_formato), preco));

            // Prices under half a cent count as zero and are hidden: a total of 0.004 hides the
            // price, while 0.01 shows it.
            if (preco < 0.005)
                tvPreco.setVisibility(View.INVISIBLE);
            else
                tvPreco.setVisibility(View.VISIBLE);

            ImageView imgCheck = convertView.findViewById(R.id.iv_check);
            TextView tvBadge = convertView.findViewById(R.id.tv_badge);
            TextView tvObservacoes = convertView.findViewById(R.id.tv_observacao);

            tvObservacoes.setText(pacote.getObservacao());

            // A quantity of 1 shows the check and hides the badge. A quantity of 2 or more clears
            // the check and shows the count, so 3 shows 3. A quantity of 0 or below clears both.
            // Every branch sets both views, so a recycled row keeps nothing from an earlier item.
            if (pacote.getQuantidade() == 1) {
                imgCheck.setImageResource(R.drawable.ok);
                imgCheck.setColorFilter(Color.parseColor("#FF55AA55"));
                tvBadge.setVisibility(View.INVISIBLE);
            } else if (pacote.getQuantidade() >= 2) {
                tvBadge.setVisibility(View.VISIBLE);
                tvBadge.setText(String.valueOf(pacote.getQuantidade()));

                imgCheck.setImageResource(android.R.color.transparent);
            } else {
                imgCheck.setImageResource(android.R.color.transparent);
                tvBadge.setVisibility(View.INVISIBLE);
            }
        } else {
            String description = pacote.getDescricao();
            // The abbreviation is used only for items that have a product id and a non-empty
            // abbreviation; anything else shows the description.
            boolean hasAbbreviation = pacote.getProdutoID() != null && !TextUtils.isEmpty(pacote.getAbreviacao());

            tvDescricao.setText(hasAbbreviation ? pacote.getAbreviacao() : description);
        }

        fillImage(convertView, pacote, resources.getSettings());

        return convertView;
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
