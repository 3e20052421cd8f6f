/*
 * Lists stores and, when one is tapped, uploads the image file at pathImage tagged with that
 * store's name, using a background task. A tap stores the store name in the field tienda and
 * starts SubirNuevoProducto. That task shows a non-cancelable load dialog and calls
 * WSDeemeloTienda.subirFotoProducto with the token, email and category captured by the
 * constructor. On an "ok" reply it flags the profile for update and finishes act with RESULT_OK,
 * and on an authentication failure it closes the session. setPositionSelected highlights one row.
 */
package com.velvolix.deemelo.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvolix.deemelo.R;
import com.velvolix.deemelo.dto.Tienda;
import com.velvolix.deemelo.exception.NoAutentificadoException;
import com.velvolix.deemelo.utils.Util;
import com.velvolix.deemelo.utils.UtilPerfil;
import com.velvolix.deemelo.view.DeemeloLoadDialog;
import com.velvolix.deemelo.ws.WSDeemeloTienda;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.List;

public class TiendasActivityAdapter extends ArrayAdapter<Tienda> {
    /**
     * -1 means nothing is selected, and getView then leaves row backgrounds untouched.
     */
    private int positionSelected = -1;

    private final LayoutInflater mLayoutInflater;
    private ImageLoader loader;
    private DisplayImageOptions options;
    private Context ctx;


    private Activity act;
    private String pathImage;

    /**
     * These fields feed the upload. categoria, token and email are set only by the second
     * constructor, and tienda by a row click; with the first constructor the first three stay null
     * when the upload runs.
     */
    private String categoria;
    private String token;
    private String email;
    private String tienda;

    DeemeloLoadDialog progreso;
    /**
     * Written on the background thread in doInBackground and read on the UI thread in
     * onPostExecute.
     */
    private boolean isAutentificado = true;

    public TiendasActivityAdapter(Context context, int resource, List<Tienda> objects, Activity act, String pathImage) {
        super(context, resource, objects);
        mLayoutInflater = LayoutInflater.from(context);
        loader = ImageLoader.getInstance();
        loader.init(ImageLoaderConfiguration.createDefault(context));
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.color_default)
                .showImageForEmptyUri(R.drawable.color_default)
                .showImageOnFail(R.drawable.color_default)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .build();
        ctx = context;
        this.act = act;
        this.pathImage = pathImage;
    }

    /**
     * The upload variant: besides the shared image setup, it stores the category and reads the
     * token and email from Util once, at construction.
     */
    public TiendasActivityAdapter(Context context, int resource, List<Tienda> objects, String categoria, Activity act, String pathImage) {
        super(context, resource, objects);
        this.categoria = categoria;
        mLayoutInflater = LayoutInflater.from(context);
        loader = ImageLoader.getInstance();
        loader.init(ImageLoaderConfiguration.createDefault(context));
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.color_default)
                .showImageForEmptyUri(R.drawable.color_default)
                .showImageOnFail(R.drawable.color_default)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .build();

        token = Util.getInstance().getToken(getContext());
        email = Util.getInstance().getEmail(getContext());

        ctx = context;
        this.act = act;
        this.pathImage = pathImage;
    }

    /**
     * Stores the index and calls notifyDataSetChanged so visible rows rebind and repaint their
     * highlight.
     */
    public void setPositionSelected(int position) {
        positionSelected = position;
        notifyDataSetChanged();
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.tiendas_item, parent, false);
            vh = new ViewHolder();
            vh.txtNombreTienda = (TextView) convertView.findViewById(R.id.txtNombreTienda);
            vh.txtDireccionTienda = (TextView) convertView.findViewById(R.id.txtDireccionTienda);

            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        final Tienda aux = getItem(position);

        // vh.txtNombreTienda
        vh.txtNombreTienda.setText(aux.getNombreTienda());

        // vh.txtDireccionTienda
        vh.txtDireccionTienda.setText(aux.getDirección());

        // color
        if (positionSelected != -1) {
            if (positionSelected == position)
                convertView.setBackgroundColor(Color.GRAY);
            else
                convertView.setBackgroundColor(Color.WHITE);
        }

        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // tienda is an adapter field, not a task argument, so the task reads whichever
                // store was tapped last when doInBackground runs.
                tienda = aux.getNombreTienda();
                new SubirNuevoProducto().execute();
            }
        });


        return convertView;
    }

    private class SubirNuevoProducto extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            // A non-cancelable dialog with no title bar covers the upload so the user cannot leave
            // mid-request; onPostExecute dismisses it before anything else.
            progreso = new DeemeloLoadDialog(ctx);
            progreso.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progreso.setContentView(R.layout.progress_load_deemelo);
            progreso.setCancelable(false);
            progreso.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            // This stays null when NoAutentificadoException is caught; the session is then
            // closed.
            String salida = null;
            try {
                // The File is built from pathImage on each call, and the category, token and email
                // are the values captured by the constructor.
                salida = WSDeemeloTienda.getInstance().subirFotoProducto(getContext(),
                                                                         token,
                                                                         email,
                                                                         categoria,
                                                                         tienda,
                                                                         new File(pathImage));
            } catch (NoAutentificadoException e) {
                isAutentificado = false;
                e.printStackTrace();
            }
            return salida;
        }

        @Override
        protected void onPostExecute(String respuesta) {
            progreso.dismiss();
            // An authentication failure closes the session through act. Any reply other than "ok",
            // including null, only dismisses the dialog and leaves act open.
            if (!isAutentificado) {
                Util.getInstance().cerrarSesion(ctx, act);
            } else if ("ok".equals(respuesta)) {
                // Only an "ok" status is an upload. The profile update flags are set before finish() so they are already in place
                // when act returns its result.
                UtilPerfil.getInstance().setUpdate(true);
                UtilPerfil.getInstance().setUpdateTab(true);
                act.setResult(Activity.RESULT_OK);
                act.finish();
            }
        }
    }

    static class ViewHolder {
        TextView txtNombreTienda;
        TextView txtDireccionTienda;
    }

}
