/*
 * Fetches the most popular listings from the web service on a background task and keeps the result
 * in a static list that every instance and caller shares through addValuesWS and getValuesWS.
 * downloadData starts the task. onPreExecute shows an indeterminate progress dialog, and
 * doInBackground calls WSDeemelo with the token. onPostExecute then either closes the session when
 * authentication failed or stores the list, and dismisses the dialog in both cases.
 * generateSampleData builds placeholder listings apart from the network path.
 */
package com.velvolix.deemelo.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.velvolix.deemelo.dto.Listado;
import com.velvolix.deemelo.exception.NoAutentificadoException;
import com.velvolix.deemelo.utils.Util;
import com.velvolix.deemelo.ws.WSDeemelo;

import java.util.ArrayList;

public class GridData{

        private boolean isAutentificado;

        /**
         * Static, so a download finished by any GridData replaces what every caller of getValuesWS
         * reads; it is null until addValuesWS is first called.
         */
        private static ArrayList<Listado> values;

        private String token;

        private Context contexto;

        private ProgressDialog progreso;

        public final static int SAMPLE_DATA_ITEM_COUNT = 30;

        /**
         * Builds SAMPLE_DATA_ITEM_COUNT listings whose ids run from "0" to "29" and whose other
         * fields are fixed text.
         */
        public static ArrayList<Listado> generateSampleData() {
            ArrayList<Listado> data = new ArrayList<Listado>(SAMPLE_DATA_ITEM_COUNT);
            Listado l;
            for (int i = 0; i < SAMPLE_DATA_ITEM_COUNT; i++) {
                l = new Listado();
                l.setAuthor("Prueba");
                l.setEmailfriend("a@a.example");
                l.setId(""+i);
                l.setImages("http://shop.example/wp-content/uploads/2013/12/image123507-300x225.jpg");
                l.setRuta_tumbnail("tumb");

                data.add(l);
            }

            return data;
        }

    public GridData(Context context,String token) {
        contexto = context;
        this.token = token;
        isAutentificado = true;
    }

    public void downloadData() {
        new ObtenerDatosPopularesDeemelo().execute(token);
    }

    private class ObtenerDatosPopularesDeemelo extends AsyncTask<String, Void, ArrayList<Listado>> {

        protected void onPreExecute() {
            progreso = new ProgressDialog(contexto, 0);
            progreso.setIndeterminate(true);
            progreso.show();
        }

        protected ArrayList<Listado> doInBackground(String... token) {

            ArrayList<Listado> salida = null;

            try {
                // token[0] is the token that downloadData passes to execute, and the context is
                // the one given to the constructor.
                salida = WSDeemelo.getInstance().listarMasPopulares(contexto,token[0]);
            } catch (NoAutentificadoException e) {
                // This flag is written on the background thread and read in onPostExecute to
                // choose the session-closing branch.
                isAutentificado = false;
                e.printStackTrace();
            }
            return salida;
        }

        protected void onPostExecute(ArrayList<Listado> respuesta) {
            if (!isAutentificado) {
                progreso.dismiss();
                Util.getInstance().cerrarSesion(contexto);
            } else {
                GridData.addValuesWS(respuesta);
                progreso.dismiss();
            }
        }
    }

    public static void addValuesWS(ArrayList<Listado> valuesNew) {
        values = valuesNew;
    }

    public static ArrayList<Listado> getValuesWS() {
        return values;
    }

}
