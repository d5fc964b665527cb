/*
 * Turns a list of label/amount pairs into report rows: each row shows the label and the absolute
 * amount, formatted with the `preco_formato` string resource under the French locale, and the
 * amount is red when negative. Each row also gets a color picked by its position from a palette.
 * The color paints a side bar when `barColor` is true, or the title text otherwise. `addAllViews`
 * builds every row straight into a container, so the rows can be shown without a ListView.
 */
package br.com.fenmedor.grandchef.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.fenmedor.grandchef.R;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class ValorAdapter extends ArrayAdapter<Pair<String, BigDecimal>> {

    private int[] colors;
    private boolean barColor;

    /**
     * `barColor` decides both the row layout and where the position color is applied. The default
     * palette has three entries, so only positions 0 to 2 get fixed colors.
     */
    public ValorAdapter(Context context, List<Pair<String, BigDecimal>> objects, boolean barColor) {
        super(context, R.layout.item_report_value, objects);
        this.barColor = barColor;
        setColors(new int[]{
                ContextCompat.getColor(context, R.color.soft_blue),
                ContextCompat.getColor(context, R.color.card_price),
                ContextCompat.getColor(context, R.color.neg_value)
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The layout is chosen only when a new row is inflated, so recycled views depend on
        // `barColor` staying the same for the adapter's lifetime.
        if(convertView == null) {
            int layout = barColor ? R.layout.item_report_bar_value : R.layout.item_report_value;
            convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }
        Pair<String, BigDecimal> item = getItem(position);
        final TextView tvTitulo = convertView.findViewById(R.id.tv_title);
        tvTitulo.setText(item.first);
        TextView tvValor = convertView.findViewById(R.id.tv_value);
        double valor = item.second.doubleValue();
        // The sign is shown by color rather than by text: for example, -12.5 is displayed as 12.5
        // in red, while 0 and positive values use `card_price`.
        if(valor < 0) {
            tvValor.setTextColor(Color.RED);
            valor = -valor;
        } else {
            tvValor.setTextColor(ContextCompat.getColor(getContext(), R.color.card_price));
        }
        // `Locale.FRANCE` controls the separators produced by the format string, so the output
        // does not depend on the device locale.
        tvValor.setText(String.format(Locale.FRANCE, getContext().getResources().getString(R.string.preco_formato), valor));
        // With a null palette, or a position beyond its length (position 3 with the default three
        // colors), a random opaque color is made on every call, so that row's color can change
        // each time it is rebound.
        int color = getColors() != null && getColors().length > position
                ? getColors()[position]
                : Color.argb(255, new Random().nextInt(256), new Random().nextInt(256), new Random().nextInt(256));
        if (barColor) {
            convertView.findViewById(R.id.rl_color).setBackgroundColor(color);
        } else {
            tvTitulo.setTextColor(color);
        }
        return convertView;
    }

    /**
     * Passing a null `convertView` inflates a fresh view for every item; calling this twice adds
     * the rows twice.
     */
    public void addAllViews(ViewGroup container) {
        for(int i = 0; i < getCount(); i++) {
            container.addView(getView(i, null, container));
        }
        container.requestLayout();
    }

    public int[] getColors() {
        return colors;
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }
}
