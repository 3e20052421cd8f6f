/*
 * Checked exception whose only state is the message passed to its constructor.
 */
package com.velvolix.deemelo.exception;

public class NoAutentificadoException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public NoAutentificadoException(String mensaje){
		super(mensaje);
	}
}
