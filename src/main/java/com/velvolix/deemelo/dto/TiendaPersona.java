/*
 * Holds one search result, store or person alike, as four String fields with plain accessors. The
 * same shape serves both kinds, so nothing in a row says which kind it is.
 */
package com.velvolix.deemelo.dto;

/**
 * One row of a store or person search; every field is a String and stays null until set.
 */
public class TiendaPersona {

	private String id;
	/**
	 * Stored as given; the format is not checked.
	 */
	private String usuarioEmail;
	private String nombre;
	private String rutaThumbnail;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUsuarioEmail() {
		return usuarioEmail;
	}

	public void setUsuarioEmail(String usuarioEmail) {
		this.usuarioEmail = usuarioEmail;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getRutaThumbnail() {
		return rutaThumbnail;
	}

	public void setRutaThumbnail(String rutaThumbnail) {
		this.rutaThumbnail = rutaThumbnail;
	}

}
