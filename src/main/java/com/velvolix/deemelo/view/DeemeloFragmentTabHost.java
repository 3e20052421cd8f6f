/*
 * Builds a four-tab profile header. init inflates a layout holding a FragmentTabHost and registers
 * tabs whose indicators are TabHostDeemeloView count-and-label views. It keeps the selected tab
 * grey and the rest white. cargarDatosPerfilTabs and setUpdateDatosPerfilTab later write counts
 * into those indicator views, so init must run first or the tab fields are still null. A shared
 * UtilPerfil flag lets other code ask for the first tab to be reselected on the next data load.
 */
package com.velvolix.deemelo.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.velvolix.deemelo.FragmentMiPerfilFotos;
import com.velvolix.deemelo.FragmentPerfilMeGusta;
import com.velvolix.deemelo.FragmentPerfilSeguidores;
import com.velvolix.deemelo.FragmentPerfilSiguiendo;
import com.velvolix.deemelo.R;
import com.velvolix.deemelo.dto.InformacionPerfilMenuTabs;
import com.velvolix.deemelo.utils.UtilPerfil;

public class DeemeloFragmentTabHost extends LinearLayout {
	
	private FragmentTabHost mTabHost;
	private TabHostDeemeloView tabFotos, tabMeGusta, tabSeguidores, tabSiguiendo;
	private final String FOTOS = "FOTOS", ME_GUSTA = "ME GUSTA", SIGUIENDO = "SIGUIENDO", SEGUIDORES = "SEGUIDORES";
	private Context context; 

	public DeemeloFragmentTabHost(Context context) {
		super(context);
		this.context = context;
	}

	public DeemeloFragmentTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public void init(FragmentManager fm) {
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.fragment_deemelo_tab_host, this);

		mTabHost = (FragmentTabHost) layout.findViewById(R.id.tabhostPerfil);
		// Binds the host to the given FragmentManager, with R.id.menu_settings as the container id
		// the tab fragments are placed into.
		mTabHost.setup(context, fm, R.id.menu_settings);
		Bundle argsFotos = new Bundle();
		argsFotos.putString("key", "Fotos");
		// Each indicator starts with a one-space count, which cargarDatosPerfilTabs or
		// setUpdateDatosPerfilTab later replaces.
		tabFotos = new TabHostDeemeloView(context, null, " ", FOTOS);
		mTabHost.addTab(mTabHost.newTabSpec("Fotos").setIndicator(tabFotos), FragmentMiPerfilFotos.class, argsFotos);

		Bundle argsMeGusta = new Bundle();
		argsMeGusta.putString("key", "Me Gusta");
		tabMeGusta = new TabHostDeemeloView(context, null, " ", ME_GUSTA);
		mTabHost.addTab(mTabHost.newTabSpec("Me Gusta").setIndicator(tabMeGusta), FragmentPerfilMeGusta.class, argsMeGusta);

		Bundle argsSiguiendo = new Bundle();
		argsSiguiendo.putString("key", "Siguiendo");
		tabSiguiendo = new TabHostDeemeloView(context, null, " ", SIGUIENDO);
		mTabHost.addTab(mTabHost.newTabSpec("Siguiendo").setIndicator(tabSiguiendo), FragmentPerfilSiguiendo.class, argsSiguiendo);

		Bundle argsSeguidores = new Bundle();
		// Each tab's fragment gets a Bundle whose "key" string matches that tab's tag.
		argsSeguidores.putString("key", "Lo Quiero");
		tabSeguidores = new TabHostDeemeloView(context, null, " ", SEGUIDORES);
		mTabHost.addTab(mTabHost.newTabSpec("Lo Quiero").setIndicator(tabSeguidores), FragmentPerfilSeguidores.class, argsSeguidores);

		for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
			mTabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#FFFFFF")); 
		}

		// The change listener is only attached below, so the first highlight is painted by hand
		// here, in the same way setTabColor does it.
		mTabHost.getTabWidget().setCurrentTab(0);
		mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab()).setBackgroundColor(Color.parseColor("#C8C8C8"));

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				setTabColor();
			}
		});   
	}

	/**
	 * Repaints every indicator white and then the host's current tab grey, so exactly one tab is
	 * highlighted after each change.
	 */
	private void setTabColor() {
		for(int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
			mTabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#FFFFFF")); 
		}
		mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab()).setBackgroundColor(Color.parseColor("#C8C8C8"));
	}

	public void cargarDatosPerfilTabs(InformacionPerfilMenuTabs result) {
		tabFotos.setCountCategoria(result.getPostUser());
		tabMeGusta.setCountCategoria(result.getWant());
		tabSeguidores.setCountCategoria(result.getSeguidores());
		tabSiguiendo.setCountCategoria(result.getSiguiendo());

		// The flag is cleared before switching so that later loads keep whatever tab the user
		// picked. Switching to tab 0 fires onTabChanged when the current tab differs, which
		// repaints the highlight.
		if(UtilPerfil.getInstance().isUpdateTab()) {
			UtilPerfil.getInstance().setUpdateTab(false);
			mTabHost.setCurrentTab(0);
		}
	}

	//Actualiza los contadores de los tabs Siguiendo y Me Gusta
	public void setUpdateDatosPerfilTab(int meGusta, int siguiendo) {
		// The ints become text by concatenation, e.g. 12 becomes "12". The Fotos and Seguidores
		// counts stay as they were.
		tabMeGusta.setCountCategoria(meGusta+"");
		tabSiguiendo.setCountCategoria(siguiendo+"");
	}
}
