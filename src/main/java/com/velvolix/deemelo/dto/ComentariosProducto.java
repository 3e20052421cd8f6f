/*
 * Plain data holder for one product comment: the comment and user identifiers, a thumbnail
 * reference, the author's name and email, the comment text, and the recipient's name and email.
 * Every field is a String behind a getter and setter that do no checks, so any field stays null
 * until it is set.
 */
package com.velvolix.deemelo.dto;

public class ComentariosProducto {

	private String comentarioId;
	private String userId;
	private String imageThumbnail;
	private String comentarioAutor;
	private String contenidoComentario;
	private String emailDestinatario;
	private String nombreDestinatario;
	private String emailAutorComentario;
	/**
	 * Getters return the stored reference as is, and setters store the value they are given
	 * without trimming or validating it.
	 */
	public String getEmailAutorComentario() {
		return emailAutorComentario;
	}

	public void setEmailAutorComentario(String emailAutorComentario) {
		this.emailAutorComentario = emailAutorComentario;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getComentarioId() {
		return comentarioId;
	}

	public void setComentarioId(String comentarioId) {
		this.comentarioId = comentarioId;
	}

	public String getImageThumbnail() {
		return imageThumbnail;
	}

	public void setImageThumbnail(String imageThumbnail) {
		this.imageThumbnail = imageThumbnail;
	}

	public String getComentarioAutor() {
		return comentarioAutor;
	}

	public void setComentarioAutor(String comentarioAutor) {
		this.comentarioAutor = comentarioAutor;
	}

	public String getContenidoComentario() {
		return contenidoComentario;
	}

	public void setContenidoComentario(String contenidoComentario) {
		this.contenidoComentario = contenidoComentario;
	}

	public String getEmailDestinatario() {
		return emailDestinatario;
	}

	public void setEmailDestinatario(String emailDestinatario) {
		this.emailDestinatario = emailDestinatario;
	}

	public String getNombreDestinatario() {
		return nombreDestinatario;
	}

	public void setNombreDestinatario(String nombreDestinatario) {
		this.nombreDestinatario = nombreDestinatario;
	}

}
