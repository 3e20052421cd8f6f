/*
 * One image listing, carried as five Strings. A Parcel holds values by position, so writeToParcel
 * and the private Parcel constructor must handle the fields in the same order. CREATOR is how
 * Android rebuilds the object.
 */
package com.velvolix.deemelo.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One listed product picture. Parcelable so the grids can keep their ArrayList<Listado> in the
 * saved state Bundle; every field is a String and stays null until set.
 */
public class Listado implements Parcelable {

	private String id;
	private String author;
	private String emailfriend;
	/**
	 * The image address that GridAdapter passes to the image loader.
	 */
	private String images;
	private String ruta_tumbnail;

	public Listado() {
	}

	/**
	 * Reads in exactly the order writeToParcel writes: id, author, emailfriend, images,
	 * ruta_tumbnail. A new field has to go into the same place in both methods.
	 */
	private Listado(Parcel in) {
		id = in.readString();
		author = in.readString();
		emailfriend = in.readString();
		images = in.readString();
		ruta_tumbnail = in.readString();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getEmailfriend() {
		return emailfriend;
	}

	public void setEmailfriend(String emailfriend) {
		this.emailfriend = emailfriend;
	}

	public String getImages() {
		return images;
	}

	public void setImages(String images) {
		this.images = images;
	}

	public void setRuta_tumbnail(String ruta_tumbnail) {
		this.ruta_tumbnail = ruta_tumbnail;
	}

	@Override
	public int describeContents() {
		// No file descriptors inside, so no special content flags.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(author);
		dest.writeString(emailfriend);
		dest.writeString(images);
		dest.writeString(ruta_tumbnail);
	}

	/**
	 * Android looks up this public static field by name when unparcelling; without it, reading the
	 * list back from a Bundle fails.
	 */
	public static final Parcelable.Creator<Listado> CREATOR = new Parcelable.Creator<Listado>() {

		@Override
		public Listado createFromParcel(Parcel in) {
			return new Listado(in);
		}

		@Override
		public Listado[] newArray(int size) {
			return new Listado[size];
		}
	};

}
