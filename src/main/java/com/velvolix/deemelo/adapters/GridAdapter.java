/*
 * Fills each grid cell with one listing's picture. getView inflates row_grid_item only when no
 * recycled view is given and keeps its ImageView as the view's tag. It then hands the listing's
 * image address to the Universal Image Loader, together with the display options built once in the
 * constructor.
 */
package com.velvolix.deemelo.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.velvolix.deemelo.R;
import com.velvolix.deemelo.dto.Listado;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

/**
 * The cells of every StaggeredGridView: one photo per listing.
 */
public class GridAdapter extends ArrayAdapter<Listado> {
    private final LayoutInflater mLayoutInflater;
    private ImageLoader loader;
    private DisplayImageOptions options;

    public GridAdapter(Context context, int resource, List<Listado> objects) {
        super(context, resource, objects);
        mLayoutInflater = LayoutInflater.from(context);
        loader = ImageLoader.getInstance();
        // ImageLoader is a process-wide singleton and has to be initialized before displayImage is
        // called; this uses the library's default configuration.
        loader.init(ImageLoaderConfiguration.createDefault(context));
        // A placeholder shows while loading and on failure. Images are cached in memory and on
        // disk and decoded as RGB_565, which takes two bytes per pixel instead of four.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.color_default)
                .showImageOnFail(R.drawable.color_default)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imagen;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.row_grid_item, parent, false);
            imagen = (ImageView) convertView.findViewById(R.id.imageView1);
            // The tag keeps the ImageView, so recycled cells skip findViewById.
            convertView.setTag(imagen);
        } else {
            imagen = (ImageView) convertView.getTag();
        }
        // Recycled cells come through here too, so the same ImageView is given the URL of its new
        // position.
        loader.displayImage(getItem(position).getImages(), imagen, options);
        return convertView;
    }
}
