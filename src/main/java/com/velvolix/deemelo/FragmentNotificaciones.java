/*
 * Shows the signed-in user's notifications in a list. onActivityCreated reads the email and token
 * from Util and starts ObtenerNotificaciones. That task shows a blocking load dialog and fetches
 * the list off the UI thread. Then it either ends the session on NoAutentificadoException or
 * passes the list to cargarNotificacionesDeemelo, which binds a new adapter. The dialog and the
 * authentication flag are fields shared between the fragment and the task.
 */
package com.velvolix.deemelo;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.velvolix.deemelo.adapters.NotificacionesDeemeloAdapter;
import com.velvolix.deemelo.dto.NotificacionesDeemelo;
import com.velvolix.deemelo.exception.NoAutentificadoException;
import com.velvolix.deemelo.utils.Util;
import com.velvolix.deemelo.view.DeemeloLoadDialog;
import com.velvolix.deemelo.ws.WSDeemelo;

import java.util.ArrayList;

public class FragmentNotificaciones extends BaseFragmentDeemelo {
    private Context ctx;
    private String token;
    private String email;
    private DeemeloLoadDialog progreso;
    /**
     * Cleared when the service reports no authentication and never set back to true here.
     */
    private boolean estaAutentificado = true;
    private TextView txtAnulaBugNotificaciones;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notificaciones, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ctx = getActivity();
        this.email = Util.getInstance().getEmail(ctx);
        this.token = Util.getInstance().getToken(ctx);

        // The task's result arrives later on the UI thread, after this method has returned and the
        // text view is set up.
        new ObtenerNotificaciones().execute();
        txtAnulaBugNotificaciones = (TextView) getView().findViewById(R.id.textView1);
        // quita el listener de clic del texto
        txtAnulaBugNotificaciones.setOnClickListener(null);
    }

    private void cargarNotificacionesDeemelo(ArrayList<NotificacionesDeemelo> values) {
        // A null list, from a failed authentication or a null service reply, leaves the list view
        // unchanged; so does a view already destroyed when the list arrives.
        if(values!=null && getView()!=null){
            ListView lsNotificaciones = (ListView) getView().findViewById(R.id.lsNotificaciones);

            // Each call builds a new adapter over the given list and passes it the fragment
            // manager.
            NotificacionesDeemeloAdapter adapter = new NotificacionesDeemeloAdapter(ctx, android.R.layout.simple_list_item_1, values,getFragmentManager());

            lsNotificaciones.setAdapter(adapter);
        }
    }

    private class ObtenerNotificaciones extends AsyncTask<Void, Void, ArrayList<NotificacionesDeemelo>> {

        @Override
        protected void onPreExecute() {
            progreso = new DeemeloLoadDialog(getActivity());
            progreso.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progreso.setContentView(R.layout.progress_load_deemelo);
            progreso.setCancelable(false);
            progreso.show();
        }

        @Override
        protected ArrayList<NotificacionesDeemelo> doInBackground(Void... params) {
            // Stays null when authentication fails; onPostExecute does not read it in that case
            // because it checks estaAutentificado first.
            ArrayList<NotificacionesDeemelo> misNotificaciones = null;

            try {
                misNotificaciones = WSDeemelo.getInstance().obtenerListadoNotificaciones(ctx, token, email);
            } catch (NoAutentificadoException e) {
                estaAutentificado = false;
                e.printStackTrace();
            }

            return misNotificaciones;
        }

        @Override
        protected void onPostExecute(ArrayList<NotificacionesDeemelo> result) {
            // A failed authentication ends the session instead of showing any list.
            if (!estaAutentificado) {
                Util.getInstance().cerrarSesion(ctx, getActivity());
            } else {
                cargarNotificacionesDeemelo(result);
            }
            // Dismissed in both branches, so the non-cancelable dialog never stays on screen after
            // the task ends.
            progreso.dismiss();
        }
    }

    @Override
    public void reloadFragment() {

    }

}
