/*
 * Holds five tab tag strings in public static fields that are not final.
 */
package com.velvolix.deemelo;

public class ConstTab {
	
	public static String TAB_UNO = "tab_uno";
	public static String TAB_DOS = "tab_dos";
	public static String TAB_TRES = "tab_tres";
	public static String TAB_CUATRO = "tab_cuatro";
	public static String TAB_CINCO = "tab_cinco";

}
