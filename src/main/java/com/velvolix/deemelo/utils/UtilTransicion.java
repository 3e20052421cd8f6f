/*
 * Records which screen is visible as an int in the private DEEMELO_PREF preferences, and starts
 * activities with a custom enter and exit animation. The singleton keeps no state of its own, so
 * every read and write goes straight to preferences.
 */
package com.velvolix.deemelo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.velvolix.deemelo.R;

public class UtilTransicion {
	public static enum VENTANA_VISIBLE{LOGIN, PORTADA, VITRINEA, CAMARA, TIENDA, PERFIL, AJUSTES};
	private static UtilTransicion instance;
	
	public static UtilTransicion getInstance(){
		if(instance==null){
			instance = new UtilTransicion();
		}
		return instance;
	}
	
	public void guardarVentanaVisible(Context ctx, UtilTransicion.VENTANA_VISIBLE ventana){
		SharedPreferences sp = ctx.getSharedPreferences("DEEMELO_PREF", Context.MODE_PRIVATE);		
		SharedPreferences.Editor edit = sp.edit();		
		int opcion = 0;
		// Codes 0 to 6 follow the enum's declaration order; a null ventana matches no branch and
		// stores 0, the same code as LOGIN.
		if(VENTANA_VISIBLE.LOGIN==ventana){opcion = 0;}
		else if(VENTANA_VISIBLE.PORTADA==ventana){opcion = 1;}
		else if(VENTANA_VISIBLE.VITRINEA==ventana){opcion = 2;}
		else if(VENTANA_VISIBLE.CAMARA==ventana){opcion = 3;}
		else if(VENTANA_VISIBLE.TIENDA==ventana){opcion = 4;}
		else if(VENTANA_VISIBLE.PERFIL==ventana){opcion = 5;}
		else if(VENTANA_VISIBLE.AJUSTES==ventana){opcion = 6;}
		edit.putInt("ventana_visible", opcion);
		// commit writes synchronously, so a getVentanaVisibleValue call that follows sees the new
		// value.
		edit.commit();
	}
	
	public int getVentanaVisibleValue(Context ctx){
		SharedPreferences sp = ctx.getSharedPreferences("DEEMELO_PREF", Context.MODE_PRIVATE);	
		// Returns 0, the LOGIN code, when nothing has been stored yet.
		return sp.getInt("ventana_visible", 0);
	}
	
	public void startActivityDeemelo(Activity ctx, Intent intencion, UtilTransicion.VENTANA_VISIBLE ventanaActual, UtilTransicion.VENTANA_VISIBLE ventanaNueva) {
		ctx.startActivity(intencion);
		// overridePendingTransition has to come right after startActivity so these two animations
		// apply to this transition.
		ctx.overridePendingTransition(R.anim.animacion, R.anim.animacion2);		
	}	
}
