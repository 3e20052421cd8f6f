/*
 * Lists people, one row per QuienSigo, each showing a rounded avatar and a display name, and opens
 * that person's profile when a row is tapped. The constructor sets up the shared ImageLoader and
 * the display options. getView recycles rows through a ViewHolder tag and binds the name, the
 * image and the click listener to the current item. Navigation goes through
 * MenuPrincipalActivity.cambiaFragmentBackStack with the FragmentManager given to the constructor.
 */
package com.velvolix.deemelo.adapters;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvolix.deemelo.FragmentPerfil;
import com.velvolix.deemelo.MenuPrincipalActivity;
import com.velvolix.deemelo.R;
import com.velvolix.deemelo.dto.QuienSigo;
import com.velvolix.deemelo.view.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

public class QuienSigoQuienMeSigueAdapter extends ArrayAdapter<QuienSigo> {
    private final LayoutInflater mLayoutInflater;
    private ImageLoader loader;
    private DisplayImageOptions options;
    private FragmentManager fm;

    public QuienSigoQuienMeSigueAdapter(Context context, int resource, List<QuienSigo> objects, FragmentManager fm) {
        super(context, resource, objects);
        mLayoutInflater = LayoutInflater.from(context);
        loader = ImageLoader.getInstance();
        // The shared ImageLoader singleton is initialized with a default configuration each time
        // this adapter is constructed.
        loader.init(ImageLoaderConfiguration.createDefault(context));
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.color_default)
                .showImageForEmptyUri(R.drawable.color_default)
                .showImageOnFail(R.drawable.color_default)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .build();
        this.fm = fm;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // A new row is inflated and its views cached in a ViewHolder only when there is no view to
        // recycle; otherwise the cached holder is reused.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.siguiendo_seguidores_item, parent, false);
            vh = new ViewHolder();
            vh.avatarSiguiendoSeguidor = (RoundedImageView) convertView.findViewById(R.id.avatarSiguiendoSeguidor);
            vh.txtNombrePersona = (TextView) convertView.findViewById(R.id.txtNombrePersona);

            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        final QuienSigo aux = getItem(position);

        // NombrePersona
        String nombreAux = aux.getNombre();

        // An empty name falls back to the email. The result is then capped: over 25 characters it
        // keeps the first 25 plus "...", so a 30-character email shows as 28 characters.
        if (nombreAux.length() == 0)
            nombreAux = aux.getEmail();

        if (nombreAux.length() > 25)
            nombreAux = nombreAux.substring(0, 25) + "...";

        vh.txtNombrePersona.setText(nombreAux);

        // imagen
        loader.getInstance().displayImage(aux.getRutaThubnail(), vh.avatarSiguiendoSeguidor, options);

        //asigno el click que me lleva a la persona
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentPerfil fp = new FragmentPerfil();
                fp.setEmail(aux.getEmail());
                MenuPrincipalActivity.cambiaFragmentBackStack(fp, fm, true);
            }
        });

        return convertView;
    }


    static class ViewHolder {
        RoundedImageView avatarSiguiendoSeguidor;
        TextView txtNombrePersona;
    }

}
