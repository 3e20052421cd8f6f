package com.velvolix.deemelo;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.velvolix.deemelo.exception.HandlerDeemeloException;
import com.velvolix.deemelo.utils.Util;
import com.velvolix.deemelo.view.MenuPrincipalTab;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.List;

/**
 * Menu principal de la aplicacion Deemelo
 * <p>
 * Actividad que contiene el menu principal de la aplicacion y en donde se 
 * muestran como pestañas las categorias rapidas de usuario
 * <ul>
 * <li>Portada</li>
 * <li>Vitrinea</li>
 * <li>Camara</li>
 * <li>Tienda</li>
 * <li>Perfil</li>
 * </ul>
 * @see FragmentPortada, FragmentVitrinea, FragmentListadoDeTiendas, FragmentPerfil 
 */
public class MenuPrincipalActivity extends FragmentActivity implements TabHost.OnTabChangeListener  {
    private static MenuPrincipalActivity instance;
    /**
     * The tags must match the names passed to findFragmentByTag. The tab indices 0 to 4 follow the
     * order of the addTab calls.
     */
    private final String TAB_PORTADA = "portada";
    private final String TAB_VITRINEA = "vitrinea";
    private final String TAB_CAMARA = "camara";
    private final String TAB_TIENDA = "tienda";
    private final String TAB_PERFIL = "perfil";
    /**
     * This is static, so it is shared by all instances of the activity. Each onCreate sets it back
     * to "portada" to match the first tab added.
     */
    private static String pestaniaActualBack = "portada";
    private Dialog customDialog;
    private Context context;
    private FragmentTabHost mTabHost;
    public final static int TAB_COD_CAMERA =1818;
    private boolean mReturningWithResult = false;
    
    
    static Leaky leak = null;
    
    // este metodo esta creado para saber si hay menu principal actual
    public static MenuPrincipalActivity getInstance() {
    	return instance;
    }
    
    /** 
     * Establece la instancia actual del menu principal
     */
    public static void setInstance(MenuPrincipalActivity instanceActual) {
    	// The newest activity replaces any earlier one; onDestroy clears its own entry, and
    	// getInstance returns null until one registers.
    	instance = instanceActual;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(leak==null){
        	leak = new Leaky();
        }
        setContentView(R.layout.main_fragment_bottom_tabs);
        setInstance(this);
        pestaniaActualBack = TAB_PORTADA;
        // Each onCreate installs a new process-wide handler bound to this activity.
        Thread.setDefaultUncaughtExceptionHandler(new HandlerDeemeloException(this));
        context = this;
        mTabHost = (FragmentTabHost) findViewById(R.id.tabHostMenuPrincipal);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        addTab(TAB_PORTADA, R.drawable.icon_menu_portada, FragmentPortada.class,false);
        addTab(TAB_VITRINEA, R.drawable.icon_menu_vitrinea, FragmentVitrinea.class,false);
        addTab(TAB_CAMARA, R.drawable.icon_menu_camara, FragmentVitrinea.class,true);/// fragmento no sera util
        addTab(TAB_TIENDA, R.drawable.icon_menu_tienda, FragmentListadoDeTiendas.class,false);
        addTab(TAB_PERFIL, R.drawable.icon_menu_perfil, FragmentPerfil.class,false);
        mTabHost.setOnTabChangedListener(this);
        
        mTabHost.getTabWidget().getChildAt(0).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Util.getInstance().setTabIndex(context, 0);
            	// The check runs before onTabChanged updates pestaniaActualBack, so the stack is
            	// reset only when the tab was already showing. This clears it back to its main
            	// view.
            	if(pestaniaActualBack.equals(TAB_PORTADA)){
            		resetFragment(TAB_PORTADA);
            	}
            	onTabChanged(TAB_PORTADA);
            	mTabHost.getTabWidget().setCurrentTab(0);
            	mTabHost.setCurrentTab(0);
            }
        });
        
        mTabHost.getTabWidget().getChildAt(1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Util.getInstance().setTabIndex(context, 1);
            	if(pestaniaActualBack.equals(TAB_VITRINEA)){
            		resetFragment(TAB_VITRINEA);
            	}
            	onTabChanged(TAB_VITRINEA);
            	mTabHost.getTabWidget().setCurrentTab(1);
            	mTabHost.setCurrentTab(1);
            }
        });
        
        mTabHost.getTabWidget().getChildAt(2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The camera tab opens CamaraActivity instead of switching tabs. The outcome
                // returns through onActivityResult with TAB_COD_CAMERA.
                Intent i = new Intent(context, CamaraActivity.class);
                startActivityForResult(i, TAB_COD_CAMERA);
            }
        });
        
        mTabHost.getTabWidget().getChildAt(3).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Util.getInstance().setTabIndex(context, 3);
            	if(pestaniaActualBack.equals(TAB_TIENDA)){
            		resetFragment(TAB_TIENDA);
            	}
            	onTabChanged(TAB_TIENDA);
            	mTabHost.getTabWidget().setCurrentTab(3);
            	mTabHost.setCurrentTab(3);
            }
        });
        
        mTabHost.getTabWidget().getChildAt(4).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Util.getInstance().setTabIndex(context, 4);
            	if(pestaniaActualBack.equals(TAB_PERFIL)){
            		resetFragment(TAB_PERFIL);
            	}
            	onTabChanged(TAB_PERFIL);
            	mTabHost.getTabWidget().setCurrentTab(4);
            	mTabHost.setCurrentTab(4);
            }
        });        
    }
	
	@Override 
	public void onStart() {
	    super.onStart();
	    // This is paired with activityStop in onStop for each visible period.
	    EasyTracker.getInstance(this).activityStart(this);
	}

	@Override 
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
	
	/**
	 * Redirige al tab perfil
	 */
	public void onClickPerfil(){
    	Util.getInstance().setTabIndex(context, 4);
    	// Unlike a tab click, this resets the profile stack even when the profile tab is not the
    	// current one.
    	resetFragment(TAB_PERFIL);
    	onTabChanged(TAB_PERFIL);
    	mTabHost.getTabWidget().setCurrentTab(4);
    	mTabHost.setCurrentTab(4);
	}

	/**
	 * Recarga el perfil y sus fotos y redirige al tab perfil
	 */
	public void onClickPerfilForce(){
		Fragment fAux = getSupportFragmentManager().findFragmentByTag(TAB_PERFIL);
		if(fAux!=null){
			// A failure while reloading is ignored, so the tab switch below still runs.
			try{
				// limpiando
				((BaseFragmentDeemelo)fAux).reloadFragment();
				((BaseFragmentDeemelo)fAux).onResume();
				
				((BaseFragmentDeemelo)fAux.getChildFragmentManager().findFragmentByTag("Fotos")).reloadFragment();
				((BaseFragmentDeemelo)fAux.getChildFragmentManager().findFragmentByTag("Fotos")).onResume();
				
				
			}catch(Exception e){}
		}
		
    	Util.getInstance().setTabIndex(context, 4);
    	resetFragment(TAB_PERFIL);
    	onTabChanged(TAB_PERFIL);
    	mTabHost.getTabWidget().setCurrentTab(4);
    	mTabHost.setCurrentTab(4);
	}
	  
	// Agregar la nueva pestania al menu
    private void addTab(String labelId, int drawableId, Class<?> c,boolean isBackGraund) {
        TabHost.TabSpec spec = mTabHost.newTabSpec(labelId);
        
        // Creando vista personalziada para el tab
        MenuPrincipalTab tabIndicador = new MenuPrincipalTab(context);
        // Only the camera tab passes true here.
        tabIndicador.setIcon(drawableId,isBackGraund);
        spec.setIndicator(tabIndicador);
        mTabHost.addTab(spec, c, null);
    }
    
   /**
    * Metodo utilizado para cambiar la vista de un fragment a otro
    * en el metodo addToBackStack se especifica el nombre del Fragment Actual
    * por lo que es posible regresar a traves de la pila de Fragment
    * @param fragment Nueva Vista que se mostrara
    */
	public static void cambiaFragmentBackStack(Fragment fragment , 
			android.support.v4.app.FragmentManager manage , boolean addStack){
		FragmentTransaction tran = manage.beginTransaction();
		// The fragment is tagged, and the back-stack entry named, after the current tab, so
		// lookups by tab tag find whatever the tab shows now.
		tran.replace(R.id.tabcontentdeemelo, fragment, pestaniaActualBack);
		if(addStack){
			tran.addToBackStack(pestaniaActualBack);
		}
		tran.commit();
	}
	
	
	/**
	 * Continua el la pila del back de Fragment Manager
	 */
    @Override
    public void onBackPressed(){
    	// Back pops only the innermost stack that has entries: the last child's own children, then
    	// the stack that child sits in, else the tab fragment's children, then the stack it sits
    	// in. If there is no fragment for the current tab, the press is consumed and nothing
    	// happens.
    	BaseFragmentDeemelo frmTabActual = (BaseFragmentDeemelo )getSupportFragmentManager().findFragmentByTag(pestaniaActualBack);
    	
    	boolean isPopBack =  false;
    	if(frmTabActual!=null){
    		// obtiene por ultimo el fragment del listado
    		Fragment lastFrag = getLastFragmentList(frmTabActual.getChildFragmentManager());
    		if(lastFrag!=null){
    			// consulta por medio de panes casi independientes
    			int countBack = lastFrag.getChildFragmentManager().getBackStackEntryCount();
    			if(countBack>0){
    				lastFrag.getChildFragmentManager().popBackStack();
    				isPopBack = true;
    			}else{
    				countBack = lastFrag.getFragmentManager().getBackStackEntryCount();
        			if(countBack>0){
        				lastFrag.getFragmentManager().popBackStack();
        				isPopBack = true;
        			}
    			}
    		}else{
    			// si no hay mas fragments dentro de los childs se realiza el pop back a traves de sus parents
    			int countBack = frmTabActual.getChildFragmentManager().getBackStackEntryCount();
    			if(countBack>0){
    				frmTabActual.getChildFragmentManager().popBackStack();
    				isPopBack = true;
    			}else{
    				countBack = frmTabActual.getFragmentManager().getBackStackEntryCount();
    				if(countBack>0){
    					frmTabActual.getFragmentManager().popBackStack();
    					isPopBack = true;
    				}
    			}
    		}
    		// The exit dialog appears only when no stack had anything to pop.
    		if(!isPopBack){
    			mostrarConfirmarDialogo();
    		}
    	}
    }
    
    /**
     * regersa el ultimo fragment activo dentro de una instancia
     * @param manager gestor de fragments a consultar
     * @return el ultimo fragment de la lista, o null si no hay lista
     */
    private Fragment getLastFragmentList(FragmentManager manager){
    	Fragment fragment = null;
    	if(manager.getFragments()!=null){
    		// The last fragment in the manager's list is taken as the active one. The result is
    		// null only when the manager reports no list.
    		int lastIndex = manager.getFragments().size() - 1;
    		fragment = manager.getFragments().get(lastIndex);
    	}
    	return fragment;
    }
    
    /**
     * Reinicia la pila del fragment principal y regresa a la vista principal del Fragment
     * @param tab Referencia hacia el tag de cada módulo especifico.
     */
    private void resetFragment(String tab){
    	try {
    		BaseFragmentDeemelo fragmentPestania = (BaseFragmentDeemelo)getSupportFragmentManager().findFragmentByTag(tab);
        	if(fragmentPestania!=null){
        		List<Fragment> pilaChildMG = fragmentPestania.getChildFragmentManager().getFragments();
        		// This walks the tab's child fragments from last to first. For each one it empties
        		// its child back stack, then the stack it belongs to.
        		int fragmentPos =  (pilaChildMG.size()-1);
        		while(fragmentPos>=0){
        			Fragment auxFra = pilaChildMG.get(fragmentPos);
        			if(auxFra!=null){
        				// borrando de pop back anterior
        				int countFragmentPopBack = auxFra.getChildFragmentManager().getBackStackEntryCount(); 
        				int contador = 0;
        				while(contador<countFragmentPopBack){
        					 auxFra.getChildFragmentManager().popBackStack();
        					 contador++;
        				}
        				
        				// borrando de pop back anterior de padres
        				countFragmentPopBack = auxFra.getFragmentManager().getBackStackEntryCount(); 
        				contador = 0;
        				while(contador<countFragmentPopBack){
        					auxFra.getFragmentManager().popBackStack();
        					 contador++;
        				}
        			}
        			fragmentPos--;
        		}
        	}
		} catch (Exception e) {
			// Any failure here, such as a tag bound to a fragment that is not a
			// BaseFragmentDeemelo, is only logged, and the stacks stay as they were.
			e.printStackTrace();
		}
    }
    
    /**
     * Cierra la la actividad del Menu Principal
     */
    public void cerrarSesion(){
    	 finish();
    }
    
	/**
	  * Muestra un dialogo de confirmacion para abandonar la vista actual
	  * y cambiar a la pestania indicada
	  */
	  public void mostrarConfirmarDialogo(final String strTitulo,final String strMensaje,final String TAB,final int indexTab){
		  customDialog = new Dialog(this, R.style.Theme_Dialog_Translucent);
		  customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		  // The dialog is not cancelable, so it closes only through its two buttons.
		  customDialog.setCancelable(false);
		  customDialog.setContentView(R.layout.confirm_deemelo_dialog);
		  
		  TextView titulo = (TextView)customDialog.findViewById(R.id.titulo);
		  titulo.setText(strTitulo);
		  TextView mensaje = (TextView)customDialog.findViewById(R.id.mensaje);
		  mensaje.setText(strMensaje);
		  
		  Button btnAceptar = (Button)customDialog.findViewById(R.id.aceptar);
		  btnAceptar.setText("Abandonar");
		  btnAceptar.setOnClickListener(new View.OnClickListener() {
		
			    @Override
			    public void onClick(View view) {
			    	customDialog.dismiss();
			    	
			    	// These steps follow the same order as a tab click: store the index, reset
			    	// only if the tab is already current, then select it.
			    	Util.getInstance().setTabIndex(context, indexTab);
	            	if(pestaniaActualBack.equals(TAB)){
	            		resetFragment(TAB);
	            	}
	            	onTabChanged(TAB);
	            	mTabHost.getTabWidget().setCurrentTab(indexTab);
	            	mTabHost.setCurrentTab(indexTab);
	            	
			    }
			 });
		  
		  
		  Button btnCancelar = (Button)customDialog.findViewById(R.id.cancelar);
		  btnCancelar.setText("Continuar");
		  btnCancelar.setOnClickListener(new View.OnClickListener() {
		
			    @Override
			    public void onClick(View view) {
			    	customDialog.dismiss();
			    }
			 });
		  
		  customDialog.show();
	  }
	  
	  /**
	   * Muestra un dialogo de confirmacion para cerrar la aplicacion
	   */
	   public void mostrarConfirmarDialogo(){
		  customDialog = new Dialog(this, R.style.Theme_Dialog_Translucent);
		  customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		  customDialog.setCancelable(false);
		  customDialog.setContentView(R.layout.confirm_deemelo_dialog);
		  
		  TextView titulo = (TextView)customDialog.findViewById(R.id.titulo);
		  titulo.setText("Deemelo");
		  TextView mensaje = (TextView)customDialog.findViewById(R.id.mensaje);
		  mensaje.setText("¿ya te vas?");
		  
		  
		  Button btnAceptar = (Button)customDialog.findViewById(R.id.aceptar);
		  btnAceptar.setOnClickListener(new View.OnClickListener() {
		
			    @Override
			    public void onClick(View view) {
			    	customDialog.dismiss();
			    	// Accepting finishes the activity.
			    	cerrarSesion();
			    }
			 });
		  
		  
		  Button btnCancelar = (Button)customDialog.findViewById(R.id.cancelar);
		  btnCancelar.setOnClickListener(new View.OnClickListener() {
		
			    @Override
			    public void onClick(View view) {
			    	customDialog.dismiss();
			    }
			 });
		  
		  customDialog.show();
	  }

	  @Override
	  public void onTabChanged(String tabSelectedName) {
		  pestaniaActualBack =  tabSelectedName;
	  }
	  
	  public static String getTabActual(){
		  return pestaniaActualBack;
	  }
	    
	  @Override
	  public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// These two request codes are passed on to FragmentAjustePerfil's current instance.
		if(requestCode==FragmentAjustePerfil.REQUEST_HONEYCOMB || requestCode==FragmentAjustePerfil.REQUEST_KITKAT){
			FragmentAjustePerfil.getInstance().onActivityResult(requestCode, resultCode, data);
		}
		
		// capturar foto 
		if(requestCode==TAB_COD_CAMERA){
			// Only a successful capture is acted on. A cancelled camera leaves the current tab
			// unchanged.
			if(resultCode==RESULT_OK){
				mReturningWithResult = true;
			}
		}
		
	  }
	  

	static class Leaky {
		void doSomething() {
	        System.out.println("Wheee!!!");
	    }
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		// regreso de crear foto
		if(mReturningWithResult){
			for(Fragment aux: getSupportFragmentManager().getFragments()){
				
				if(aux!=null && TAB_PERFIL.equals(aux.getTag())){
					
					// If the profile tab has entries stacked, one entry is popped. Otherwise the
					// profile and its "Fotos" child are reloaded.
					if(aux.getFragmentManager().getBackStackEntryCount()>0){
						aux.getFragmentManager().popBackStack();
					}else{
						
						FragmentPerfil perfil = (FragmentPerfil) aux;
						perfil.reloadFragment();
						BaseFragmentDeemelo auxRecargador =  (BaseFragmentDeemelo) perfil.getChildFragmentManager().findFragmentByTag("Fotos");
						auxRecargador.reloadFragment();
					}
				}
			}
			
			// After a photo is taken, the profile tab, index 4, is selected.
			onTabChanged(TAB_PERFIL);
	    	mTabHost.setCurrentTab(4);
		}
		// The flag is cleared on every resume, so a camera return triggers the reload once.
		mReturningWithResult = false;	
	}
	
	@Override
	public void onDestroy()
	{
	    super.onDestroy();
	    if(instance == this){
	    	instance = null;
	    }
	}
}
