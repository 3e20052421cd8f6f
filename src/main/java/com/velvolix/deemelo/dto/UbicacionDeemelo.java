/*
 * A mutable latitude and longitude pair with plain accessors and no range check.
 */
package com.velvolix.deemelo.dto;

/**
 * A point in degrees. Both values are 0 until set.
 */
public class UbicacionDeemelo {

	/**
	 * Not checked: 91 or -200 is stored as given.
	 */
	private double latitud;
	private double longitud;

	public double getLatitud() {
		return latitud;
	}

	public void setLatitud(double latitud) {
		this.latitud = latitud;
	}

	public double getLongitud() {
		return longitud;
	}

	public void setLongitud(double longitud) {
		this.longitud = longitud;
	}

}
