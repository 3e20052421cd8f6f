/*
 * Carries the profile tab counters, which are posts, followers, following, wants and likes. They
 * are kept as Strings and never parsed as numbers here, and each one stays null until its setter
 * is called.
 */
package com.velvolix.deemelo.dto;

public class InformacionPerfilMenuTabs {

	private String postUser;
	private String seguidores;
	private String siguiendo;
	private String want;
	private String likes;
	
	public String getLikes() {
		return likes;
	}
	public void setLikes(String likes) {
		this.likes = likes;
	}
	public String getWant() {
		return want;
	}
	public void setWant(String want) {
		this.want = want;
	}
	public String getSiguiendo() {
		return siguiendo;
	}
	public void setSiguiendo(String siguiendo) {
		this.siguiendo = siguiendo;
	}
	public String getSeguidores() {
		return seguidores;
	}
	public void setSeguidores(String seguidores) {
		this.seguidores = seguidores;
	}
	public String getPostUser() {
		return postUser;
	}
	public void setPostUser(String postUser) {
		this.postUser = postUser;
	}

	
}
