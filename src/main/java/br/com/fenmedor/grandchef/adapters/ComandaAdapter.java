/*
 * Renders each Comanda as a tile with its name, an optional client name, a card icon tinted by
 * state and a count badge. It uses the same item_table layout as MesaAdapter, and because convert
 * views are recycled, every view field is reset on each bind.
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
import br.com.fenmedor.grandchef.classes.Comanda;
import br.com.fenmedor.grandchef.classes.Local;

import java.util.List;
import java.util.Locale;

public class ComandaAdapter extends ArrayAdapter<Comanda> {
    public ComandaAdapter(Context context, List<Comanda> comandas) {
        super(context, R.layout.item_table);

        addAll(comandas);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_table, parent, false);

        Comanda comanda = getItem(position);

        TextView tvMesa = convertView.findViewById(R.id.tv_mesa);
        tvMesa.setText(comanda.getNome());

        TextView tvJuncao = convertView.findViewById(R.id.tv_juncao);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)tvMesa.getLayoutParams();
        // With a client name, the title is pinned to the parent's top; passing 0 removes that
        // rule, so a recycled row that showed a client goes back to its default position. The
        // edited params are applied again below.
        if (comanda.getCliente() != null) {
            tvJuncao.setText(comanda.getCliente());
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
        else {
            tvJuncao.setText(null);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        }

        tvMesa.setLayoutParams(lp);

        ImageView iv = convertView.findViewById(R.id.iv_mesa);
        // The icon and default tint are set first, so the state checks below only have to override
        // the tint.
        iv.setImageResource(R.drawable.ic_account_card_details_grey600_48dp);
        iv.setColorFilter(Color.parseColor("#EF6C00"));

        // Free, reserved and closing cards each get their own tint; every other state keeps orange.
        if (comanda.getEstado() == Local.ESTADO_LIVRE)
            iv.setColorFilter(Color.parseColor("#757575"));
        else if (comanda.getEstado() == Local.ESTADO_RESERVADO)
            iv.setColorFilter(Color.parseColor("#027BE3"));
        else if (comanda.getEstado() == Local.ESTADO_FECHAMENTO)
            iv.setColorFilter(Color.parseColor("#F2C037"));

        TextView tvBadge = convertView.findViewById(R.id.badge);
        // The count is always written but shown only when it is above zero; a badge of 0 stays
        // invisible yet keeps its space.
        tvBadge.setText(String.format(Locale.getDefault(), "%d", comanda.getBadge()));
        tvBadge.setVisibility(comanda.getBadge() > 0 ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }
}
