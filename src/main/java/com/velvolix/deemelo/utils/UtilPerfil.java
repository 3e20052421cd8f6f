/*
 * Lazily created shared instance that holds two boolean flags, a general update flag and a flag
 * for the current tab. Both start false and change only through their setters.
 */
package com.velvolix.deemelo.utils;

public class UtilPerfil {

	private static UtilPerfil instance;
	private boolean isUpdate;
	private boolean isUpdateTabCurrent=false;
	
	public static UtilPerfil getInstance(){
		if(instance==null){
			instance = new UtilPerfil();
		}
		return instance;
	}
	
	public void setUpdate(boolean estado){
		isUpdate = estado;
	}

	public void setUpdateTab(boolean estado){
		this.isUpdateTabCurrent = estado;
	}
	
	public boolean isUpdate(){
		return isUpdate;
	}

	public boolean isUpdateTab(){
		return isUpdateTabCurrent;
	}
	
}
