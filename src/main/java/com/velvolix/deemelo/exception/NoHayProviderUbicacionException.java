/*
 * Checked exception whose only state is its message, which it hands unchanged to Exception.
 */
package com.velvolix.deemelo.exception;

public class NoHayProviderUbicacionException extends Exception {

	public NoHayProviderUbicacionException(String mensaje){
		super(mensaje);
	}
	
}
