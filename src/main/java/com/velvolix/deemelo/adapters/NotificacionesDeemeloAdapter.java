/*
 * Shows notifications in a list, one row per item, with the caller's name, a message chosen by
 * notification type, the caller's avatar, and a background that marks whether the item was read.
 * Tapping the avatar opens the caller's profile. Tapping the row starts a background task that
 * marks the notification read on the server, then opens the product detail for types "11" to "13"
 * or the caller's profile for "21" and "22". Each navigation calls
 * MenuPrincipalActivity.cambiaFragmentBackStack with the FragmentManager given to the constructor
 * and true as the last argument.
 */
package com.velvolix.deemelo.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvolix.deemelo.FragmentPerfil;
import com.velvolix.deemelo.FragmentProductoDetalle;
import com.velvolix.deemelo.MenuPrincipalActivity;
import com.velvolix.deemelo.R;
import com.velvolix.deemelo.dto.NotificacionesDeemelo;
import com.velvolix.deemelo.exception.NoAutentificadoException;
import com.velvolix.deemelo.utils.Util;
import com.velvolix.deemelo.view.RoundedImageView;
import com.velvolix.deemelo.ws.WSDeemelo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

public class NotificacionesDeemeloAdapter extends ArrayAdapter<NotificacionesDeemelo> {
    private final LayoutInflater mLayoutInflater;
    private ImageLoader loader;
    private DisplayImageOptions options;
    private FragmentManager fm;

    public NotificacionesDeemeloAdapter(Context context, int resource, List<NotificacionesDeemelo> objects, FragmentManager fm) {
        super(context, resource, objects);
        mLayoutInflater = LayoutInflater.from(context);
        loader = ImageLoader.getInstance();
        // Each time an adapter is constructed, it calls init on the shared ImageLoader singleton
        // with a default configuration.
        loader.init(ImageLoaderConfiguration.createDefault(context));
        // The same placeholder drawable covers loading, an empty URI and failure; images are
        // cached in memory and on disc, and EXIF orientation is honored.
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
        // Rows are recycled: a view is inflated and its children cached in a ViewHolder tag only
        // when convertView is null, and otherwise the tagged holder is reused.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.notificaciones_item, parent, false);
            vh = new ViewHolder();
            vh.avatarNotificacion = (RoundedImageView) convertView.findViewById(R.id.avatarNotificacion);
            vh.txtNombrePersona = (TextView) convertView.findViewById(R.id.txtNombrePersona);
            vh.txtMensajeNotificacion = (TextView) convertView.findViewById(R.id.txtMensajeNotificacion);

            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        final NotificacionesDeemelo aux = getItem(position);

        // txtNombrePersona
        vh.txtNombrePersona.setText(aux.getCallerName());

        // txtMensajeNotificacion
        vh.txtMensajeNotificacion.setText(getMensajeNotificacion(aux.getType()));

        // imagen
        loader.getInstance().displayImage(aux.getCallerThmbnail(), vh.avatarNotificacion, options);

        // color
        if (aux.getRead().equals("0")) {
            convertView.setBackgroundColor(Color.WHITE);
        } else {
            convertView.setBackgroundColor(0xffd2d2d2);
        }

        //asigno el click que me lleva a la persona
        vh.avatarNotificacion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentPerfil fp = new FragmentPerfil();
                fp.setEmail(aux.getCallerEmail());
                MenuPrincipalActivity.cambiaFragmentBackStack(fp, fm, true);

            }
        });

        //asigno un click a notificaciones de acuerdo al tipo
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The mark-as-read task runs on every row click, whatever the type; navigation
                // happens right away without waiting for the task, and other types only mark the
                // notification read.
                new MarcarNotificacionComoLeida().execute(aux.getId());
                if (aux.getType().equals("11") ||
                        aux.getType().equals("12") ||
                        aux.getType().equals("13")) {
                    FragmentProductoDetalle fp = new FragmentProductoDetalle();
                    fp.setParamsProductoDetalle(aux.getTargetId(), "", "");
                    MenuPrincipalActivity.cambiaFragmentBackStack(fp, fm, true);
                } else
                    if (aux.getType().equals("21") ||
                            aux.getType().equals("22")) {
                    FragmentPerfil fp = new FragmentPerfil();
                    fp.setEmail(aux.getCallerEmail());
                    MenuPrincipalActivity.cambiaFragmentBackStack(fp, fm, true);
                }

            }
        });

        return convertView;
    }


    static class ViewHolder {
        RoundedImageView avatarNotificacion;
        TextView txtNombrePersona;
        TextView txtMensajeNotificacion;
    }

    /**
     * Maps a type code to its message text; for example "21" gives "te esta siguiendo", and any
     * code not listed gives an empty string.
     */
    private String getMensajeNotificacion(String type) {
        String mensaje = "";
        if (type.equals("11")) mensaje = "quiere tu prenda";
        else if (type.equals("12")) mensaje = "comento tu prenda";
        else if (type.equals("13")) mensaje = "respondio tu comentario";
        else if (type.equals("21")) mensaje = "te esta siguiendo";
        else if (type.equals("22")) mensaje = "tu amigo de Facebook tambien esta en Deemelo";

        return mensaje;
    }

    private class MarcarNotificacionComoLeida extends AsyncTask<String, Void, Void> {

        protected Void doInBackground(String... idNotificaciones) {

            // The token is read from Util with the adapter's context when the task runs, not when
            // the adapter is built.
            String token = Util.getInstance().getToken(getContext());

            try {
                WSDeemelo.getInstance().marcarNotificacionLeida(getContext(), token, idNotificaciones[0]);
                Log.e("Deemelo", "Marcar notificacion " + idNotificaciones[0] + " como leida");
            } catch (NoAutentificadoException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

    }


}
