/*
 * Holds one other product of a store. Only the image address has a getter; the post id and the
 * name are set but never read back through this class.
 */
package com.velvolix.deemelo.dto;

/**
 * Another product of the same store. The post id is 0 and the Strings are null until set.
 */
public class ProductosTienda {

	private int postId;
	private String nombre;
	private String imagesURL;

	public void setPostId(int postId) {
		this.postId = postId;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getImagesURL() {
		return imagesURL;
	}

	public void setImagesURL(String imagesURL) {
		this.imagesURL = imagesURL;
	}

}
