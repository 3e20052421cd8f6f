/*
 * Holds one user's profile as plain fields. Only the name, URL and thumbnail path can be read
 * back; the other fields are set but have no getter here.
 */
package com.velvolix.deemelo.dto;

/**
 * A user's profile data. The id is 0 and the Strings are null until set.
 */
public class InformacionPerfil {

	/**
	 * A numeric id, unlike the String ids in most of the other data classes.
	 */
	private int id;
	/**
	 * Kept as the text received, not as Util.TIPO_USUARIO, so nothing checks its value.
	 */
	private String tipoUsuario;
	private String userName;
	private String correo;
	private String nombre;
	private String url;
	private String descripcion;
	private String rutaThumbnail;

	public void setId(int id) {
		this.id = id;
	}

	public void setTipoUsuario(String tipoUsuario) {
		this.tipoUsuario = tipoUsuario;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setCorreo(String correo) {
		this.correo = correo;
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

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public String getRutaThumbnail() {
		return rutaThumbnail;
	}

	public void setRutaThumbnail(String rutaThumbnail) {
		this.rutaThumbnail = rutaThumbnail;
	}

}
