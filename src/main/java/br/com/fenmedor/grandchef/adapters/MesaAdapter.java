/*
 * Renders tables as tiles showing the table name, the getJuntaNome text when the table has a
 * getJuntaID, an icon tinted by state and an optional count badge. The second constructor takes a
 * different row layout, which getView inflates and then searches for the same view ids.
 */
package br.com.fenmedor.grandchef.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.fenmedor.grandchef.R;
import br.com.fenmedor.grandchef.classes.Local;
import br.com.fenmedor.grandchef.classes.Mesa;

import java.util.List;
import java.util.Locale;

public class MesaAdapter extends ArrayAdapter<Mesa> {
    private int tableLayout;

    public MesaAdapter(Context context, List<Mesa> mesas) {
        super(context,  R.layout.item_table, R.id.tv_mesa);
        this.tableLayout = R.layout.item_table;
        addAll(mesas);
    }

    /**
     * The layout given here must contain tv_mesa inside a RelativeLayout, plus tv_juncao and
     * iv_mesa; it may leave out the badge view.
     */
    public MesaAdapter(Context context, List<Mesa> mesas, int tableLayout) {
        super(context,  tableLayout, R.id.tv_mesa);
        this.tableLayout = tableLayout;
        addAll(mesas);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(tableLayout, parent, false);

        Mesa mesa = getItem(position);

        TextView tvMesa = convertView.findViewById(R.id.tv_mesa);
        tvMesa.setText(mesa.getNome());

        TextView tvJuncao = convertView.findViewById(R.id.tv_juncao);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)tvMesa.getLayoutParams();
        // As in ComandaAdapter, a joined table pins the name to the parent's top, and passing 0
        // clears that rule for recycled rows.
        if (mesa.getJuntaID() != null) {
            tvJuncao.setText(mesa.getJuntaNome());
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
        else {
            tvJuncao.setText(null);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        }

        tvMesa.setLayoutParams(lp);

        ImageView iv = convertView.findViewById(R.id.iv_mesa);
        iv.setImageResource(R.drawable.ic_layers_grey600_48dp);
        iv.setColorFilter(Color.parseColor("#EF6C00"));

        // A joined table overrides the state: it gets the group icon and a fixed tint, and the
        // state checks are skipped. Any state other than the three listed keeps the default tint.
        if (mesa.getJuntaID() != null) {
            iv.setImageResource(R.drawable.baseline_group_work_black_48);
            iv.setColorFilter(Color.parseColor("#757575"));
        }
        else if (mesa.getEstado() == Local.ESTADO_LIVRE)
            iv.setColorFilter(Color.parseColor("#757575"));
        else if (mesa.getEstado() == Local.ESTADO_RESERVADO)
            iv.setColorFilter(Color.parseColor("#027BE3"));
        else if (mesa.getEstado() == Local.ESTADO_FECHAMENTO)
            iv.setColorFilter(Color.parseColor("#F2C037"));

        TextView tvBadge = convertView.findViewById(R.id.badge);
        // This is null when the inflated layout has no badge view, which a layout passed to the
        // second constructor may lack.
        if (tvBadge != null) {
            tvBadge.setText(String.format(Locale.getDefault(), "%d", mesa.getBadge()));
            tvBadge.setVisibility(mesa.getBadge() > 0 ? View.VISIBLE : View.INVISIBLE);
        }

        return convertView;
    }
}
