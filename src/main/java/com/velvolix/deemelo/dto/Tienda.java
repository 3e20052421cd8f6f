/*
 * Holds a store as nine String fields with accessors. The coordinates stay text until a caller
 * parses them, and disString has a setter but no getter.
 */
package com.velvolix.deemelo.dto;

/**
 * A store as the web service sends it. Latitude and longitude are kept as the Strings received
 * (callers parse them with Double.parseDouble); every field stays null until set.
 */
public class Tienda {

	private String id;
	private String nombreTienda;
	/**
	 * Text such as "-33.45". A null or malformed value makes Double.parseDouble throw, so it must
	 * be set before a caller builds a position from it.
	 */
	private String latitud;
	private String longitud;
	/**
	 * The identifier is legal Java with its accent, and the accessors carry the same spelling.
	 */
	private String dirección;
	/**
	 * Written only; no getter reads it back.
	 */
	private String disString;
	private String url;
	private String emailTienda;
	private String rutaThumbnail;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNombreTienda() {
		return nombreTienda;
	}

	public void setNombreTienda(String nombreTienda) {
		this.nombreTienda = nombreTienda;
	}

	public String getLatitud() {
		return latitud;
	}

	public void setLatitud(String latitud) {
		this.latitud = latitud;
	}

	public String getLongitud() {
		return longitud;
	}

	public void setLongitud(String longitud) {
		this.longitud = longitud;
	}

	public String getDirección() {
		return dirección;
	}

	public void setDirección(String dirección) {
		this.dirección = dirección;
	}

	public void setDisString(String disString) {
		this.disString = disString;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getEmailTienda() {
		return emailTienda;
	}

	public void setEmailTienda(String emailTienda) {
		this.emailTienda = emailTienda;
	}

	public String getRutaThumbnail() {
		return rutaThumbnail;
	}

	public void setRutaThumbnail(String rutaThumbnail) {
		this.rutaThumbnail = rutaThumbnail;
	}

}
