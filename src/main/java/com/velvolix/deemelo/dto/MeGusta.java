/*
 * Holds two int counters, likes and wants; each starts at zero and changes only through its
 * setter.
 */
package com.velvolix.deemelo.dto;

public class MeGusta {

	private int meGusta;
	private int want;
	
	public MeGusta() {
	}

	public int getMeGusta() {
		return meGusta;
	}

	public void setMeGusta(int meGusta) {
		this.meGusta = meGusta;
	}

	public int getWant() {
		return want;
	}

	public void setWant(int want) {
		this.want = want;
	}

	
	
}
