/*
 * Shows icon options, each cell holding the option's image and a label from string resources. The
 * constructor leaves the adapter empty, so callers add the items afterwards.
 */
package br.com.fenmedor.grandchef.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.fenmedor.grandchef.R;
import br.com.fenmedor.grandchef.classes.util.IconOption;

public class IconAdapter extends ArrayAdapter<IconOption> {

    private Context mContext;

    public IconAdapter(Context context) {
        super(context, R.layout.item_icon);

        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_icon, parent, false);

        IconOption iconOption = getItem(position);

        ImageView imageView = convertView.findViewById( R.id.grid_item_image);
        // Both values are resource ids: the image id goes to setImageResource, and the title id
        // goes to setText(int), which resolves the string resource.
        imageView.setImageResource(iconOption.getImageId());

        TextView label = convertView.findViewById( R.id.grid_item_label);
        label.setText(iconOption.getTitleId());

        return convertView;
    }
}
