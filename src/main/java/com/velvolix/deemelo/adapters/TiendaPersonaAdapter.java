/*
 * Shows either stores or people in one list, depending on the LISTADO_TIENDAS_PERSONAS value given
 * to the constructor. That value picks the default avatar for an empty image URL, the row layout
 * to inflate, and what a tap opens. For PERSONAS a tap opens a profile keyed by the user's email;
 * for any other value it opens a store fragment with the store's id, name and thumbnail. Images
 * load through the shared ImageLoader with disc caching only, RGB_565 bitmaps and exact scaling,
 * and rows are recycled through a ViewHolder tag.
 */
package com.velvolix.deemelo.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvolix.deemelo.FragmentPerfil;
import com.velvolix.deemelo.FragmentTienda;
import com.velvolix.deemelo.MenuPrincipalActivity;
import com.velvolix.deemelo.R;
import com.velvolix.deemelo.dto.TiendaPersona;
import com.velvolix.deemelo.view.RoundedImageView;
import com.velvolix.deemelo.ws.WSDeemeloTienda;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class TiendaPersonaAdapter extends ArrayAdapter<TiendaPersona> {
    private final LayoutInflater mLayoutInflater;
    private ImageLoader loader;
    private DisplayImageOptions options;
    private FragmentManager fm;
    private WSDeemeloTienda.LISTADO_TIENDAS_PERSONAS listado;

    public TiendaPersonaAdapter(Context context, int resource, List<TiendaPersona> objects, WSDeemeloTienda.LISTADO_TIENDAS_PERSONAS listado, FragmentManager fm) {
        super(context, resource, objects);
        mLayoutInflater = LayoutInflater.from(context);
        loader = ImageLoader.getInstance();
        loader.init(ImageLoaderConfiguration.createDefault(context));
        // Only the image for an empty URI depends on the list kind; loading and failure both show
        // color_default.
        int defaultAvatar;
        if (listado == WSDeemeloTienda.LISTADO_TIENDAS_PERSONAS.TIENDAS) {
            defaultAvatar = R.drawable.icono_tienda_trans_grande;
        } else {
            defaultAvatar = R.drawable.icongirl;
        }
        // Memory caching is off and RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888,
        // which lowers the memory each avatar takes; EXACTLY scales the image to the target view
        // size.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.color_default)
                .showImageForEmptyUri(defaultAvatar)
                .showImageOnFail(R.drawable.color_default)
                .cacheInMemory(false)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
        this.listado = listado;
        this.fm = fm;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // The layout is chosen by list kind only when inflating. Because listado is fixed for the
        // adapter, recycled views always match. Both layouts must contain avatarPersonaTienda and
        // txtNombrePersonaTienda, since the holder looks up those same ids.
        if (convertView == null) {
            if (listado == WSDeemeloTienda.LISTADO_TIENDAS_PERSONAS.TIENDAS) {
                convertView = mLayoutInflater.inflate(R.layout.tienda_item, parent, false);
            } else {
                convertView = mLayoutInflater.inflate(R.layout.persona_item, parent, false);
            }
            vh = new ViewHolder();
            vh.avatarPersonaTienda = (RoundedImageView) convertView.findViewById(R.id.avatarPersonaTienda);
            vh.txtNombrePersonaTienda = (TextView) convertView.findViewById(R.id.txtNombrePersonaTienda);

            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        final TiendaPersona aux = getItem(position);

        // txtNombrePersonaTienda
        vh.txtNombrePersonaTienda.setText(aux.getNombre());

        //rutaTumbnail
        String urlAux = aux.getRutaThumbnail();
        // A Facebook Graph URL gets "?type=large" appended once, so ".../picture" becomes
        // ".../picture?type=large"; a URL that already contains it, or any non-Facebook URL, is
        // used as is.
        if (urlAux.contains("graph.facebook.com") && !urlAux.contains("?type=large")) {
            urlAux += "?type=large";
        }

        loader.displayImage(urlAux, vh.avatarPersonaTienda, options);

        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only PERSONAS opens a profile; TIENDAS or any other value opens a store.
                if (listado == WSDeemeloTienda.LISTADO_TIENDAS_PERSONAS.PERSONAS) {
                    FragmentPerfil fPerfil = new FragmentPerfil();
                    fPerfil.setEmail(aux.getUsuarioEmail());
                    MenuPrincipalActivity.cambiaFragmentBackStack(fPerfil, fm, true);
                } else {
                    FragmentTienda fTienda = new FragmentTienda();
                    // The store fragment receives the thumbnail as stored on the item, not the
                    // urlAux built above for display.
                    fTienda.setParams(aux.getId(), aux.getNombre(), aux.getRutaThumbnail(), "");
                    MenuPrincipalActivity.cambiaFragmentBackStack(fTienda, fm, true);
                }

            }
        });

        return convertView;
    }


    static class ViewHolder {
        RoundedImageView avatarPersonaTienda;
        TextView txtNombrePersonaTienda;

    }

}
