/*
 * Wraps a String and stores it URL-encoded as UTF-8, encoding it again on every setValueURL;
 * getValue and toString both return the encoded form.
 */
package com.velvolix.deemelo.utils;

import java.net.URLEncoder;

public class StringURL {

	private String value;
	
	public StringURL(String value){
		setValueURL(value);
	}
	
	public void setValueURL(String value){
		this.value = value;
		setURLEncoding();
	}
	
	/**
	 * URLEncoder turns a space into a plus sign, so "a b" becomes "a+b". If encoding throws, the
	 * fallback instead replaces spaces, accented Spanish vowels, ñ and newlines with their
	 * percent-encoded UTF-8 bytes, so "a b" becomes "a%20b".
	 */
	private void setURLEncoding(){
		try{
			value = URLEncoder.encode(value,"UTF-8");
		}catch(Exception e){
			value = value.replace(" ", "%20");
			value = value.replace(" ", "%20");
			value = value.replace("á", "%C3%A1");
			value = value.replace("é", "%C3%A9");
			value = value.replace("í", "%C3%AD");
			value = value.replace("ó", "%C3%B3");
			value = value.replace("ú", "%C3%BA");
			value = value.replace("Á", "%C3%81");
			value = value.replace("É", "%C3%89");
			value = value.replace("Í", "%C3%8D");
			value = value.replace("Ó", "%C3%93");
			value = value.replace("Ú", "%C3%9A");
			value = value.replace("ñ", "%C3%B1");
			value = value.replace("Ñ", "%C3%91");
			value = value.replace("\n", "%0A");
		}
	}	
	
	public String getValue(){
		return value;
	}
	
	public String toString(){
		return value;
	}
	
	/**
	 * One-off static encoding that needs no instance; if encoding throws, the input comes back
	 * unchanged.
	 */
	public static String getEncodingUTF8(String value){
		try{
			value = URLEncoder.encode(value,"UTF-8");
		}catch(Exception e){
		}
		return value;
	}
}
