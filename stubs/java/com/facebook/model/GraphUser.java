/* Stand-in for the Facebook SDK 3 GraphUser: not the real SDK; a plain map of the profile fields
 * ("id", "name", "link", "email", "gender") that Request's stand-in fills from the login result. */
package com.facebook.model;

import java.util.Map;

/**
 * A class in this stub, while in the SDK GraphUser is an interface extending GraphObject.
 */
public class GraphUser {

	private final Map<String, Object> datos;

	public GraphUser(Map<String, Object> datos) {
		this.datos = datos;
	}

	public String getId() {
		return (String) datos.get("id");
	}

	public String getName() {
		return (String) datos.get("name");
	}

	public String getLink() {
		return (String) datos.get("link");
	}

	public Map<String, Object> asMap() {
		return datos;
	}

	@Override
	public String toString() {
		return "GraphUser" + datos;
	}
}
