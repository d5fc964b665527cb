/*
 * Lists categories, each row showing the category description and its image. The image lookup and
 * fallback are in ImageLoaderAdapter.fillImage, which this class configures through the two id
 * overrides.
 */
package br.com.fenmedor.grandchef.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.fenmedor.grandchef.R;
import br.com.fenmedor.grandchef.classes.ex.CategoriaEx;
import br.com.fenmedor.grandchef.helper.ResourceManager;

import java.util.List;

public class CategoryAdapter extends ImageLoaderAdapter<CategoriaEx> {
    private ResourceManager resources;

    public CategoryAdapter(Context context, List<CategoriaEx> categorias, ResourceManager resources) {
        super(context, R.layout.item_category);

        this.resources = resources;

        addAll(categorias);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A view handed back by Android is reused as it is, so each of its fields is set again on
        // every call.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_category, parent, false);

        CategoriaEx categoria = getItem(position);

        TextView tvCategoria = convertView.findViewById(R.id.tv_category);
        tvCategoria.setText(categoria.getDescricao());

        fillImage(convertView, categoria, resources.getSettings());

        return convertView;
    }

    @Override
    public int getDefaultImageResourceId() {
        // Shown when a category has no image URL, and used as the placeholder while an image
        // loads.
        return R.drawable.baseline_fastfood_black_48;
    }

    @Override
    public int getImageViewId() {
        return R.id.iv_category;
    }
}
