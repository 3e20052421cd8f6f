/*
 * Carries the signed-in user between the web service and Util.guardarTokenSesion. Nothing
 * validates the fields; callers judge success only by the token's length.
 */
package com.velvolix.deemelo.dto;

/**
 * The signed-in user returned by login, Facebook login, registration and profile update; every
 * field is a String and stays null until set, but the token, which starts empty: an empty token
 * means no session.
 */
public class UsuarioDeemelo {

	/**
	 * Kept as text and saved to the session as given.
	 */
	private String id;
	private String email;
	/**
	 * Starting at "" lets getToken().length() run on a user the service never filled. A later
	 * setToken(null) would remove that guarantee.
	 */
	private String token = "";
	private String nombre;
	private String url;
	private String rutaThumbnail;
	private String userName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getRutaThumbnail() {
		return rutaThumbnail;
	}

	public void setRutaThumbnail(String rutaThumbnail) {
		this.rutaThumbnail = rutaThumbnail;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

}
