/*
 * Shows a user's uploaded photos in a staggered grid that loads one page at a time from the web
 * service. Once the activity exists, it picks the email to show (the parent profile's, else the
 * logged-in user's) and the token, then either starts the first load or reattaches the kept
 * adapter. Each load task works out its offset from the list size and fetches a page off the main
 * thread. Back on the main thread, it either builds the adapter through init or appends unseen
 * items through onLoadMoreItems. Scrolling to the end asks for the next page while the parent's
 * upload count is above the offset.
 */
package com.velvolix.deemelo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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

public class FragmentPerfilFotos extends BaseFragmentDeemelo implements AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {

    public final static String SAVED_DATA_KEY = "SAVED_DATA";
    private static final String TAG = "StaggeredGridActivity";


    private StaggeredGridView mGridView;
    /**
     * Static, so one value is shared by every instance. When true at onActivityCreated it skips
     * the fetch and reuses the adapter, and that branch clears it.
     */
    public static boolean reload = false;

    // Esto es para efecto de carga mientras se realizar algun proceso
    private DeemeloLoadDialog progreso;

    /**
     * Set by onScroll before it starts a load, so that further scroll events start nothing.
     * onLoadMoreItems or an empty page clears it.
     */
    private boolean mHasRequestedMore;
    /**
     * The list behind the grid once init has run. Its size is the offset for the next page.
     */
    private ArrayList<Listado> mData;
    private GridAdapter mAdapter;
    private Context ctx;

    private String email, token;
    /**
     * False until a non-empty page has gone through init. It decides whether a page builds the
     * adapter or is appended.
     */
    private boolean firstLoad = false;
    /**
     * Set false by a background task when the service reports no authentication. It is not set
     * back to true.
     */
    private boolean isAutentificado = true;
    // Offset para la paginacion.
    private int offSet = 0;
    /**
     * Offset sent by the last request. A task that finds the same non-zero offset returns an empty
     * page without calling the service. For example, at 20 items a scroll sends 20; a second
     * scroll before new items arrive sees 20 again and skips.
     */
    private int offSetAnterior = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(
                R.layout.fragment_perfil_fotos, null);

        return v;
    }

    public void setEmail(String email) {
        this.email = email;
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
                // Throws if there is no parent or it is not a FragmentPerfil; the catch then
                // leaves email null.
                email = ((FragmentPerfil) getParentFragment()).getEmail();
            } catch (Exception e) {
                email = null;
            }

            if (email == null) {
                email = Util.getInstance().getEmail(ctx);
            }

            token = Util.getInstance().getToken(ctx);

        /*
            ///////////////// CARGA LAS FOTOS DEL PERFIL  /////////////////////////
         */

            mGridView = (StaggeredGridView) getView().findViewById(
                    R.id.grid_view);

            if (savedInstanceState != null) {
                // Restaura los datos guardados del listado.
                mData = savedInstanceState
                        .getParcelableArrayList(FragmentPerfilFotos.SAVED_DATA_KEY);
            }

            // Fetches only when nothing is loaded or restored and no reload is flagged; otherwise
            // the existing adapter is put back on the new grid view.
            if (mData == null && mAdapter == null && !reload) {
                new ObtenerListadoDeFotos().execute();
            } else {
                mGridView.setAdapter(mAdapter);
                mGridView.setOnScrollListener(this);
                mGridView.setOnItemClickListener(this);

                mAdapter.notifyDataSetChanged();
                firstLoad = true;
                reload = false;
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
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        if (Util.getInstance().verificaConexion(ctx)) {

            // Paging stops once the offset reaches the parent's upload count. For example, with 45
            // uploads and 40 loaded, one more request is allowed; at 45 none is.
            if (FragmentPerfil.cantidadFotosSubidas > offSet) {

                    if (!mHasRequestedMore) {
                        // The last visible position reaching the item count means the end is on
                        // screen. For example, first 10 plus 8 visible gives 18, which with 18
                        // items triggers a load.
                        int lastInScreen = firstVisibleItem + visibleItemCount;
                        if (lastInScreen >= totalItemCount) {
                            Log.d(TAG, "onScroll lastInScreen - so load more");
                            mHasRequestedMore = true;
                            new ObtenerListadoDeFotos().execute();
                        }
                    }
            }
        }
    }


    /**
     * Keeps only items whose id is not already in mData, comparing each new item against the whole
     * list, so a page that overlaps earlier ones adds no duplicates.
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

        // Cleared even when nothing was added, so the next scroll to the end can ask again.
        mHasRequestedMore = false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
                            long id) {

        // Opens the detail screen for the tapped item with its id, author and friend email, and
        // adds it to the back stack.
        Listado listado = (Listado) adapterView.getItemAtPosition(position);

        FragmentProductoDetalle fmProducto = new FragmentProductoDetalle();
        fmProducto.setParamsProductoDetalle(listado.getId(), listado.getAuthor(), listado.getEmailfriend());

        MenuPrincipalActivity.cambiaFragmentBackStack(fmProducto, getFragmentManager(), true);
    }

    @Override
    public void reloadFragment() {

    }

    /**
     * Drops the loaded list and adapter so the next result goes through init again, starting from
     * offset 0. With mData null, the repeated-offset check is skipped, and offSetAnterior is reset
     * so that it does not block the second page.
     */
    public void reloadFragmentForce(boolean reload) {

        firstLoad = false;
        offSet = 0;
        offSetAnterior = 0;
        if( mData != null ){
            mData = null;
        }
        if(mAdapter != null ){
            mAdapter = null;
        }
        // Starts with the dialog; the offset stays 0 because mData is null in the task.
        new ObtenerListadoDeFotos().execute();
    }


    /**
     * Shows a non-cancelable loading dialog, fetches one photo page in the background and hands it
     * to init or onLoadMoreItems.
     */
    private class ObtenerListadoDeFotos extends AsyncTask<Void, Void, ArrayList<Listado>> {

        @Override
        protected void onPreExecute() {
            progreso = new DeemeloLoadDialog(getActivity());

            progreso.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progreso.setContentView(R.layout.progress_load_deemelo);
            progreso.setCancelable(false);
            progreso.show();
        }

        @Override
        protected ArrayList<Listado> doInBackground(Void... params) {

            // With mData null the offset keeps its current value, 0 on a first or forced load.
            if( mData != null ) {
                offSet = mData.size();

                // The non-zero condition lets the first page at offset 0 always be fetched.
                if( offSet == offSetAnterior && offSet != 0 ){
                    return new ArrayList<Listado>();
                }

                offSetAnterior = offSet;
            }

            ArrayList<Listado> listadoFotos = null;
            try {
                listadoFotos = WSDeemelo.getInstance().listarFotos_Y_LoQuiero(ctx, token, email, WSDeemelo.LISTADO_FOTOS_LOQUIERO.LISTADO_FOTOS, offSet);
            } catch (NoAutentificadoException e) {
                isAutentificado = false;
                e.printStackTrace();
            }

            return listadoFotos;
        }

        @Override
        protected void onPostExecute(ArrayList<Listado> result) {

            // An authentication failure ends the session instead of showing results. An empty page
            // changes nothing on screen, but ends the request so a later scroll may ask again.
            if (!isAutentificado) {
                Util.getInstance().cerrarSesion(ctx, getActivity());
            } else {
                if (result.size() > 0) {
                    if (!firstLoad) {
                        init(result);
                        firstLoad = true;
                    } else {
                        onLoadMoreItems(result);
                        progreso.dismiss();
                    }
                } else {
                    mHasRequestedMore = false;
                }
            }
            progreso.dismiss();
        }
    }

    /**
     * Same offset rule and merging as the task above, but with no dialog, and an empty page leaves
     * mHasRequestedMore as it is.
     */
    private class ObtenerListadoDeFotosSinProgress extends AsyncTask<Void, Void, ArrayList<Listado>> {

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
                listadoFotos = WSDeemelo.getInstance().listarFotos_Y_LoQuiero(ctx, token, email, WSDeemelo.LISTADO_FOTOS_LOQUIERO.LISTADO_FOTOS, offSet);
            } catch (NoAutentificadoException e) {
                isAutentificado = false;
                e.printStackTrace();
            }

            return listadoFotos;
        }

        @Override
        protected void onPostExecute(ArrayList<Listado> result) {

            if (!isAutentificado) {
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
