/*
 * Declares the app's custom permission name as a constant in the nested class permission.
 */
package com.velvolix.deemelo;

public final class Manifest {
	   public static final class permission {
	    public static final String deemelo="com.velvolix.deemelo";
	   }
}
