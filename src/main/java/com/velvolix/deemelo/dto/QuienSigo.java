/*
 * Holds one followed or following user. The id and the Facebook id are set only, while the email,
 * name and thumbnail path can be read back.
 */
package com.velvolix.deemelo.dto;

/**
 * A followed or following person. The id is 0 and the Strings are null until set.
 */
public class QuienSigo {

	private int id;
	/**
	 * Kept as text and separate from the numeric id; either can be set without the other.
	 */
	private String facebookId;
	private String email;
	private String nombre;
	private String rutaThubnail;

	public void setId(int id) {
		this.id = id;
	}

	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getRutaThubnail() {
		return rutaThubnail;
	}

	public void setRutaThubnail(String rutaThubnail) {
		this.rutaThubnail = rutaThubnail;
	}

}
