/*
 * Shows, in a paged staggered grid, the items a profile has marked, fetched as the
 * LISTADO_LOQUIERO list. It resolves the email like the photos grid and also records whether the
 * profile is the logged-in user's own. The first page loads behind a dialog that two back presses
 * close. Scrolling to the end fetches more while the parent's followed count is above the offset.
 * When an own profile resumes after the first time, a silent task fetches again so that items
 * added since are merged in by id. Both tasks stop in onPostExecute when the fragment no longer
 * has an activity.
 */
package com.velvolix.deemelo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.velvolix.deemelo.adapters.GridAdapter;
import com.velvolix.deemelo.dto.Listado;
import com.velvolix.deemelo.exception.NoAutentificadoException;
import com.velvolix.deemelo.utils.Util;
import com.velvolix.deemelo.view.DeemeloLoadDialog;
import com.velvolix.deemelo.ws.WSDeemelo;
import com.etsy.android.grid.StaggeredGridView;

import java.util.ArrayList;

public class FragmentPerfilMeGusta extends BaseFragmentDeemelo implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    public final static String SAVED_DATA_KEY = "SAVED_DATA";
    private static final String TAG = "StaggeredGridActivity";

    private StaggeredGridView mGridView;

    // Esto es para efecto de carga mientras se realizar algun proceso
    private DeemeloLoadDialog progreso;

    private boolean mHasRequestedMore;
    private ArrayList<Listado> mData;
    private GridAdapter mAdapter;
    private Context ctx;

    private String email, token;

    private boolean firstLoad = false;
    /**
     * True until the first onResume ends, so the silent refresh runs only on later resumes.
     */
    private boolean esPrimeraCarga = true;
    /**
     * True when the shown email is the logged-in user's, whether resolved by default or passed by
     * the parent. Only then does onResume refresh.
     */
    private boolean esPerfilDeUsuario = false;
    /**
     * Set false on NoAutentificadoException; onPostExecute then closes the session.
     */
    private boolean estaAutentificado = true;

    /**
     * Last offset sent. A request with the same non-zero offset returns an empty page without
     * calling the service.
     */
    private int offSetAnterior = 0;

    // CUENTA EL BACK PARA CERRAR EL DIALOGO DE CARGA
    private int countBack = 0;

    // Offset para la paginacion.
    private int offSet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(
                R.layout.fragment_perfil_fotos, null);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ctx = getActivity();

        if (Util.getInstance().verificaConexion(ctx)) {

        /*
            SI RECIBE EL EMAIL POR PARMETRO SIEMPRE MUESTRA EL PERFIL DEL USUARIO ESPECIFICADO POR EL PARMETRO
            PODRIA SER EL EMAIL DEL USUARIO LOGUEADO O DE OTRO.

            SI RECIBE NULL = ULL MUESTRA EL PERFIL DEL USUARIO LOGUEADO.
         */

            try {
                // A missing parent or one of another type throws, and the catch leaves email null.
                email = ((FragmentPerfil) getParentFragment()).getEmail();
            } catch (Exception e) {
                email = null;
            }

            if (email == null) {
                email = Util.getInstance().getEmail(ctx);
                esPerfilDeUsuario = true;
            /*
                SI EL EMAIL SON LO MISMO  A LA HORA DE RECIBIR POR PARAMETROS
                ESTA FUCTION SIGNIFICA QUE QUIERE VER LO QUE LE GUSTA AL USUARIO LOGUEADO
                ES UNA FUNCION EXCLUSIVA DEL USUARIO PARA SI MISMO
             */
            } else if (email.equals(Util.getInstance().getEmail(ctx))) {
                esPerfilDeUsuario = true;
            }

            token = Util.getInstance().getToken(ctx);

        /*
            ///////////////// CARGA LAS FOTOS DEL PERFIL  /////////////////////////
         */

            offSet = 0;

            mGridView = (StaggeredGridView) getView().findViewById(
                    R.id.grid_view);

            if (savedInstanceState != null) {
                // Restaura los datos guardados del listado.
                mData = savedInstanceState
                        .getParcelableArrayList(FragmentPerfilMeGusta.SAVED_DATA_KEY);
            }

            // No static reload flag here: an existing list or adapter is always reused instead of
            // fetched.
            if (mData == null && mAdapter == null) {
                new ObtenerListadoDeLoQuiero().execute();
            } else {
                mGridView.setAdapter(mAdapter);
                mGridView.setOnScrollListener(this);
                mGridView.setOnItemClickListener(this);

                mAdapter.notifyDataSetChanged();

                firstLoad = true;
            }
        }
    }

    @SuppressLint("NewApi")
    private void init(ArrayList<Listado> values) {

        mAdapter = new GridAdapter(ctx,
                android.R.layout.simple_list_item_1, values);

        if( mData == null ){
            mData = values;
        }

        mGridView.setAdapter(mAdapter);

        mGridView.setOnScrollListener(this);
        mGridView.setOnItemClickListener(this);

        mGridView.setColumnCount(Util.getInstance().getColumnasListado(ctx));
    }

    @Override
    public void onResume() {
        super.onResume();

            // An empty stored token means no session, so the host activity is finished.
            if (Util.getInstance().getToken(ctx).length() < 1) {
                getActivity().finish();
            }

            if (!esPrimeraCarga && esPerfilDeUsuario) {
                // Reset so that the refresh is not blocked when the list size has not changed. For
                // example, with 20 items and 20 last sent, the refresh asks for offset 20 again
                // and gets items added since.
                offSetAnterior = 0;
                new ObtenerListadoDeLoQuieroSinProgress().execute();
            }

        esPrimeraCarga = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A load still running would close this dialog after its window is gone.
        if (progreso != null) {
            progreso.dismiss();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        if (Util.getInstance().verificaConexion(ctx)) {
            // Paging ends once the offset reaches the parent's followed count. For example, with
            // 30 followed and 30 loaded, scrolling starts nothing.
            if (FragmentPerfil.cantidadFotosSeguidas > offSet) {

                // The page's arrival clears this flag, empty or not, so no second request starts
                // while one is pending.
                if (!mHasRequestedMore) {
                    int lastInScreen = firstVisibleItem + visibleItemCount;
                    if (lastInScreen >= totalItemCount) {
                        Log.d(TAG, "onScroll lastInScreen - so load more");
                        mHasRequestedMore = true;
                        new ObtenerListadoDeLoQuiero().execute();
                    }
                }
            }
        }

    }

    /**
     * Adds only items whose id is not already in mData, so a refresh or an overlapping page adds
     * no duplicates. It clears mHasRequestedMore whether or not anything was added.
     */
    private void onLoadMoreItems(ArrayList<Listado> values) {

        ArrayList<Listado> nuevosDatos = new ArrayList<>();

        for (Listado datosNew : values) {
            boolean encuentraRegistro = false;

            for (Listado aux : mData) {
                if (aux.getId().equals(datosNew.getId())) {
                    encuentraRegistro = true;
                    break;
                }
            }

            if (!encuentraRegistro) {
                nuevosDatos.add(datosNew);
            }
        }

        if (nuevosDatos.size() > 0) {
            mData.addAll(nuevosDatos);
            mAdapter.notifyDataSetChanged();
        }

        mHasRequestedMore = false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
                            long id) {

        Listado listado = (Listado) adapterView.getItemAtPosition(position);

        FragmentProductoDetalle fmProducto = new FragmentProductoDetalle();
        fmProducto.setParamsProductoDetalle(listado.getId(), listado.getAuthor(), listado.getEmailfriend());

        MenuPrincipalActivity.cambiaFragmentBackStack(fmProducto, getFragmentManager(), true);

    }


    @Override
    public void reloadFragment() {
    }

    private class ObtenerListadoDeLoQuiero extends AsyncTask<Void, Void, ArrayList<Listado>> {

        @Override
        protected void onPreExecute() {
            progreso = new DeemeloLoadDialog(getActivity());

            progreso.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progreso.setContentView(R.layout.progress_load_deemelo);
            progreso.setCancelable(false);
            // Consumes every key while the dialog is shown. Back presses are counted, and the
            // second one closes the dialog and resets the count.
            progreso.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        countBack++;

                        if (countBack == 2) {
                            countBack = 0;
                            progreso.dismiss();
                        }
                    }

                    return true;
                }
            });

            progreso.show();
        }

        @Override
        protected ArrayList<Listado> doInBackground(Void... params) {

            // When mData is null the offset keeps its value, which is 0 after onActivityCreated.
            if( mData != null ) {
                offSet = mData.size();

                if( offSet == offSetAnterior && offSet != 0 ){
                    return new ArrayList<Listado>();
                }

                offSetAnterior = offSet;
            }

            ArrayList<Listado> listadoFotos = null;
            try {
                listadoFotos = WSDeemelo.getInstance().listarFotos_Y_LoQuiero(ctx, token, email, WSDeemelo.LISTADO_FOTOS_LOQUIERO.LISTADO_LOQUIERO, offSet);
            } catch (NoAutentificadoException e) {
                estaAutentificado = false;
                e.printStackTrace();
            }

            return listadoFotos;
        }

        @Override
        protected void onPostExecute(ArrayList<Listado> result) {

            // Left while loading (no activity now): the dialog went with the view in
            // onDestroyView, and there is nothing to show or session to close from here.
            if (getActivity() == null) {
                return;
            }
            if (!estaAutentificado) {
                Util.getInstance().cerrarSesion(ctx, getActivity());
            } else {
                if (result.size() > 0) {
                    if (!firstLoad) {
                        // Before init: its scroll listener may start the next page, whose dialog then
                        // takes over progreso.
                        progreso.dismiss();
                        init(result);
                        firstLoad = true;
                    } else {
                        onLoadMoreItems(result);
                    }
                } else {
                    mHasRequestedMore = false;
                }
            }

            progreso.dismiss();
        }
    }

    /**
     * Used by onResume to refresh without a dialog. It fetches from the current list size, merges
     * the result by id, and leaves mHasRequestedMore untouched on an empty page.
     */
    private class ObtenerListadoDeLoQuieroSinProgress extends AsyncTask<Void, Void, ArrayList<Listado>> {

        @Override
        protected ArrayList<Listado> doInBackground(Void... params) {

            if( mData != null ) {
                offSet = mData.size();

                if( offSet == offSetAnterior && offSet != 0 ){
                    return new ArrayList<Listado>();
                }

                offSetAnterior = offSet;
            }

            ArrayList<Listado> listadoFotos = null;
            try {
                listadoFotos = WSDeemelo.getInstance().listarFotos_Y_LoQuiero(ctx, token, email, WSDeemelo.LISTADO_FOTOS_LOQUIERO.LISTADO_LOQUIERO, offSet);
            } catch (NoAutentificadoException e) {
                estaAutentificado = false;
                e.printStackTrace();
            }

            return listadoFotos;
        }

        @Override
        protected void onPostExecute(ArrayList<Listado> result) {

            if (getActivity() == null) {
                return;
            }
            if (!estaAutentificado) {
                Util.getInstance().cerrarSesion(ctx, getActivity());
            } else {
                if (result.size() > 0) {
                    if (!firstLoad) {
                        init(result);
                        firstLoad = true;
                    } else {
                        onLoadMoreItems(result);
                    }
                }
            }
        }
    }


}
