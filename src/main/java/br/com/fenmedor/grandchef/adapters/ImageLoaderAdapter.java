/*
 * Base ArrayAdapter for rows whose items expose an image URL. Subclasses name the ImageView id and
 * the fallback drawable, then call fillImage from getView, and Glide loads either the fallback or
 * the URL built by the settings.
 */
package br.com.fenmedor.grandchef.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import br.com.fenmedor.grandchef.settings.Settings;
import br.com.fenmedor.grandchef.util.ImageLoader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

public abstract class ImageLoaderAdapter<T extends ImageLoader> extends ArrayAdapter<T> {
    public ImageLoaderAdapter(Context context, @LayoutRes int resource) {
        super(context, resource);
    }

    @DrawableRes
    public abstract int getDefaultImageResourceId();

    @IdRes
    public abstract int getImageViewId();

    public void fillImage(View convertView, T imageLoader, Settings settings) {
        ImageView iv = convertView.findViewById(getImageViewId());
        // A null URL loads the fallback drawable directly; otherwise Settings.makeUrl builds the
        // address from the stored path. The same fallback is the placeholder shown until the
        // remote image arrives.
        RequestBuilder<Drawable> requestBuilder = imageLoader.getImagemURL() == null ? Glide.with(getContext())
                .load(getDefaultImageResourceId()) : Glide.with(getContext())
                .load(settings.makeUrl(imageLoader.getImagemURL()));
        requestBuilder.apply( new RequestOptions()
                .placeholder(getDefaultImageResourceId()))
                .into(iv);
    }
}
