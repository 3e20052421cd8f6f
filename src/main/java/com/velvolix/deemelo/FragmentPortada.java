/*
 * Home screen with three tabs (popular, nearby, following) hosted as child fragments of a
 * FragmentTabHost, plus a notification counter and a popup menu. onCreateView builds the tabs and
 * listeners; onActivityCreated then launches the tutorial activity when Util asks for it, or else
 * reads the token and starts ObtenerTotalNotificaciones at most once per instance. The popup
 * either opens the search dialog from mostrar or forwards the chosen item to the tab fragments.
 * Accepting a search runs CambiarFragmentBuscar, which dismisses the dialog and pushes a search
 * fragment chosen by the dialog's hint onto the child back stack.
 */
package com.velvolix.deemelo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.velvolix.deemelo.exception.NoAutentificadoException;
import com.velvolix.deemelo.utils.Util;
import com.velvolix.deemelo.view.TabHostDeemeloView;
import com.velvolix.deemelo.ws.WSDeemelo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

@SuppressLint("DefaultLocale")
public class FragmentPortada extends BaseFragmentDeemelo {
	
	private TabHostDeemeloView tabPopulares;
	private TabHostDeemeloView tabCercanas;
	private TabHostDeemeloView tabSiguiendo;
	private FragmentTabHost mTabHost;
	/**
	 * Set to false only by the notification task's worker thread on NoAutentificadoException;
	 * onPostExecute reads it.
	 */
	private boolean estaAutentificado = true;
	private String token;
	private Context ctx;
	private RelativeLayout layoutNotificaciones;
	private TextView txtNotificaciones;
	private EditText txtBusqueda;
	private Button btnAceptarDialogo;
	private Dialog customDialog = null;
	private ImageButton btnBuscarContenido;
	/**
	 * Last count parsed from the server; written into txtNotificaciones whenever onActivityCreated
	 * runs.
	 */
	private int totalNotificaciones=0;
	/**
	 * Set right after the notification task starts; with setRetainInstance it keeps the count from
	 * being requested again on re-creation.
	 */
	private boolean cargoNotificaciones = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_portada, container, false);
		
		
		btnBuscarContenido = (ImageButton)view.findViewById(R.id.btnBuscarContenido);
		btnBuscarContenido.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PopupMenu popup = new PopupMenu(getActivity(), v);
				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.menu_sgv_dynamic, popup.getMenu());
				/*
				 * *******************
				 * Con las siguientes liniass logro mostrar los iconos de la lista del menu de popup
				 * ****************************
				 */
				try {
				// Scans PopupMenu's declared fields for one named mPopup, reads it, and calls
				// setForceShowIcon(true) on its class by reflection; if the field or method is
				// absent, the exception is logged and the menu shows without icons.
				Field[] fields = popup.getClass().getDeclaredFields();
				for (Field field : fields) {
			        if ("mPopup".equals(field.getName())) {
			            field.setAccessible(true);
			            Object menuPopupHelper = field.get(popup);
			            Class<?> classPopupHelper = Class.forName(menuPopupHelper
			                    .getClass().getName());
			            Method setForceIcons = classPopupHelper.getMethod(
			                    "setForceShowIcon", boolean.class);
			            setForceIcons.invoke(menuPopupHelper, true);
			            break;
			        }
			    }
				} catch (Exception e) {
			        e.printStackTrace();
			    }	
				/*
				 *Fin de liniar que me permiten desplegar la lista de iconos en la siguiente" 
				 *******************
				 */
				
				popup.setOnMenuItemClickListener(new OnMenuItemClickListener() {
					
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						
						// Any item other than buscar goes to the tab fragments found by the tags
						// given in addTab below; cercanos and siguiendo receive it only when the
						// child manager has created them.
						if (item.getItemId() == R.id.buscar) {
							mostrar(null);
						} else {
							BaseFragmentDeemelo fragPopulares = (BaseFragmentDeemelo)getChildFragmentManager().findFragmentByTag("populares");
							BaseFragmentDeemelo fragCercanos = (BaseFragmentDeemelo)getChildFragmentManager().findFragmentByTag("cercanos");
							BaseFragmentDeemelo fragSiguiendo = (BaseFragmentDeemelo)getChildFragmentManager().findFragmentByTag("siguiendo");
							fragPopulares.onOptionsItemSelected(item);
							if(fragCercanos!=null)fragCercanos.onOptionsItemSelected(item);
							if(fragSiguiendo!=null)fragSiguiendo.onOptionsItemSelected(item);
						}
						return true;
					}
				});
				popup.show();//showing popup menu
			}
		});
		registerForContextMenu(btnBuscarContenido);
		btnBuscarContenido.setVisibility(View.VISIBLE);
		
		
		
		
		
		mTabHost = (FragmentTabHost)view.findViewById(R.id.tabhostPortada);
		// The child fragment manager holds the tab fragments, so findFragmentByTag on it finds
		// them; R.id.menu_settings is passed as the tab content container id.
		mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.menu_settings);
		
		Bundle bundlePopulares = new Bundle();
		// Each tab fragment receives a "key" argument naming its tab.
		bundlePopulares.putString("key", "Portada");
		tabPopulares = new TabHostDeemeloView(getActivity(),"POPULARES");
		mTabHost.addTab(mTabHost.newTabSpec("populares").setIndicator(tabPopulares),FragmentPortadaPopulares.class, bundlePopulares);
		
		Bundle bundleCercanos = new Bundle();
		bundleCercanos.putString("key", "Cercanos");
		tabCercanas = new TabHostDeemeloView(getActivity(),"CERCANOS");
		mTabHost.addTab(mTabHost.newTabSpec("cercanos").setIndicator(tabCercanas),FragmentPortadaCercanos.class, bundleCercanos);
		
		Bundle bundleSiguiendo = new Bundle();
		bundleSiguiendo.putString("key", "Siguiendo");
		tabSiguiendo = new TabHostDeemeloView(getActivity(),"SIGUIENDO");
		mTabHost.addTab(mTabHost.newTabSpec("siguiendo").setIndicator(tabSiguiendo),FragmentPortadaSiguiendo.class, bundleSiguiendo);
		
		
		// Keeps this instance, and fields such as totalNotificaciones and cargoNotificaciones,
		// across activity re-creation.
		setRetainInstance(true);
		
		
		/*
		 * Cambio el color de fondo de los tabs
		 */
		for(int i=0;i<mTabHost.getTabWidget().getChildCount();i++) 
		{ 
			  mTabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#FFFFFF"));
		}
		mTabHost.getTabWidget().setCurrentTab(0);
		mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab()).setBackgroundColor(Color.parseColor("#C8C8C8")); // selected
		 
		mTabHost.setOnTabChangedListener(new OnTabChangeListener() {
					
		 @Override
		 public void onTabChanged(String tabId) {
			setTabColor(mTabHost);
		 }
		});
		
		layoutNotificaciones = (RelativeLayout)view.findViewById(R.id.layoutNotificaciones);
		layoutNotificaciones.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentNotificaciones fmNotificaciones = new FragmentNotificaciones();
				// The notifications screen is pushed through the child fragment manager, so it
				// lives inside this fragment.
				MenuPrincipalActivity.cambiaFragmentBackStack(fmNotificaciones, getChildFragmentManager(), true);
			}
		});
		
		
		return view;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		ctx=getActivity();
		
		
		// When the tutorial is due, this call loads neither the token nor the notification count.
		if(Util.getInstance().isMuestraTutorial(ctx)){
			validaTutorialVisto();
		}else{
			token = Util.getInstance().getToken(ctx);
			
			// An empty token shows the no-session notice, but the count request below still runs.
			if(token.length()<1){
				Util.getInstance().ventanaInformacionSinSesion(getActivity());
			}
			txtNotificaciones = (TextView)getView().findViewById(R.id.txtNotificaciones);
			
			// Shows the stored count at once, 0 on the first run, before the request returns.
			txtNotificaciones.setText(""+totalNotificaciones);
			
			if(!cargoNotificaciones){
				 new ObtenerTotalNotificaciones().execute();
				 cargoNotificaciones =true;
			}
		}
		
	}
	
	
	
	private void  validaTutorialVisto(){
		Intent intent = new Intent(getActivity(),Demo.class);
		startActivity(intent);
		// Records through Util that the tutorial was shown, right after Demo is started.
		Util.getInstance().guardarMuestraTutorial(ctx);
		
	}
	
	/**
	 * Paints every tab white, then the current one grey; for example, with three tabs and tab 1
	 * selected, tabs 0 and 2 end white and tab 1 grey.
	 */
	public static void setTabColor(TabHost tabhost) {
		for(int i=0;i<tabhost.getTabWidget().getChildCount();i++) 
		{ 
			  tabhost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#FFFFFF"));
		}
			tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab()).setBackgroundColor(Color.parseColor("#C8C8C8")); // selected
			 
	}	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// These lifecycle overrides only log.
		Log.e("PerfilFragment", "onHiddenChanged");
	}
	@Override
	public void onPause() {
		super.onPause();
		Log.e("PerfilFragment", "onPause");
	}
	@Override
	public void onResume() {
		super.onResume();
		Log.e("PerfilFragment", "onResume");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Passes the item to every child fragment the manager reports and always reports it as
		// handled.
		FragmentManager fm = getChildFragmentManager();
		List <Fragment> childFragmentList = fm.getFragments();
		for(Fragment f: childFragmentList)f.onOptionsItemSelected(item);
	 
		return true;	
	}
	
	/**
	 * Each call builds a new dialog and replaces customDialog and txtBusqueda, which the listeners
	 * and CambiarFragmentBuscar read later. The radio buttons only change the hint, and the hint
	 * later selects the search type.
	 */
	public void mostrar(View view) {

		customDialog = new Dialog(getActivity(),R.style.Theme_Dialog_Translucent);
		customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		customDialog.setCancelable(false);
		customDialog.setContentView(R.layout.busqueda_portada_dialog);
		TextView txtTitulo = (TextView) customDialog.findViewById(R.id.titulo);
		txtTitulo.setText("Realizar Busqueda");
		txtBusqueda = (EditText) customDialog.findViewById(R.id.txtBusqueda);
		
		RadioButton rbtnPrenda = (RadioButton)customDialog.findViewById(R.id.rbtnPrenda);
		rbtnPrenda.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				txtBusqueda.setHint("Prenda");
			}
		});
		
		RadioButton rbtnPersona = (RadioButton)customDialog.findViewById(R.id.rbtnPersona);
		rbtnPersona.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				txtBusqueda.setHint("Persona");
			}
		});
		
		RadioButton rbtnTienda = (RadioButton)customDialog.findViewById(R.id.rbtnTienda);
		rbtnTienda.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				txtBusqueda.setHint("Tienda");
			}
		});
		
		
		
		btnAceptarDialogo = (Button) customDialog.findViewById(R.id.aceptar);
		btnAceptarDialogo.setOnClickListener(new OnClickListener() {
			@SuppressLint("DefaultLocale") 
			@Override
			public void onClick(View arg0) {
				
				hideSoftKeyboard();
				// Input that is empty after trimming only shows a toast and keeps the dialog open.
				if(txtBusqueda.getText().toString().trim().length()<1){
					Toast.makeText(getActivity(), "Debe ingresar una palabra para buscar", Toast.LENGTH_SHORT).show();
				}else{
				   getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				   // The lowercased hint is the search type; for example, after tapping Persona
				   // the hint is "Persona" and the task receives "persona".
				   new CambiarFragmentBuscar().execute(txtBusqueda.getHint().toString().toLowerCase());
				}
			}
		});
		

		Button cerrarDialogo = (Button) customDialog.findViewById(R.id.cancelar);
		cerrarDialogo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				customDialog.dismiss();

			}
		});
		
		
		customDialog.show();
	}

	@Override
	public void reloadFragment() {
		
	}
	
	private void hideSoftKeyboard() {
		InputMethodManager  imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		  // Uses the accept button's window token, so it relies on mostrar having set
		  // btnAceptarDialogo first.
		  imm.hideSoftInputFromWindow(btnAceptarDialogo.getWindowToken(), 0);
	}
	
	
	@SuppressLint("DefaultLocale") 
	private class CambiarFragmentBuscar extends AsyncTask<String,Void,String> {
		 
	    @SuppressLint("DefaultLocale") @Override
	    protected String doInBackground(final String ... args) {
	    	
	    	try{
	    		 // Waits about 200 ms on the worker thread, ignoring interruption, then returns
	    		 // the search type unchanged.
	    		 Thread.sleep(200);
		    }catch(Exception e){}
	    	return args[0];
	    }
	 
	    @Override
	    protected void onPostExecute(final String result) {
	    	// "prenda" opens the garment search, "persona" the person search, and any other value
	    	// the store search with type "tienda". The terms are read from txtBusqueda after the
	    	// dialog closes, lowercased but not trimmed.
	    	customDialog.dismiss();
			
			if(result.equals("prenda")){
				FragmentBusquedaDePrendas fmBusquedaPrendas = new FragmentBusquedaDePrendas();
				fmBusquedaPrendas.setTerminos(txtBusqueda.getText().toString().toLowerCase());
				MenuPrincipalActivity.cambiaFragmentBackStack(fmBusquedaPrendas, getChildFragmentManager(),true);
			}else if(result.equals("persona")){
				FragmentBusquedaDeTiendasPersonas fmBusqueda = new FragmentBusquedaDeTiendasPersonas();
				fmBusqueda.setBusqueda(txtBusqueda.getText().toString().toLowerCase(),"persona");
				MenuPrincipalActivity.cambiaFragmentBackStack(fmBusqueda, getChildFragmentManager(),true);
			}else{
				FragmentBusquedaDeTiendasPersonas fmBusqueda = new FragmentBusquedaDeTiendasPersonas();
				fmBusqueda.setBusqueda(txtBusqueda.getText().toString().toLowerCase(),"tienda");
				MenuPrincipalActivity.cambiaFragmentBackStack(fmBusqueda, getChildFragmentManager(),true);
			}
			
	    }
	    
	}
	
	
	private  class ObtenerTotalNotificaciones extends AsyncTask<Void,Void,String> {

	    @Override
	    protected String doInBackground(final Void ... args) {
	    	
	    	try{
	    		 // The count arrives as a string and is parsed on the UI thread.
	    		 return WSDeemelo.getInstance().obtenerTotalNotificaciones(ctx,token);	 
		    }catch(NoAutentificadoException e){
		    	estaAutentificado = false;
			    e.printStackTrace();
			    return null;
		    }
	    }
	 
	    @Override
	    protected void onPostExecute(final String result) {
	    	if(!estaAutentificado){
	    		Util.getInstance().cerrarSesion(ctx, getActivity());
	    	}else{
	    		try{
			    	// A result that cannot be parsed, null included, keeps the previous total, yet
			    	// the raw result is still written into the label.
			    	totalNotificaciones = Integer.parseInt(result);
			    }catch(Exception e){
			    	
			    }
			    txtNotificaciones.setText(result);
	    	}
	    }
	}

}
