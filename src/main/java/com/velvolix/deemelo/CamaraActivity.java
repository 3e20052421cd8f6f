package com.velvolix.deemelo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.velvolix.deemelo.utils.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lets the user take a photo or pick one from the gallery. The image is decoded at reduced size,
 * turned upright using its EXIF orientation and saved with the "dem_" prefix. Its path is then
 * passed as "foto" to VitrineaCamara under request 1818.
 */
public class CamaraActivity extends FragmentActivity {

	// Activity request codes (used for recognizing the image capture app on
	// return)
	private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;

	public static final int MEDIA_TYPE_IMAGE = 1;

	/**
	 * Static, so the path of the last saved image outlives this activity and can be read through
	 * getImagenGuardada(). It is reset to null only when onCreate finds a connection.
	 */
	public static String imagenSeleccionada = null;

	// Storage directory name, also used as LogCat tag
	private static final String IMAGE_DIRECTORY_NAME = "Deemelo";

	// Maximum width/height of the decoded bitmap
	private final int MAX_SIZE_PICTURE = 1280;

	// Camera capturing
	private Uri fileUri; // file url to store image
	private Context ctx;

	private Button btnSacarFoto, btnFotoGaleria;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_camara);

		ctx = this;

		// Without a connection the dialog is shown, but the buttons below are still wired.
		if (!Util.getInstance().verificaConexion(ctx)) {
			Util.getInstance().ventanaInformacionSinInternet(this);
		} else {
			imagenSeleccionada = null;

			// Checking camera availability
			if (!isDeviceSupportCamera()) {
				// finish() does not return, so the buttons below are still set up before the
				// activity closes.
				Toast.makeText(ctx, "Dispositivo no tiene camara",
						Toast.LENGTH_SHORT).show();
				// will close the activity if the device doesn't have camera
				finish();
			}

			// Restore this variable after orientation changes
			if (savedInstanceState != null)
				fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
		}

		btnSacarFoto = (Button) findViewById(R.id.btnSacarFoto);
		btnSacarFoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickSacarFoto(v);
			}
		});

		btnFotoGaleria = (Button) findViewById(R.id.btnFotoGaleria);
		btnFotoGaleria.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickSeleccionarFotoGaleria(v);
			}
		});
	}

	public void onClickCancelarFoto(View v) {
		finish();
	}

	public void onClickSeleccionarFotoGaleria(View v) {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);

		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		// Request code 1 is handled by the first branch of onActivityResult.
		startActivityForResult(intent, 1);
	}

	public void onClickSacarFoto(View v) {
		captureImage();
	}

	/**
	 * Here we store the file url as it will be null after returning from camera
	 * app
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// onCreate does not read this entry; it rebuilds fileUri from the fixed file name, which
		// gives the same Uri.
		super.onSaveInstanceState(outState);

		// save file url in bundle as it will be null on screen orientation
		// changes
		outState.putParcelable("file_uri", fileUri);
	}

	/** Null when getOutputMediaFile gives no file. */
	public Uri getOutputMediaFileUri(int type) {
		File mediaFile = getOutputMediaFile(type);
		return mediaFile == null ? null : Uri.fromFile(mediaFile);
	}

	/**
	 * Always the same file, Pictures/Deemelo/a.jpg, so each capture overwrites the previous one.
	 * Returns null if the folder cannot be created or the type is not MEDIA_TYPE_IMAGE.
	 */
	private static File getOutputMediaFile(int type) {

		// External sdcard location
		File mediaStorageDir = new File(Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				IMAGE_DIRECTORY_NAME);

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d(IMAGE_DIRECTORY_NAME, "Oops! Failed create "
						+ IMAGE_DIRECTORY_NAME + " directory");
				return null;
			}
		}

		File mediaFile = null;
		if (type == MEDIA_TYPE_IMAGE) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "a" + ".jpg");
		}

		return mediaFile;
	}

	/**
	 * Checking device has camera hardware or not
	 * */
	private boolean isDeviceSupportCamera() {
		if (getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA)) {
			// this device has a camera
			return true;
		} else {
			// no camera on this device
			return false;
		}
	}

	private void captureImage() {
		// The camera writes straight to fileUri through EXTRA_OUTPUT, so the result Intent's data
		// is never read.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
		if (fileUri == null) {
			// The folder for the photo could not be created
			Toast.makeText(this, "Lo siento! fallo la captura de imagen",
					Toast.LENGTH_SHORT).show();
			return;
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		// start the image capture Intent
		startActivityForResult(intent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
			Uri selectedImage = data.getData();
			String picturePath = Util.getPath(this, selectedImage);

			int scale = 1;

			BitmapFactory.Options opts = new BitmapFactory.Options();

			// The bounds-only pass fills outWidth/outHeight without allocating pixels.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(picturePath, opts);

			int width_tmp = opts.outWidth, height_tmp = opts.outHeight;
			Bitmap b = null;

			// 0 x 0 means decodeFile got no readable path, for example a null picturePath. Photos
			// content URIs are then read through the content resolver instead.
			if (width_tmp == 0 && height_tmp == 0) {
				String url = data.getData().toString();

				// Two streams are opened because the bounds pass consumes and closes the first.
				// picturePath stays null, so the saved copy becomes the EXIF source further down.
				if (url.startsWith("content://com.google.android.apps.photos.content")) {

					try {
						final InputStream imageStream = getContentResolver()
								.openInputStream(Uri.parse(url));

						scale = getBitmapFromISInSampleSize(imageStream);

						InputStream is = getContentResolver()
								.openInputStream(Uri.parse(url));

						b = getBitmapFromIS(is, scale);
						is.close();

						if (b != null)
							imagenSeleccionada = Util.getInstance()
									.saveImageToExternalStorageLite(b, "dem_");

					} catch (FileNotFoundException e) {
						e.printStackTrace();
						b = null;
					} catch (IOException e) {
						e.printStackTrace();
						b = null;
					}
				} else {
					if (picturePath == null) {
						Toast.makeText(
								this,
								"No se encontro la imagen seleccionada",
								Toast.LENGTH_LONG).show();
						return;
					}
				}
			}

			// -1 x -1 means the file was read but not decoded as an image. The last four
			// characters are shown as the type, e.g. "pic.gif" -> ".gif".
			if (width_tmp == -1 && height_tmp == -1) {
				String tipoArchivo = picturePath.substring(
						picturePath.length() - 4, picturePath.length());
				Toast.makeText(this, "Archivo no permitido.\n" + tipoArchivo,
						Toast.LENGTH_LONG).show();
				return;
			}

			// Each pass halves the sides and doubles scale until both fit. For 5000x3000:
			// 2500x1500 at scale 2, then 1250x750 at scale 4, which the decode gives.
			while ((width_tmp > MAX_SIZE_PICTURE)
					|| (height_tmp > MAX_SIZE_PICTURE)) {
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			// inSampleSize is always a power of two here.
			opts.inSampleSize = scale;
			opts.inJustDecodeBounds = false;

			if (picturePath != null) {
				b = BitmapFactory.decodeFile(picturePath, opts);
			} else {
				picturePath = imagenSeleccionada;
			}

			// A file or stream that gave no bitmap (or a copy that could not be saved) is reported
			// like a missing image.
			if (b == null) {
				Toast.makeText(this, "No se encontro la imagen seleccionada",
						Toast.LENGTH_LONG).show();
				return;
			}

			try {
				imagenSeleccionada = Util.getInstance()
						.saveImageToExternalStorageLite(
								rotarImagen(b, new File(picturePath), false),
								"dem_");
			} catch (IOException e) {
				e.printStackTrace();
			}

			// The decoded bitmap is freed once its rotated copy has been saved.
			b.recycle();

			Intent i = new Intent(ctx, VitrineaCamara.class);
			i.putExtra("foto", imagenSeleccionada);
			startActivityForResult(i, 1818);
		} else if (requestCode == 6) {
			// The image is saved once, then rotated using the EXIF of that saved copy.
			// deleteFile=true removes that first copy.
			if (resultCode == Activity.RESULT_OK && data != null) {
				if (data != null) {
					Uri uri = data.getData();
					try {

						Bitmap b = getResizeBitmapFromUri(uri);
						if (b == null) {
							Toast.makeText(this, "No se encontro la imagen seleccionada",
									Toast.LENGTH_LONG).show();
							return;
						}
						imagenSeleccionada = Util.getInstance()
								.saveImageToExternalStorageLite(b, "dem_");

						try {
							imagenSeleccionada = Util.getInstance()
									.saveImageToExternalStorageLite(
											rotarImagen(b, new File(
													imagenSeleccionada), true),
											"dem_");
						} catch (IOException e) {
							e.printStackTrace();
						}

						Intent i = new Intent(ctx, VitrineaCamara.class);
						i.putExtra("foto", imagenSeleccionada);
						startActivityForResult(i, 1818);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// if the result is capturing Image
		if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
			// fileUri is rebuilt because the camera always writes to the same fixed file.
			if (resultCode == RESULT_OK) {
				fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
				previewCapturedImage();
			} else if (resultCode == RESULT_CANCELED) {
				// user cancelled Image capture
				Toast.makeText(this, "Foto Cancelada", Toast.LENGTH_SHORT)
						.show();
			} else {
				// failed to capture image
				Toast.makeText(this, "Lo siento! fallo la captura de imagen",
						Toast.LENGTH_SHORT).show();
			}
		}

		// On success the result is passed on and this screen closes; otherwise it stays open
		// with RESULT_CANCELED pending.
		if (requestCode == 1818) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			} else {
				setResult(RESULT_CANCELED);
			}
		}
	}

	/**
	 * Returns only the sample size and closes the stream, which cannot be reused after the bounds
	 * pass.
	 */
	private int getBitmapFromISInSampleSize(InputStream in) throws IOException {

		BitmapFactory.Options opts = new BitmapFactory.Options();

		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(in, null, opts);

		int width_tmp = opts.outWidth;
		int height_tmp = opts.outHeight;
		int scale = 1;

		while (width_tmp > MAX_SIZE_PICTURE || height_tmp > MAX_SIZE_PICTURE) {
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		opts.inSampleSize = scale;
		opts.inJustDecodeBounds = false;

		in.close();

		return scale;
	}

	/**
	 * Does not close the stream; the caller owns it.
	 */
	private Bitmap getBitmapFromIS(InputStream in, int scale) {

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = scale;

		return BitmapFactory.decodeStream(in, null, opts);
	}

	/**
	 * Obtiene la imagen seleccionada de la galeria
	 * 
	 * @param uri
	 * @return Un objeto Bitmap
	 * @throws IOException
	 */
	private Bitmap getResizeBitmapFromUri(Uri uri) throws IOException {
		// The stream is opened twice because the bounds pass consumes the first one.
		InputStream input = this.getContentResolver().openInputStream(uri);

		BitmapFactory.Options opts = new BitmapFactory.Options();

		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(input, null, opts);

		int width_tmp = opts.outWidth;
		int height_tmp = opts.outHeight;
		int scale = 1;

		while (width_tmp > MAX_SIZE_PICTURE || height_tmp > MAX_SIZE_PICTURE) {
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		opts.inSampleSize = scale;
		opts.inJustDecodeBounds = false;

		input.close();

		input = this.getContentResolver().openInputStream(uri);
		Bitmap retorno = BitmapFactory.decodeStream(input, null, opts);
		input.close();

		return retorno;
	}

	/**
	 * Decodes the captured photo, rotates and saves it, and opens
	 * VitrineaCamara with the result
	 */
	private void previewCapturedImage() {
		try {

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileUri.getPath(), options);

			int heigth = options.outHeight;
			int width = options.outWidth;

			int scale = 1;
			// Shrinks while either side exceeds the limit. 3000x1000 ends at scale 4 (750x250);
			// 4000x3000 becomes 2000x1500, then 1000x750 at scale 4.
			while ((heigth > MAX_SIZE_PICTURE || width > MAX_SIZE_PICTURE)) {
				heigth /= 2;
				width /= 2;
				scale *= 2;
			}

			options.inSampleSize = scale;
			options.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeFile(fileUri.getPath(), options);

			// EXIF is read from the original capture file, which is kept (deleteFile=false) and
			// overwritten by the next capture.
			imagenSeleccionada = fileUri.getPath();

			try {
				Bitmap imagenRotada = rotarImagen(bitmap,
						new File(imagenSeleccionada), false);

				imagenSeleccionada = Util.getInstance()
						.saveImageToExternalStorageLite(imagenRotada, "dem_");
			} catch (IOException e) {
				e.printStackTrace();
			}

			Intent i = new Intent(ctx, VitrineaCamara.class);
			i.putExtra("foto", imagenSeleccionada);
			startActivityForResult(i, 1818);

		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}

	public static String getImagenGuardada() {
		return imagenSeleccionada;
	}

	/**
	 * Must not be called while imagenSeleccionada is null; new File(null) throws
	 * NullPointerException. Afterwards the path is "" rather than null.
	 */
	public static void setImagenGuardada() {

		File archivo = new File(imagenSeleccionada);
		archivo.delete();

		imagenSeleccionada = "";
	}

	/**
	 * Rotar la iamgen de acuerdo a la orientacion
	 * 
	 * @param imagen
	 * @param file
	 * @param deleteFile
	 * @return
	 * @throws IOException
	 */
	private Bitmap rotarImagen(Bitmap imagen, File file, boolean deleteFile)
			throws IOException {

		ExifInterface exif;
		exif = new ExifInterface(file.getAbsolutePath());

		// A missing tag counts as normal. Only 90/180/270 rotate; mirrored orientations return the
		// image unchanged.
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_NORMAL);

		Matrix m = new Matrix();

		int rotacionFoto = 0;
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			rotacionFoto = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			rotacionFoto = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			rotacionFoto = 270;
			break;
		}

		// With deleteFile the EXIF source file is deleted in both branches, after its tag has been
		// read.
		if (rotacionFoto == 0) {
			if (deleteFile) {
				file.delete();
			}
		} else {
			m.postRotate(rotacionFoto);

			// Returns a new bitmap; the input is not recycled, and clearing the local reference
			// does not free it.
			Bitmap rotatedBitmap = Bitmap.createBitmap(imagen, 0, 0,
					imagen.getWidth(), imagen.getHeight(), m, true);
			imagen = null;

			if (deleteFile) {
				file.delete();
			}

			return rotatedBitmap;
		}

		return imagen;
	}

	@Override
	public void onBackPressed() {
		// Tells the caller the flow was cancelled.
		setResult(RESULT_CANCELED);
		finish();
	}

}
