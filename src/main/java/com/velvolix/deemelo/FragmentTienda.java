/*
 * Shows one shop's profile: the name, link and address given by setParams, then details fetched by
 * ObtenerDatosTienda, plus three tabs for community, lookbook and location. setParams must run
 * before the view is built; its values are saved in the bundle and restored in onCreate when the
 * fragment is recreated. onActivityCreated checks the connection and the shop id, fills the
 * header, and fetches the shop only when no result is cached in resultado. cargarDatosTienda then
 * draws it and sets emailTienda and ubicacionTienda, which the public getters return. The search
 * button opens a dialog whose text, through CambiaFragmentTienda, opens the shop's search results
 * in the child fragment manager.
 */
package com.velvolix.deemelo;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.velvolix.deemelo.dto.Tienda;
import com.velvolix.deemelo.dto.UbicacionDeemelo;
import com.velvolix.deemelo.exception.NoAutentificadoException;
import com.velvolix.deemelo.utils.Util;
import com.velvolix.deemelo.view.DeemeloLoadDialog;
import com.velvolix.deemelo.view.RoundedImageView;
import com.velvolix.deemelo.view.TabHostDeemeloView;
import com.velvolix.deemelo.ws.WSDeemeloTienda;
import com.nostra13.universalimageloader.core.ImageLoader;

public class FragmentTienda extends BaseFragmentDeemelo{
	private RoundedImageView avatarPerfil;
	private TextView txtNombreTienda;
	private TextView txtUrlPerfilTienda;
	private TextView txtDireccionTiendaPerfil;
	private DeemeloLoadDialog progreso;	
	private String idTienda;
	private String token;
	private Context ctx;
	private EditText txtBusqueda;
	private FragmentTabHost tabHost;
	private TabHostDeemeloView tabLookbook;
	private TabHostDeemeloView tabComunidad;
	private TabHostDeemeloView tabUbicacion;
	private String nombreTienda;
	private String direccionTienda;
	private String urlTienda;
	private String emailTienda;
	/**
	 * Null until cargarDatosTienda parses the fetched coordinates.
	 */
	private UbicacionDeemelo ubicacionTienda;
	/**
	 * Cached fetch result; when it is set, onActivityCreated redraws from it instead of calling
	 * the service again.
	 */
	private Tienda resultado;
	private ImageButton btnBuscarPrendaTienda;
	/**
	 * Cleared on the background thread when the service rejects the token; onPostExecute then
	 * closes the session.
	 */
	private boolean estaAutentificado=true;
	/**
	 * The search dialog, kept so CambiaFragmentTienda can close it.
	 */
	private Dialog customDialog = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A page recreated (e.g. the device turned) gets back the shop setParams gave it.
		if(savedInstanceState!=null && idTienda==null){
			setParams(savedInstanceState.getString("idTienda"), savedInstanceState.getString("nombreTienda"),
					savedInstanceState.getString("urlTienda"), savedInstanceState.getString("direccionTienda"));
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("idTienda", idTienda);
		outState.putString("nombreTienda", nombreTienda);
		outState.putString("urlTienda", urlTienda);
		outState.putString("direccionTienda", direccionTienda);
	}
	
	public UbicacionDeemelo getUbicacion(){
		return ubicacionTienda;
	}
	 
	public String getNombreTienda(){
		return nombreTienda;
	}
	
	public String getIdTienda(){
		return idTienda;
	}
	
	public String getUrlTienda(){
		return urlTienda;
	}
	
	public String getDireccionTienda(){
		return direccionTienda;
	}
	
	public String getEmailTienda(){
		return emailTienda;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstaceState){
		super.onCreateView(inflater, container, savedInstaceState);
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_tiendas, null);
		
		// The tab host is set up with the child fragment manager, so the tab fragments belong to
		// this fragment.
		tabHost = (FragmentTabHost) v.findViewById(R.id.tabhostTienda);
        tabHost.setup(getActivity(), getChildFragmentManager(), R.id.menu_settings);
        //Comunidad
        Bundle bComunidad = new Bundle();
        // The community tab gets the shop name from setParams, so the name is null here if
        // setParams was not called before this view was made.
        bComunidad.putString("nombre_tienda", nombreTienda);
        tabComunidad = new TabHostDeemeloView(getActivity(),"COMUNIDAD");
        tabHost.addTab(tabHost.newTabSpec("simple").setIndicator(tabComunidad),FragmentTiendaComunidad.class, bComunidad);
        //LookBook
        Bundle bLookBook = new Bundle();
        bLookBook.putString("key", "Cercanos");
		FragmentTiendaLookBook fLookBook=new FragmentTiendaLookBook();
		fLookBook.setParams(emailTienda);
		tabLookbook=new TabHostDeemeloView(getActivity(),"LOOKBOOK");
		tabHost.addTab(tabHost.newTabSpec("Cercanos").setIndicator(tabLookbook),FragmentTiendaLookBook.class,bLookBook);
		//Ubicacion
        Bundle bUbicacion = new Bundle();
        bUbicacion.putString("key", "Siguiendo");
        tabUbicacion = new TabHostDeemeloView(getActivity(),"UBICACION");
        tabHost.addTab(tabHost.newTabSpec("Siguiendo").setIndicator(tabUbicacion),FragmentTiendaUbicacion.class, bUbicacion);
        // The first tab starts selected and gets the selected colour by hand; later switches go
        // through setTabColor.
        tabHost.getTabWidget().setCurrentTab(0);
        tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundColor(Color.parseColor("#C8C8C8"));
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
					@Override
					public void onTabChanged(String tabId) {
						setTabColor(tabHost);   
					}
                });
		return v;
	}
	
	/**
	 * Must run before the fragment is shown: onCreateView passes the name to a tab, and
	 * onActivityCreated closes the activity when the id is null.
	 */
	public void setParams(String id,String nombre,String url, String direccion){
		idTienda=id;
		nombreTienda=nombre;
		urlTienda=url;
		direccionTienda=direccion;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		ctx=getActivity();
		// Without a connection only a notice is shown, and nothing is loaded or filled.
		if(!Util.getInstance().verificaConexion(ctx)){
			Util.getInstance().ventanaInformacionSinInternet(getActivity());
		}else{ 
		token=Util.getInstance().getToken(ctx);
			// A missing shop id closes the hosting activity and returns before any view is
			// touched.
			if(idTienda==null){
				getActivity().finish();
				return;
			}	
		txtNombreTienda=(TextView)getView().findViewById(R.id.txtNombreTienda);
		if(nombreTienda!=null){
			txtNombreTienda.setText(nombreTienda);
		}
		txtUrlPerfilTienda=(TextView)getView().findViewById(R.id.txtUrlPerfilTienda);
		if(urlTienda!=null){
			txtUrlPerfilTienda.setText(urlTienda);
		}
        txtDireccionTiendaPerfil=(TextView)getView().findViewById(R.id.txtDireccionTiendaPerfil);
		if(direccionTienda!=null){
			txtDireccionTiendaPerfil.setText(direccionTienda);
		}
		btnBuscarPrendaTienda=(ImageButton)getView().findViewById(R.id.btnBuscarPrendaTienda);
		btnBuscarPrendaTienda.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				mostrar(v);
			}
		});
		 // The service is called only while nothing is cached. A view rebuilt later, as on return
		 // from the back stack, is filled from resultado.
		 if (resultado==null) {
			 new ObtenerDatosTienda().execute();
		 }else{
			 cargarDatosTienda(resultado);
		 }
		}
		//Bloqueo clicks LAYOUT PADRE
		FrameLayout tabcontentdeemelo=(FrameLayout)getView().findViewById(R.id.tabcontentdeemelo);
		// Passing null still makes the frame clickable, because View.setOnClickListener sets
		// clickable first, so taps stop here instead of reaching views beneath.
		tabcontentdeemelo.setOnClickListener(null);
	}
	
	@Override
    public void onResume() {
    	super.onResume();
    	// An empty stored token closes the hosting activity, as the shop fetch sends that token.
    	if(Util.getInstance().getToken(ctx).length()<1){
    		getActivity().finish();
    	}
    }
	
	public void mostrar(View view){
		 // Builds a search dialog that back cannot cancel, so only its two buttons close it. An
		 // empty or blank entry shows a toast and keeps the dialog open.
		 customDialog  = new Dialog(getActivity(), R.style.Theme_Dialog_Translucent);
		 customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		 customDialog.setCancelable(false);
		 customDialog.setContentView(R.layout.busqueda_producto_tienda);
		 TextView title=(TextView) customDialog.findViewById(R.id.titulo);
		 title.setText("Realizar Busqueda");
		 txtBusqueda=(EditText)customDialog.findViewById(R.id.txtBusqueda);
		 Button btnAcpDialog = (Button) customDialog.findViewById(R.id.aceptar);
		    btnAcpDialog.setOnClickListener(new View.OnClickListener() {
		    	@SuppressLint("DefaultLocale")
				@Override
		        public void onClick(View view) {
		    		 if(txtBusqueda.getText().toString().trim().length()<1){
		    			 Toast.makeText(getActivity(), "Ingrese prenda a buscar", Toast.LENGTH_SHORT).show();
		    		 }else{
		    			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    		    // Toggles the soft keyboard as the search starts; CambiaFragmentTienda
		    		    // then closes the dialog and opens the results.
		    		    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		    		    new CambiaFragmentTienda().execute(); 
		    		 }
		    	}
		    });
		    Button btnCancelarDialog = (Button) customDialog.findViewById(R.id.cancelar);
		    btnCancelarDialog.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
		        	customDialog.dismiss();
		        }
		    });
		    customDialog.show();
	}


	private class ObtenerDatosTienda extends AsyncTask<Void, Void, Tienda>{
		@Override
		protected void onPreExecute() {
			progreso=new DeemeloLoadDialog(getActivity());
			progreso.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progreso.setContentView(R.layout.progress_load_deemelo);
			progreso.setCancelable(false);
			progreso.show();
		}
		@Override
		protected Tienda doInBackground(Void... params) {
			// An authentication failure leaves result null and clears estaAutentificado.
			Tienda result=null;
			try{
				 result= WSDeemeloTienda.getInstance().obtenerDatosTienda(ctx, token, idTienda);
			}catch(NoAutentificadoException e){
				estaAutentificado=false;
				e.printStackTrace();
			}
			return result;
		}
		@Override
		protected void onPostExecute(Tienda result) {
			if(!estaAutentificado){
				progreso.dismiss();
				Util.getInstance().cerrarSesion(ctx, getActivity());
			}else{
				// A null result is stored too, so a later onActivityCreated fetches again, while
				// cargarDatosTienda skips a null value.
				resultado=result;
				// A screen already left has no view; resultado is drawn when the view is made again.
				if(getView()!=null){
					cargarDatosTienda(result);
				}
				progreso.dismiss();
			}
		 }
	}
	
	/**
	 * Fills the header from a fetched shop and sets emailTienda and ubicacionTienda; a null value
	 * changes nothing. Latitude and longitude must be numeric text, because Double.parseDouble
	 * throws otherwise. The view must exist, since each lookup goes through getView().
	 */
	private void cargarDatosTienda(final Tienda value){
		if(value!=null){
			emailTienda=value.getEmailTienda();
			ubicacionTienda=new UbicacionDeemelo();
			ubicacionTienda.setLatitud(Double.parseDouble(value.getLatitud()));
			ubicacionTienda.setLongitud(Double.parseDouble(value.getLongitud()));
			txtNombreTienda.setText(value.getNombreTienda());
			avatarPerfil = (RoundedImageView) getView().findViewById(R.id.avatarPerfil);
			// Thumbnail paths of two characters or fewer, including an empty one, are not loaded,
			// which leaves the layout's own avatar.
			if(value.getRutaThumbnail().length()>2){
			   ImageLoader.getInstance().displayImage(value.getRutaThumbnail(), avatarPerfil);
			}
			// The link is shown and made tappable only when the shop has one; a tap opens it in
			// WebViewDeemeloActivity. Otherwise the link from setParams stays.
			if(value.getUrl().length()>0){
			txtUrlPerfilTienda=(TextView)getView().findViewById(R.id.txtUrlPerfilTienda);
	        txtUrlPerfilTienda.setText(value.getUrl());
	        txtUrlPerfilTienda.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                	Intent intent = new Intent(getActivity(), WebViewDeemeloActivity.class);
            		intent.putExtra("url", value.getUrl());
            		startActivity(intent);
                }
            });
			}
			// The address from setParams stays unless the fetched one is non-empty.
			if(value.getDirección().length()>0){
			txtDireccionTiendaPerfil=(TextView)getView().findViewById(R.id.txtDireccionTiendaPerfil);
	        txtDireccionTiendaPerfil.setText(value.getDirección());
			}
		}
	}
	
	@Override
	public void reloadFragment() {
		
	}
	
	/**
	 * Paints every tab white, then the current one grey, so only one tab looks selected after each
	 * change.
	 */
	public static void setTabColor(TabHost tabhost) {
	    for(int i=0;i<tabhost.getTabWidget().getChildCount();i++)
	    {
	      tabhost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#FFFFFF")); //unselected
	    }
	    tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab()).setBackgroundColor(Color.parseColor("#C8C8C8")); // selected
	}
	
	
	/**
	 * Waits 100 ms, closes the search dialog, waits another 200 ms, then opens the search results
	 * through the child fragment manager on the main thread.
	 */
	private class CambiaFragmentTienda extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(100);
				customDialog.dismiss();
				Thread.sleep(200);
			} catch (Exception e) {
			
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			FragmentBusquedaDePrendasTienda fmBusquedaPrendas=new FragmentBusquedaDePrendasTienda();
			// The search text is lowercased. idTienda must be decimal integer text, because
			// Integer.parseInt throws otherwise. The results screen goes onto the back stack of
			// this fragment's child manager.
			fmBusquedaPrendas.setTerminos(txtBusqueda.getText().toString().toLowerCase(),Integer.parseInt(idTienda));
			MenuPrincipalActivity.cambiaFragmentBackStack(fmBusquedaPrendas,getChildFragmentManager(),true);
		}
	}
	
}
