/*
 * Holds the detail of one posted picture as twelve String fields filled through setters. Role,
 * city and the two counts have setters only, so this class never hands them back; the rest have
 * getters. The counts are text, not numbers, so a caller doing arithmetic must parse them first.
 */
package com.velvolix.deemelo.dto;

/**
 * The detail of one posted picture: owner, store and categories; every field is a String as
 * received and stays null until set.
 */
public class PostImagen {

	private String role;
	private String direccion;
	/**
	 * The store id as text, the same type as Tienda's id.
	 */
	private String idTienda;
	private String ciudad;
	private String email;
	/**
	 * Kept as text: compared as Strings, "10" sorts before "9", so parse before any numeric
	 * comparison.
	 */
	private String countPost;
	private String nombre;
	private String categoriaPrenda;
	private String categoriaTienda;
	private String countComment;
	/**
	 * Two separate image addresses are kept; nothing here derives one from the other.
	 */
	private String imagesUrl;
	private String imagesThumbnail;

	public void setRole(String role) {
		this.role = role;
	}

	public String getDireccion() {
		return direccion;
	}

	public void setDireccion(String direccion) {
		this.direccion = direccion;
	}

	public String getIdTienda() {
		return idTienda;
	}

	public void setIdTienda(String idTienda) {
		this.idTienda = idTienda;
	}

	public void setCiudad(String ciudad) {
		this.ciudad = ciudad;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setCountPost(String countPost) {
		this.countPost = countPost;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getCategoriaPrenda() {
		return categoriaPrenda;
	}

	public void setCategoriaPrenda(String categoriaPrenda) {
		this.categoriaPrenda = categoriaPrenda;
	}

	public String getCategoriaTienda() {
		return categoriaTienda;
	}

	public void setCategoriaTienda(String categoriaTienda) {
		this.categoriaTienda = categoriaTienda;
	}

	public void setCountComment(String countComment) {
		this.countComment = countComment;
	}

	public String getImagesUrl() {
		return imagesUrl;
	}

	public void setImagesUrl(String imagesUrl) {
		this.imagesUrl = imagesUrl;
	}

	public String getImagesThumbnail() {
		return imagesThumbnail;
	}

	public void setImagesThumbnail(String imagesThumbnail) {
		this.imagesThumbnail = imagesThumbnail;
	}

}
