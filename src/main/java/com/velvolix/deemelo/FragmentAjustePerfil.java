/*
 * Lets a signed-in user edit their profile: name, website, sex, password and avatar photo.
 * onActivityCreated reads the stored token, email and profile values through Util, fills the
 * fields and wires the buttons. Saving runs ActualizarClave and ActualizaDatosPerfil as background
 * tasks that share the progress dialogs and the cargandoHiloClaves and isAutentificado flags. A
 * photo picked through the activity comes back in onActivityResult, where it is downscaled, turned
 * upright from EXIF, saved and uploaded by ActualizaFotoPerfil. That task then starts
 * ObtenerDatosPerfilUsuario to store the new thumbnail URL, and a NoAutentificadoException in any
 * task ends the session in its onPostExecute.
 */
package com.velvolix.deemelo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velvolix.deemelo.dto.InformacionPerfil;
import com.velvolix.deemelo.dto.UsuarioDeemelo;
import com.velvolix.deemelo.exception.NoAutentificadoException;
import com.velvolix.deemelo.utils.Util;
import com.velvolix.deemelo.view.DeemeloLoadDialog;
import com.velvolix.deemelo.view.RoundedImageView;
import com.velvolix.deemelo.ws.WSDeemelo;
import com.velvolix.deemelo.ws.WSDeemeloTienda;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FragmentAjustePerfil extends BaseFragmentDeemelo 
{
    /**
     * onActivityResult tells the two picker flows apart by these two values, one for the gallery
     * pick below KitKat and one for the document picker.
     */
    public static final int REQUEST_KITKAT = 2308;
    public static final int REQUEST_HONEYCOMB = 2309;
	private TextView txtUserNameAjustePerfil;
	private EditText txtSitioPerfilAjustes;
	private ImageButton btnHombrePerfilAjustes;
	private ImageButton btnMujerPerfilAjustes;
	private EditText txtNuevaContrasenaPerfilAjuste;
	private EditText txtRENuevaContrasenaPerfilAjuste;
	private EditText txtNombrePerfilAjustes;
	private ImageButton btnAceptarCambiosPerfilAjustes;
	private FrameLayout frmFondo;
	private Context ctx;
	private String token;
	private String email;
	private DeemeloLoadDialog progreso;
	private RoundedImageView imgAvatarPerfilAjustes;
	private DeemeloLoadDialog progreso2;
	private int boton_cambio = 0;
	private File imagenFile;
	private ImageButton imgCambiarFoto;
	/**
	 * Stays NO_SELECCIONADO until one of the two sex buttons is tapped; the save handler and
	 * ActualizaDatosPerfil read that value as no change.
	 */
	private SEXO sexo = SEXO.NO_SELECCIONADO;
	/**
	 * Cleared by any background task that gets NoAutentificadoException and never set back to true
	 * here, so after one failure every later task's onPostExecute ends the session.
	 */
	private boolean isAutentificado = true;
	private boolean cargandoHiloClaves = false;
	/**
	 * The value type is Object because each code maps either to an Integer fragment id or to a
	 * String fragment tag, depending on which registerRequestCode overload stored it.
	 */
	private final SparseArray<Object> mRequestCodes = new SparseArray<Object>();
	
	/**
	 * Largest width or height, in pixels, that the sample-size loops aim for when choosing a
	 * power-of-two subsample.
	 */
	private final int MAX_SIZE_PICTURE = 1280;
	
	/**
	 * Set in onActivityCreated, so getInstance returns null until a view of this fragment has been
	 * fully created.
	 */
	private static Fragment instance = null;
	private static void setInstance(Fragment fr)
	{
		instance = fr;
	}
	
	public static Fragment getInstance()
	{
		return instance;
	}
	
	public void registerRequestCode(int requestCode, int fragmentId)
	{
		mRequestCodes.put(requestCode, fragmentId);
	}
	
	public void registerRequestCode(int requestCode, String fragmentTag)
	{
		mRequestCodes.put(requestCode, fragmentTag);
	}
	
	/**
	 * NO_SELECCIONADO means neither sex button has been tapped on this screen.
	 */
	private enum SEXO
	{
		HOMBRE, MUJER,NO_SELECCIONADO;
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated without a parent and returned as the fragment's root, so getView() works from
		// onActivityCreated on.
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_ajuste_perfil, null);
        return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		setInstance(this);
		// ctx, token and email are read once here and reused by every background task below.
		ctx = getActivity();
		token = Util.getInstance().getToken(ctx);
		email = Util.getInstance().getEmail(ctx);
        String urlThumbnail = Util.getInstance().getRutaThumbnail(ctx);
		// init must run first, because it looks up the buttons and fields the listeners below are
		// attached to.
		init();
		btnHombrePerfilAjustes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// Shows the hover image on the chosen button and the plain image on the other, so
				// only one appears selected.
				btnHombrePerfilAjustes.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_hombre_hover_grande));
				btnMujerPerfilAjustes.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_mujer_grande));
				sexo = SEXO.HOMBRE;
			}
		});
		btnMujerPerfilAjustes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btnMujerPerfilAjustes.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_mujer_hover_grande));
				btnHombrePerfilAjustes.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_hombre_grande));
				sexo = SEXO.MUJER;
			}
		});
		imgAvatarPerfilAjustes =  (RoundedImageView)getView().findViewById(R.id.imgAvatarPerfilAjustes);
		imgAvatarPerfilAjustes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent();
				// Below KitKat the gallery pick returns a URI that Util.getPath turns into a file
				// path; from KitKat on, the document picker is used and its result is read as a
				// stream.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
				{
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_PICK);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					// The request is started on the activity, which passes its result on to this
					// fragment's onActivityResult.
					getActivity().startActivityForResult(intent, REQUEST_HONEYCOMB);
				}
				else
				{
					Intent documentIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT );
					documentIntent .addCategory( Intent.CATEGORY_OPENABLE );
					documentIntent .setType( "image/*" );
					documentIntent .addCategory( Intent.CATEGORY_OPENABLE );
					// Also started on the activity, as above.
					getActivity().startActivityForResult(documentIntent, REQUEST_KITKAT);
				}
				boton_cambio = 1;
			}
		});
		// An empty stored thumbnail path leaves the layout's own image in the avatar view.
		if (urlThumbnail.length() > 0) 
		{
			ImageSize targetSize = new ImageSize(90, 90);
            DisplayImageOptions options = new DisplayImageOptions.Builder()
			        .showImageOnLoading(R.drawable.fondo_gris)
			        .showImageForEmptyUri(R.drawable.icongirl)
			        .showImageOnFail(R.drawable.fondo_gris)
			        .cacheInMemory(true)
			        .cacheOnDisc(true)
			        .considerExifParams(true)
			        .build();
            String urlAux = urlThumbnail;
    		// Facebook Graph picture URLs take type=large to return the bigger picture; any other
    		// URL is loaded unchanged.
    		if(urlAux.contains("graph.facebook.com"))
                urlAux += "?type=large";
            ImageLoader.getInstance().displayImage(urlAux, imgAvatarPerfilAjustes, options);
        }
		
		btnAceptarCambiosPerfilAjustes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean validaDatosClave = true;
				String clave = txtNuevaContrasenaPerfilAjuste.getText().toString();
				String reClave = txtRENuevaContrasenaPerfilAjuste.getText().toString();
				// A password change is tried only when either field has non-blank text; then both
				// must match exactly and the confirmation must keep at least 3 characters after
				// trimming, so "ab " fails and "abc" passes.
				if(clave.trim().length() > 0 || reClave.trim().length() > 0)
				{
					if(clave.equals(reClave) && reClave.trim().length() > 2)
					{
						// The connectivity check guards only the password path; the profile update
						// below starts without it.
						if(!hayInternet())
						{
							ventanaInformacion("No tiene conexión a internet", false);
							return;
						}
						// While this flag is set, ActualizaDatosPerfil neither shows its own
						// success dialog nor dismisses progreso. ActualizarClave reports the
						// result instead, and clears the flag when the password update fails.
						cargandoHiloClaves = true;
						// Not awaited, so the profile task below can start at once and both can be
						// running together.
						new ActualizarClave().execute();
					}
					else
					{
						ventanaInformacion("Debe reingresar las mismas claves con un minimo de 3 letras", false);
						return;
					}
				}

				String nombre = txtNombrePerfilAjustes.getText().toString();
				String url = txtSitioPerfilAjustes.getText().toString();
				// If name and site equal the stored values and no sex was picked, nothing more is
				// sent; a password task started above still runs.
				if(nombre.equals(Util.getInstance().getUsuario(ctx)) && 
				   url.equals(Util.getInstance().getUrl(ctx)) && sexo == SEXO.NO_SELECCIONADO)
					return;
				
				if(validaDatosClave)
				{
					// At least one non-blank field or a picked sex is needed before the server is
					// called.
					if(nombre.trim().length() > 0 || url.trim().length() > 0 || sexo != SEXO.NO_SELECCIONADO)
						new ActualizaDatosPerfil().execute();
				}
			}
		});
		// Facebook accounts cannot change photo or password here: the change-photo button is
		// hidden, both password fields are disabled and the avatar's click listener is removed.
		if(Util.getInstance().getTipoUsuario(getActivity()) == Util.TIPO_USUARIO.USUARIO_FACEBOOK)
		{
			imgCambiarFoto.setVisibility(View.INVISIBLE);
			txtNuevaContrasenaPerfilAjuste.setEnabled(false);
			txtRENuevaContrasenaPerfilAjuste.setEnabled(false);
			imgAvatarPerfilAjustes.setOnClickListener(null);
		}
	}
	
	private void init()
	{
		// Fields are filled from the stored session values, which the save handler later compares
		// the edited text against.
		txtUserNameAjustePerfil = (TextView)getView().findViewById(R.id.txtUserNameAjustePerfil);
		txtUserNameAjustePerfil.setText(Util.getInstance().getUserName(ctx));
		txtNombrePerfilAjustes = (EditText)getView().findViewById(R.id.txtNombrePerfilAjustes);
		txtNombrePerfilAjustes.setText(Util.getInstance().getUsuario(ctx));
		txtSitioPerfilAjustes = (EditText)getView().findViewById(R.id.txtSitioPerfilAjustes);
		txtSitioPerfilAjustes.setText(Util.getInstance().getUrl(ctx));
		btnHombrePerfilAjustes = (ImageButton)getView().findViewById(R.id.btnHombrePerfilAjustes);
		btnMujerPerfilAjustes = (ImageButton)getView().findViewById(R.id.btnMujerPerfilAjustes);
		txtNuevaContrasenaPerfilAjuste = (EditText)getView().findViewById(R.id.txtNuevaContrasenaPerfilAjuste);
		txtRENuevaContrasenaPerfilAjuste = (EditText)getView().findViewById(R.id.txtRENuevaContrasenaPerfilAjuste);
		btnAceptarCambiosPerfilAjustes = (ImageButton)getView().findViewById(R.id.btnAceptarCambiosPerfilAjustes);
		imgCambiarFoto = (ImageButton)getView().findViewById(R.id.imgCambiarFoto);
		// Starts the same picker, with the same request codes, as a tap on the avatar.
		imgCambiarFoto.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent();
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
				{
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_PICK);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					getActivity().startActivityForResult(intent, REQUEST_HONEYCOMB);
				}
				else
				{
					Intent documentIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT );
					documentIntent .addCategory( Intent.CATEGORY_OPENABLE );
					documentIntent .setType( "image/*" );
					documentIntent .addCategory( Intent.CATEGORY_OPENABLE );
					getActivity().startActivityForResult(documentIntent, REQUEST_KITKAT);
				}
				boton_cambio = 1;
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    // REQUEST_HONEYCOMB is the ACTION_PICK result. Its path is decoded from a file, downscaled,
	    // rotated from EXIF, saved and uploaded.
	    if (requestCode == REQUEST_HONEYCOMB) 
	    {
	    	// A cancelled or empty result skips this block and then fails the KitKat request check
	    	// as well, so nothing happens.
	    	if (resultCode == getActivity().RESULT_OK && null != data) 
	    	{
					Uri selectedImage =  data.getData();
					String picturePath = Util.getPath(getActivity(),selectedImage);
				    // Decode image size only
					int sampleSize = 1;
					BitmapFactory.Options opts = new  BitmapFactory.Options();
					// With inJustDecodeBounds set, only the size is read and no pixels are
					// allocated; if the file cannot be decoded, the platform reports -1 for both
					// sides, handled below.
					opts.inJustDecodeBounds = true ;
					BitmapFactory.decodeFile(picturePath, opts);
					int width = opts.outWidth ;
					int height = opts.outHeight ;
					
				    // A size of zero on both sides is handled here only for Google Photos content
				    // URIs, which are read through the content resolver and saved with the dem_
				    // prefix.
				    if(width == 0 && height == 0)
				    {
				    	String url = data.getData().toString();
				    	if(url.startsWith("content://com.google.android.apps.photos.content"))
				    	{
				    		try 
				    		{
				    			InputStream is = getActivity().getContentResolver().openInputStream(Uri.parse(url));
				    			int inSampleAux = getBitmapFromISInSampleSize(is);
				    			is = getActivity().getContentResolver().openInputStream(Uri.parse(url));
				    			// A second stream is opened because getBitmapFromISInSampleSize
				    			// closes the first one after reading the bounds.
				    			Bitmap b = getBitmapFromIS(is, inSampleAux);
				    			Util.getInstance().saveImageToExternalStorageLite(b, "dem_");
							} 
				    		catch (FileNotFoundException e) {
								e.printStackTrace();
							}
				    		catch (IOException e) {
								e.printStackTrace();
							}
				    	}
				    }
				   
					if(width == -1 && height == -1)
					{
						// Shows the last four characters of the path, so a path ending in
						// photo.xyz shows .xyz.
						String tipoArchivo = picturePath.substring(picturePath.length() - 4, picturePath.length());
						Toast.makeText(getActivity(), "Archivo no permitido.\n"+tipoArchivo, Toast.LENGTH_LONG).show();
						return;
					}
					// Example for 4000x3000: the first pass divides by 2 to 2000x1500 and sets the
					// sample to 2; the second divides by 4 to 500x375 and sets it to 4, so the
					// file decodes at about 1000x750.
					while (width > MAX_SIZE_PICTURE || height > MAX_SIZE_PICTURE) 
					{
						width /= (sampleSize * 2);
						height /= (sampleSize * 2);
						sampleSize *= 2;
					}
					
					// The same options object is reused for the pixel decode with the chosen
					// sample.
					opts.inSampleSize = sampleSize;
					opts.inJustDecodeBounds = false;
					Bitmap b = BitmapFactory.decodeFile(picturePath, opts);
					try 
					{
						// The upright bitmap is written to storage and kept in imagenFile, which
						// ActualizaFotoPerfil uploads; deleteFile is false, so the picked file
						// itself stays on disk.
						imagenFile = Util.getInstance().saveImageToExternalStorage(rotarImagen(b, new File(picturePath), false));
						new ActualizaFotoPerfil().execute();
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}
					
					// Recycled only after saving, because when no rotation applies rotarImagen
					// returns this same bitmap and it is the one written out.
					b.recycle();
					return;
			}
	    }
	    // REQUEST_KITKAT is the ACTION_OPEN_DOCUMENT result. It is read through the content resolver
	    // because no file path is assumed.
	    if(requestCode == REQUEST_KITKAT)
		{
			if (resultCode == getActivity().RESULT_OK) 
			{
				if (data != null)
				{
					if (data != null) 
					{
						Uri uri = data.getData();
						try 
						{
							// The document is decoded at reduced size, then saved as a dem_ copy
							// so ExifInterface has a file path to read; rotarImagen deletes that
							// copy because deleteFile is true.
							Bitmap b = getResizeBitmapFromUri(uri);
							String imagenSeleccionada = Util.getInstance().saveImageToExternalStorageLite(b, "dem_");
							try 
							{
								
								imagenFile = Util.getInstance().saveImageToExternalStorage(rotarImagen(b, new File(imagenSeleccionada), true));
								new ActualizaFotoPerfil().execute();
							} catch (IOException e) 
							{
								e.printStackTrace();
							}
						} catch (IOException e) 
						{
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Reads only the bounds from the stream, picks the same power-of-two sample as
	 * onActivityResult and closes the stream, so callers must open a fresh stream to decode
	 * pixels.
	 */
	private int getBitmapFromISInSampleSize(InputStream in) throws IOException
    {
		BitmapFactory.Options opts = new  BitmapFactory.Options();
		opts.inJustDecodeBounds = true ;
		BitmapFactory.decodeStream(in,null,opts);
		int width = opts.outWidth ;
		int height = opts.outHeight ;
		int sampleSize = 1;
		while (width > MAX_SIZE_PICTURE || height > MAX_SIZE_PICTURE) 
		{
			width /= (sampleSize * 2);
			height /= (sampleSize * 2);
			sampleSize *= 2;
		}
		opts.inSampleSize = sampleSize;
		opts.inJustDecodeBounds = false;
		in.close();
		return sampleSize;
    }
	
	/**
	 * BitmapFactory returns null when the stream does not hold a decodable image.
	 */
	private Bitmap getBitmapFromIS(InputStream in, int sampleSize)
	{
		BitmapFactory.Options opts = new  BitmapFactory.Options();
		opts.inSampleSize = sampleSize;
		Bitmap image = BitmapFactory.decodeStream(in,null,opts);
		return image;
	}
	
	/**
	 * Same two-pass scheme over a content URI: the bounds pass uses up and closes the first
	 * stream, so a new stream is opened for the pixel decode.
	 */
	private Bitmap getResizeBitmapFromUri(Uri uri) throws IOException
    {
        InputStream inputStream = getActivity().getContentResolver().openInputStream(uri);
        BitmapFactory.Options opts = new  BitmapFactory.Options();
		opts.inJustDecodeBounds = true ;
		BitmapFactory.decodeStream(inputStream,null,opts);
		int width = opts.outWidth ;
		int height = opts.outHeight ;
		int sampleSize = 1;
		while (width > MAX_SIZE_PICTURE || height > MAX_SIZE_PICTURE) 
		{
			width /= (sampleSize * 2);
			height /= (sampleSize * 2);
			sampleSize *= 2;
		}
		opts.inSampleSize = sampleSize;
		opts.inJustDecodeBounds = false;
		inputStream.close();
		Bitmap retorno =  BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(uri), null, opts);
		return retorno;
    }
	
	/**
	 * Reads the EXIF orientation from the file and turns the bitmap upright. Only the 90, 180 and
	 * 270 tags rotate; any other tag, including mirrored ones, returns the bitmap unchanged. When
	 * deleteFile is true, the file is deleted on both paths.
	 */
	private Bitmap rotarImagen(Bitmap imagen, File file, boolean deleteFile) throws IOException
    {
		// ExifInterface is built from a file path here, which is why both callers pass a File that
		// exists on disk.
		ExifInterface ei = new ExifInterface(file.getAbsolutePath());
		// A missing orientation tag defaults to ORIENTATION_NORMAL, which leads to no rotation.
		int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    	Matrix m = new Matrix();
    	int rotacionFoto = 0;
		switch (orientation)
		{
			case ExifInterface.ORIENTATION_NORMAL:
				rotacionFoto = 0;
			break;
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
		if(rotacionFoto == 0)
		{
			if(deleteFile)
			{
				file.delete();
			}
			return imagen;
		}
		else
		{
			m.postRotate(rotacionFoto);
			// Rotating by 90 or 270 swaps width and height in the new bitmap; the filter flag
			// smooths the resampling.
			Bitmap rotatedBitmap = Bitmap.createBitmap(imagen, 0, 0, imagen.getWidth(), imagen.getHeight(), m, true);
			if(deleteFile)
			{
				file.delete();
			}
			return rotatedBitmap;
		}
    }
	
	/**
	 * Pressing OK finishes the hosting activity.
	 */
	public void mensaje_usuario(String texto)
	{
		new AlertDialog.Builder(getActivity())
		.setTitle("Mensaje")
		.setMessage(texto)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) { 
		    	getActivity().finish();

		    }
		})
		.setIcon(R.drawable.logo_deemelo_peq)
		.show();
	}
	
	/**
	 * Pressing OK starts DemoTutorial on top of the current activity.
	 */
	public void mensaje_usuario_demo(String texto)
	{
		new AlertDialog.Builder(getActivity())
		.setTitle("Mensaje")
		.setMessage(texto)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) { 
		    	
		    	Intent intent = new Intent(getActivity(), DemoTutorial.class);
				startActivity(intent);
		    }
		})
		.setIcon(R.drawable.logo_deemelo_peq)
		.show();
	}
	
	/**
	 * With finish true, OK dismisses the progress dialogs and calls onClickPerfilForce on
	 * MenuPrincipalActivity; the caught NullPointerException covers a dialog never created, and
	 * the call still runs. With finish false, OK only closes the alert.
	 */
	public void ventanaInformacion(String mensaje, boolean finish) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Aviso");
		builder.setMessage(mensaje);
		if(finish)
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				try
				{
					progreso.dismiss();
					progreso2.dismiss();
				}
				catch(NullPointerException e){}
				MenuPrincipalActivity.getInstance().onClickPerfilForce();
			}
		});
		else
			builder.setPositiveButton("OK", null);
		builder.create();
		builder.show();
	}
	
	public boolean hayInternet() 
	{
		ConnectivityManager conMgr =  (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		// True only when an active network exists and reports itself both available and connected.
		if (conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected())                                              
			return true;
		else return false;                                         
	}
	
	/**
	 * Sends the edited name, site and sex to the server; on success the returned name, URL and
	 * user name are written to the session.
	 */
	private class ActualizaDatosPerfil extends AsyncTask<Void, Void, UsuarioDeemelo>
    {
		@Override
        protected void onPreExecute()
        {
			// Each run assigns a new dialog to progreso, replacing whatever reference an earlier
			// task left there.
			progreso = new DeemeloLoadDialog(getActivity());
			progreso.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        progreso.setContentView(R.layout.progress_load_deemelo); 
	        progreso.setCancelable(false);
	        progreso.show();
        }

        @Override
        protected UsuarioDeemelo doInBackground(Void... args)
        {
	        String sexoParam;
	        // With no sex picked (NO_SELECCIONADO) an empty value is sent, so the server keeps the
	        // one it has.
	        if (sexo == SEXO.HOMBRE) 
	        	sexoParam = "Hombre";
	        else if (sexo == SEXO.MUJER)
	        	sexoParam = "Mujer";
	        else
	        	sexoParam = "";
	        UsuarioDeemelo usuario;
	        try 
	        {
		        // The user name sent comes from the read-only label, not an edit field; the text
		        // fields are read on the background thread.
		        usuario = WSDeemeloTienda.getInstance().actualizaDatosPerfil(ctx, token, email, 
		    	txtUserNameAjustePerfil.getText().toString(), 
		    	txtNombrePerfilAjustes.getText().toString(), sexoParam, 
		    	txtSitioPerfilAjustes.getText().toString());
	        } 
	        catch (NoAutentificadoException e) 
	        {
	        	isAutentificado = false;
	        	e.printStackTrace();
	        	usuario = null;
	        }
	        return usuario;
        }
         
        @Override
        protected void onPostExecute(UsuarioDeemelo result) 
        {
        	if(!isAutentificado)
        	{
        		Util.getInstance().cerrarSesion(ctx, getActivity());
        	}
        	else
        	{
        		if(result != null)
                {
        			// The session keeps the server's returned values, not the typed text, so later
        			// comparisons in the save handler use those.
        			Util.getInstance().guardarUpdateSesion(ctx, result.getNombre(), result.getUrl(), result.getUserName());
        			if(!cargandoHiloClaves)
        			{
            			ventanaInformacion("Datos modificados con éxito", true);
            		}
                }
                else
                {
                	ventanaInformacion("No se pudieron modificar los datos, intente nuevamente", false);
                }
        	}
            if(!cargandoHiloClaves)
    			progreso.dismiss();
        }
    }
	
	/**
	 * Uploads imagenFile; any non-null response counts as success and starts
	 * ObtenerDatosPerfilUsuario, leaving progreso open for that task.
	 */
	private class ActualizaFotoPerfil extends AsyncTask<Void, Void, String>
    {
	    @Override
        protected void onPreExecute()
        {
	    	progreso = new DeemeloLoadDialog(getActivity());
            progreso.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progreso.setContentView(R.layout.progress_load_deemelo); 
            progreso.setCancelable(false);
            progreso.show();
        }
        
        @Override  
        protected String doInBackground(Void... args)
        {
        	String json;
    		try 
    		{
    			json = WSDeemeloTienda.getInstance().subirFotoPerfil(ctx, token, email, imagenFile);
    		} 
    		catch (NoAutentificadoException e) 
    		{
    			isAutentificado = false;
    			e.printStackTrace();
    			json = null;
    		}
    		return json;
        }
        
        @Override
        protected void onPostExecute(String result)
        {
        	if(!isAutentificado)
        	{
        		Util.getInstance().cerrarSesion(ctx, getActivity());
        	}
        	else
        	{
        		if(result != null)
            	{
            		new ObtenerDatosPerfilUsuario().execute();
            	}
        		else
        		{
        			progreso.dismiss();
        			ventanaInformacion("No se pudieron modificar los datos, intente nuevamente", false);
        		}
		    }
        }
    }
	
	/**
	 * Has no onPreExecute, so it uses the progreso dialog that ActualizaFotoPerfil showed and left
	 * open.
	 */
	private class ObtenerDatosPerfilUsuario extends AsyncTask<Void, Void, InformacionPerfil>
    {
         @Override
         protected InformacionPerfil doInBackground(Void... params) 
         {
	         InformacionPerfil info;
	         try 
	         {
				info = WSDeemelo.getInstance().obtenerInformacionPerfil(ctx, token, email);
	         } 
	         catch (NoAutentificadoException e) 
	         {
	        	 isAutentificado = false;
	        	 e.printStackTrace();
	        	 info = null;
	         }
	         return info;
         }
         
         @Override
         protected void onPostExecute(InformacionPerfil result) 
         {
         	if(!isAutentificado)
         	{
         		Util.getInstance().cerrarSesion(ctx, getActivity());
         		// Only this task also finishes the activity after an authentication failure.
         		getActivity().finish();
         	}
         	else
         	{
         		// Stores the new thumbnail path so the avatar shows it the next time this screen
         		// is built.
         		Util.getInstance().guardarUrlAvatarSesion(ctx, result.getRutaThumbnail());
             	progreso.dismiss();
     		    ventanaInformacion("Imagen cargada con éxito", true);
         	}
             progreso.dismiss();
         }
    }
	
	/**
	 * Only the exact response "ok" counts as success; any other text, or null after an
	 * authentication failure, is reported as failure.
	 */
	private class ActualizarClave extends AsyncTask<Void, Void, String>
	{
	    @Override
		protected void onPreExecute()
	    {
	    	// The dialog is built and shown only when progreso2 is still null, so later runs reuse
	    	// the existing reference without calling show.
	    	if(progreso2 == null)
	    	{
	    		progreso2 = new DeemeloLoadDialog(getActivity());
	        	progreso2.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        	progreso2.setContentView(R.layout.progress_load_deemelo); 
	        	progreso2.setCancelable(false);
	        	progreso2.show();
	    	}
	    }
	    	
	    @Override
		protected String doInBackground(Void... args)
	    {
	    	String response;
	    	try 
	    	{
	    		response = WSDeemeloTienda.getInstance().actualizaClavePerfil(ctx, token, email, txtNuevaContrasenaPerfilAjuste.getText().toString());
	    	} 
	    	catch (NoAutentificadoException e) 
	    	{
	    		isAutentificado = false;
	    		e.printStackTrace();
	    		response = null;
	    	}
	    	return response;
		}
	    
	    @Override
		protected void onPostExecute(String result) 
	    {
		    progreso2.dismiss();
		    // On success the alert's OK also dismisses progreso, which ActualizaDatosPerfil left
		    // open while cargandoHiloClaves was set.
		    if("ok".equals(result))
            {
		    	ventanaInformacion("Datos modificados con éxito", true);
		    }
		    else
		    {
		    	// ActualizaDatosPerfil, if it runs, then closes progreso and reports its own result.
		    	cargandoHiloClaves = false;
		    	ventanaInformacion("No se pudieron modificar los datos, intente nuevamente", false);
		    }
	    }
	}
    
    /**
     * Left empty, so a reload request leaves the fields and avatar as they are.
     */
    @Override
    public void reloadFragment()
    {}
}
