/*
 * Shows the detail screen of one post, selected by id, and lets the user like it, comment, reply,
 * report, delete and share it. On a first display, onActivityCreated starts three web-service
 * tasks through WSDeemelo: post, likes and comments. The post task then chains a fourth task for
 * the store's other products. Each task sets its own loading flag, and the shared progreso spinner
 * closes only once all four flags and the photo flag are true. Results are cached in the valor
 * fields, so a rebuilt view is refilled without new requests. Any task that hits
 * NoAutentificadoException clears estaAutentificado, and its onPostExecute then closes the
 * session.
 */
package com.velvolix.deemelo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.velvolix.deemelo.dto.ComentariosProducto;
import com.velvolix.deemelo.dto.MeGusta;
import com.velvolix.deemelo.dto.PostImagen;
import com.velvolix.deemelo.dto.ProductosTienda;
import com.velvolix.deemelo.exception.NoAutentificadoException;
import com.velvolix.deemelo.utils.StringURL;
import com.velvolix.deemelo.utils.Util;
import com.velvolix.deemelo.view.ComentarioDeemeloView;
import com.velvolix.deemelo.view.DeemeloLoadDialog;
import com.velvolix.deemelo.view.OtrosProductosDeemeloView;
import com.velvolix.deemelo.view.RoundedImageView;
import com.velvolix.deemelo.ws.WSDeemelo;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class FragmentProductoDetalle extends BaseFragmentDeemelo{

	/**
	 * Hosting activity, assigned in onActivityCreated; the dialogs and the web-service calls use
	 * it as their Context.
	 */
	private Context contexto;

	/**
	 * Post id sent with every request; it must be set through setParamsProductoDetalle before the
	 * view is created.
	 */
	private String id;
	/**
	 * Author name shown in txtNombre; it is replaced by the loaded post's name unless esLookBook
	 * is set.
	 */
	private String nombre;
	/**
	 * Author email; it opens that profile on a name tap and is overwritten with the loaded post's
	 * email at the end of cargarDatosPostImagen.
	 */
	private String email;
	private String token;
	/**
	 * Signed-in user's name, read from Util on first load and sent with comments and replies.
	 */
	private String user;
	/**
	 * Signed-in user's email, read from Util; comparing it with post and comment authors decides
	 * which owner-only controls appear.
	 */
	private String emailPropetario;
	private LinearLayout content;
	private ImageButton btnCompartir;
	private ImageButton btnDenuncia;
	private ImageButton btnEliminarPost;
	private ImageButton btnLoQuiero;
	private ImageButton btnEnviarComentario;
	private EditText txtContenidoComentario;
	private TextView txtNombre;
	private TextView txtDireccion;
	private TextView txtCategoria;
	/**
	 * Current like state; a tap flips it before the request is sent, and the server's count in
	 * cargarProductoMeGusta(MeGusta) resets it.
	 */
	private boolean loQuiero;
	private Dialog customDialog;
	/**
	 * When true, the author name is cleared and the avatar is hidden.
	 */
	private boolean esLookBook;

	/**
	 * Store id and label copied from the loaded post; nombreTienda holds the post's
	 * getCategoriaTienda value and feeds the share text and the store link.
	 */
	private String idTienda;
	private String nombreTienda;

	/**
	 * Starts true and is only ever set to false, by any task's background work on
	 * NoAutentificadoException; once false, every later task closes the session.
	 */
	private boolean estaAutentificado=true;
	/**
	 * Shared spinner, replaced by a new instance in onClickEnviarComentario,
	 * ObtenerDatosDetalleDeemelo and EliminarDetalleProducto; whichever callback finds every
	 * loading flag true dismisses it.
	 */
	private DeemeloLoadDialog progreso;

	/**
	 * Cached results of the four requests, reused to repaint the widgets when the view is
	 * recreated.
	 */
	private ArrayList<ComentariosProducto> valorComentarios;
	private PostImagen valorImagen;
	private ArrayList<ProductosTienda> valorTiendas;
	private MeGusta valorMegusta;

	/**
	 * False means the post still has to be fetched; setParamsProductoDetalle resets it, so
	 * choosing a new post forces a new fetch.
	 */
	private boolean cargaPorPrimeraVez;
	/**
	 * Becomes true once store products are shown; after that, cargarDatosPostImagen leaves the
	 * store name in txtDireccion instead of writing the address.
	 */
	private boolean prodructoDeTienda=false;
	/**
	 * Set when a comment deletion starts; it lets an empty comment list clear the layout instead
	 * of being ignored.
	 */
	private boolean eliminaComentario=false;

	// ANULA BUG NOTIFICACIONES
	private View vAnulaBugNotificacion;

	/**
	 * Image options built in onActivityCreated and shared by the photo, avatar and ImageLoader
	 * config.
	 */
	private DisplayImageOptions options;
		private RoundedImageView imgAvatarProductoDetalle;
		private ImageView imgLayoutFoto;
	/**
	 * True once the main photo load has ended, whether it succeeded or failed; it is one of the
	 * five conditions for closing the spinner.
	 */
	private boolean cargaFotoProducto=false;


	// Variables de carga individuales
	private boolean cargarMeGusta;
	/**
	 * Per-request completion flags, reset together before a first load; the spinner closes only
	 * when all of them and cargaFotoProducto are true.
	 */
	private boolean cargarPost;
	private boolean cargarImagenesTienda;
	private boolean cargarComentarios;

	/**
	 * Facebook SDK helper that must receive every lifecycle call of this fragment so a share
	 * dialog's result can be delivered.
	 */
	private UiLifecycleHelper uiHelper;

	/**
	 * Left empty, so a reload request from the host has no effect on this screen.
	 */
	@Override
	public void reloadFragment() {
		
		
	}
	
	/**
	 * Must be called before the fragment is displayed; clearing cargaPorPrimeraVez makes the next
	 * onActivityCreated fetch this post instead of repainting cached data.
	 */
	public void setParamsProductoDetalle(String id, String nombre, String email) {
		this.id=id;
		this.nombre=nombre;
		this.email=email;
		this.cargaPorPrimeraVez=false;
	}

	/**
	 * Call before the view is created; onActivityCreated and cargarDatosPostImagen read this flag
	 * to hide the author.
	 */
	public void esLookBook(boolean esLookBook){
		this.esLookBook = esLookBook;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The callback field is initialised when the object is constructed, so it is already set
		// when the helper is built here.
		uiHelper = new UiLifecycleHelper(getActivity(), callback);
		uiHelper.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
        super.onCreateView(inflater, container, savedInstanceState);
		// Inflated without a parent, so the view is returned unattached and the fragment manager
		// attaches it.
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_producto_detalle, null);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Makes onCreateOptionsMenu run, and that method clears the host's menu items for this
		// screen.
		this.setHasOptionsMenu(true);
		contexto = getActivity();
		// Without a connection only the notice is shown; no widgets are looked up and nothing
		// loads.
		if (!Util.getInstance().verificaConexion(contexto)) {
			Util.getInstance().ventanaInformacionSinInternet(this.getActivity());
		}else{
			txtNombre = (TextView) getView().findViewById(R.id.txtNombreAvatarProductoDetalle);
			// The name opens the author's profile, using email as it stands at tap time, which is
			// the loaded post's email once the post arrives.
			if(!esLookBook){
				txtNombre.setText(nombre);

				txtNombre.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						FragmentPerfil fPerfil = new FragmentPerfil();
						fPerfil.setEmail(email);
						MenuPrincipalActivity.cambiaFragmentBackStack(fPerfil, getFragmentManager(),true);
					}
				});
				
			}else{
				txtNombre.setText("");
				txtNombre.setOnClickListener(null);
			}
			btnCompartir =(ImageButton)getView().findViewById(R.id.btnCompartir);
			btnCompartir.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String shareBody=null;
					// Builds hashtags from the shown category and the store label, skipping the
					// store when it is empty or the text "null"; for example, category Vestidos
					// and store Moda gives "#Vestidos #deemelo #Moda" followed by a space and the
					// app's store URL.
					if(nombreTienda.length()>0&& !nombreTienda.equals("null")){
						shareBody="#"+txtCategoria.getText().toString()+" #deemelo #"+nombreTienda;
					}else{
						shareBody="#"+txtCategoria.getText().toString()+" #deemelo";

					}
					shareBody= shareBody+" "+contexto.getResources().getString(R.string.url_playstore_app);
					// Passes the post photo's URL for the Facebook dialog and no local Uri; the
					// other share targets write their own copy of the displayed photo.
					muestraMenu(v,"Deemelo",shareBody,getActivity().getResources().getString(R.string.url_playstore_app),valorImagen.getImagesUrl(),null);
				}
			});
			
			btnLoQuiero = (ImageButton)getView().findViewById(R.id.btnLoquiero);
			btnLoQuiero.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The state flips before the request so EnviarMeGustaNoMeGustaProducto sends
					// the new choice; the button image changes only after the server replies.
					loQuiero=!loQuiero;
					new EnviarMeGustaNoMeGustaProducto().execute();
					
				}
			});
			btnEnviarComentario = (ImageButton)getView().findViewById(R.id.btnEnviarComentario);
			btnEnviarComentario.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onClickEnviarComentario(v);
				}
			});
			txtContenidoComentario = (EditText)getView().findViewById(R.id.txtContenidoComentario);
			txtDireccion = (TextView)getView().findViewById(R.id.txtDireccion);
			
			// A null or empty URI shows the icongirl drawable; images are cached in memory and on
			// disk, honour EXIF orientation and decode with an integer sample size.
			options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.icongirl)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.considerExifParams(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.build();
			
			// ANULA BUG NOTIFICACIONES
			vAnulaBugNotificacion = getView().findViewById(R.id.view1);
			// Setting a listener, even a null one, makes this view clickable, so it absorbs
			// touches instead of passing them to views underneath.
			vAnulaBugNotificacion.setOnClickListener(null);
			
			// First display of this post: read the user's credentials, reset the flags and start
			// the requests.
			if(!cargaPorPrimeraVez){
				token = Util.getInstance().getToken(contexto);
				user = Util.getInstance().getUsuario(contexto); 
				emailPropetario=Util.getInstance().getEmail(contexto);
				
			    loQuiero = false;
				
			    // An empty stored token finishes the hosting activity.
			    if(token.length()<1){
					getActivity().finish();
				}
				
			    // All four flags are reset before any task starts, so the spinner waits for this
			    // round; the store-products request is not started here but chained from the post
			    // task.
			    cargarPost=false;
			    cargarMeGusta=false;
			    cargarImagenesTienda=false;
			    cargarComentarios=false;
			    
			    // The post task creates and shows the spinner in onPreExecute, so it is started
			    // first, before the tasks whose callbacks may dismiss it.
			    new ObtenerDatosDetalleDeemelo().execute();
			    new CargarProductoMeGusta().execute();
			    new CargarComentariosProductos().execute();

				cargaPorPrimeraVez=true;
			}else{
			      // View recreated, for example on return from the back stack: each cached result
			      // that was fetched is drawn again without any network call.
			      if(valorImagen!=null){
			    	  cargarDatosPostImagen(valorImagen);
			      }
			      if(valorTiendas!=null){
					  cargarOtrosProductosTienda(valorTiendas);
			      }
			      if(valorComentarios!=null){
					  cargarCementariosProductos(valorComentarios);
			      }
			      if(valorMegusta!=null){
			    	  cargarProductoMeGusta(valorMegusta);
			      }
			}
		}
	}

	/**
	 * Metodo que verifica sí una aplicación está instalada en el smartphone de usuario
	 * @param uri Nombre de la URI de aplicación a buscar
	 * @return boolean
     */
	private boolean appInstalledOrNot(String uri) {
		// The result depends only on whether the lookup throws; GET_ACTIVITIES only changes what
		// the returned info contains, and that info is ignored.
		PackageManager packageManager = getActivity().getPackageManager();
		boolean app_installed;
		try {
			packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	/**
	 * Metodo donde cargamos el menu personalizado
     */
	private void muestraMenu(View v,String titulo,String shareBody,String link,String  urlImage,Uri image){
	    // The popup is anchored to the tapped button and filled from menu_share.
	    PopupMenu popup = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_share, popup.getMenu());

        // Fuerza que el menu muestre los iconos
        try{
            // Finds PopupMenu's private mPopup helper by reflection and calls its
            // setForceShowIcon(true); if the field or method is missing, the exception is printed
            // and the menu is still shown without forced icons.
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
             }
        }catch (Exception e){
            e.printStackTrace();
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

        	@Override
            public boolean onMenuItemClick(MenuItem item) {

				boolean tieneInstaladaAPP;

				// Facebook item: the share dialog is used only if the app is installed and the SDK
				// can present it; if it is installed but cannot present, nothing happens.
				if(item.getItemId() == R.id.facebook)
                {
					tieneInstaladaAPP = appInstalledOrNot("com.facebook.katana");
					if(tieneInstaladaAPP){
							if (FacebookDialog.canPresentShareDialog(getActivity(),
									FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
								FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(getActivity())
										.setName(titulo)
										.setLink(link)
										.setDescription(shareBody)
										.setPicture(urlImage)
								.build();
								// Tracking the pending call lets uiHelper route the dialog result
								// through onActivityResult to dialogCallback.
								uiHelper.trackPendingDialogCall(shareDialog.present());

							}
					}else{
						Toast.makeText(getActivity(), "Debe instalar Facebook para utilizar esta opción", Toast.LENGTH_LONG).show();
					}
               	
                }else if(item.getItemId() == R.id.twiter)
                {
					// Second item: checks that the named package is installed, then sends an
					// ACTION_SEND straight to it with the subject, the text and a copy of the
					// photo.
					tieneInstaladaAPP = appInstalledOrNot("com.twitter.android");
					if(tieneInstaladaAPP){
						Intent shareIntent = new Intent();
						shareIntent.setAction(Intent.ACTION_SEND);
						shareIntent.setType("*/*");
						shareIntent.setPackage("com.twitter.android");
						shareIntent.putExtra(Intent.EXTRA_SUBJECT, titulo);
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
				        // getLocalBitmapUri returns null when the photo view holds no bitmap, in
				        // which case the stream extra is null.
				        Uri bmpUri = getLocalBitmapUri(imgLayoutFoto);
				        shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
				        startActivity(shareIntent);
               	
					}else{
						Toast.makeText(getActivity(), "Debe instalar Twitter para utilizar esta opción", Toast.LENGTH_LONG).show();
					}
                }else if(item.getItemId() == R.id.instagram)
                {
					tieneInstaladaAPP = appInstalledOrNot("com.instagram.android");
					if(tieneInstaladaAPP){
						Intent shareIntent = new Intent();
						shareIntent.setAction(Intent.ACTION_SEND);
						shareIntent.setType("image/*");
						shareIntent.setPackage("com.instagram.android");
						shareIntent.putExtra(Intent.EXTRA_SUBJECT, titulo);
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
				        Uri bmpUri = getLocalBitmapUri(imgLayoutFoto);
				        shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
				        startActivity(shareIntent);
               	
					}else{
						Toast.makeText(getActivity(), "Debe instalar Instagram para utilizar esta opción", Toast.LENGTH_LONG).show();
					}
                }else{
					// Any other item sends the same content with no package set, through a system
					// chooser titled "Comparte Deemelo".
					Intent shareIntent = new Intent();
					shareIntent.setAction(Intent.ACTION_SEND);
					shareIntent.setType("image/*");
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, titulo);
					shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
			        Uri bmpUri = getLocalBitmapUri(imgLayoutFoto);
			        shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
					startActivity(Intent.createChooser(shareIntent, "Comparte Deemelo"));
				}
				// Returning true marks the click as handled for every item, including the ones
				// that only show a toast.
				return true;
            }
        });
        popup.show();
	}

	
	@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Removes every item already in the menu so none of the host's options appear on this
		// screen.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	/**
	 * Facebook session changes are only logged; no screen state depends on them.
	 */
	private void onSessionStateChange(final Session session, SessionState state, Exception exception) {
		if (state.isOpened()) {
			Log.i("DEEMELO", "Logged in...");
		} else if (state.isClosed()) {
			Log.i("DEEMELO", "Logged out...");
		}
	}

	/**
	 * Receives the result of a Facebook share dialog through uiHelper; both outcomes are only
	 * logged.
	 */
	private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
		@Override
		public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
			Log.d("DEEMELO", String.format("Error: %s", error.toString()));
		}

		@Override
		public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
			Log.d("DEEMELO", "Success!");
		}
	};
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passing dialogCallback is what delivers a finished Facebook share to the logging
		// callback above.
		uiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
	}
	@Override
	public void onResume() {
		super.onResume();
		// The next four overrides forward each lifecycle step to uiHelper, in the order the
		// Facebook SDK helper expects.
		uiHelper.onResume();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}
	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("Destroy Fragment", "Holiiii");
		uiHelper.onDestroy();
	}
	
	/**
	 * Metodo que convierte un bitmap de un ImageVew en una URI 
	 */
	 public Uri getLocalBitmapUri(ImageView imageView) {
	      // Extract Bitmap from ImageView drawable
		 Uri bmpUri = null;
		 // Only a BitmapDrawable can be exported; any other drawable, or none, yields null without
		 // touching storage.
		 if (imageView.getDrawable() instanceof BitmapDrawable) {
			 Bitmap bmp = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
			 
			 // The name comes from Util with the share_image_ prefix and a jpg extension, so each
			 // share writes a new file.
			 String nameShareImage=Util.getInstance().generateNameDate("share_image_", "jpg");
			 // Store image in the public downloads directory
			 try {
				 // Writes the bitmap as a quality-90 JPEG to the public Downloads directory,
				 // creating it if needed, and returns a file Uri; an IOException is printed and
				 // null is returned.
				 File file = new File(Environment.getExternalStoragePublicDirectory(
						 Environment.DIRECTORY_DOWNLOADS), nameShareImage);
				 file.getParentFile().mkdirs();
				 FileOutputStream out = new FileOutputStream(file);
				 bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
				 out.close();
				 bmpUri = Uri.fromFile(file);
				 
			 } catch (IOException e) {
	        e.printStackTrace();
			 }
		 }
		 return bmpUri;
	 }
	
	 /**
	  * Metodo que carga los datos del post Seleccionado
	  */
	 private void cargarDatosPostImagen(PostImagen value){
		 // Cached first, so a recreated view can call this again with the same object.
		 valorImagen = value;
		 // txtCategoria is looked up only here, and the share text reads it, so sharing depends on
		 // a post having been loaded.
		 txtCategoria = (TextView)getView().findViewById(R.id.txtCategoria);
		 if(value!=null){
			 txtCategoria.setText(value.getCategoriaPrenda());
			 // Once store products are shown, txtDireccion holds the store name, so the address
			 // must not overwrite it.
			 if(!prodructoDeTienda){
				 txtDireccion.setText(value.getDireccion());
			 }
			 imgAvatarProductoDetalle = (RoundedImageView) getView().findViewById(R.id.imgAvatarProductoDetalle);
			 imgLayoutFoto = (ImageView)getView().findViewById(R.id.imgLayoutFoto);
				
			 // The loader is configured with the shared options before both the photo load and the
			 // avatar display below use it.
			 ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
			 .defaultDisplayImageOptions(options).build();
			 ImageLoader imageLoader = ImageLoader.getInstance();
			 imageLoader.init(config);
			 // The photo loads asynchronously. cargaFotoProducto becomes true when the load ends,
			 // whether it succeeds or fails, and only then can this listener close the spinner.
			 imageLoader.loadImage(value.getImagesUrl(),new SimpleImageLoadingListener(){
				 @Override
				 public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				     super.onLoadingComplete(imageUri, view, loadedImage);
				     // loadImage only decodes the image, so the bitmap must be put into the view
				     // by hand here.
				     imgLayoutFoto.setImageBitmap(loadedImage);
				     cargaFotoProducto=true;
					 if(cargarPost&&cargarMeGusta&&cargarImagenesTienda&&cargarComentarios&&cargaFotoProducto){
						 progreso.dismiss();
					 }
				 }
				 @Override
				 public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				     super.onLoadingFailed(imageUri, view, failReason);
				     cargaFotoProducto=true;
					 if(cargarPost&&cargarMeGusta&&cargarImagenesTienda&&cargarComentarios&&cargaFotoProducto){
						 progreso.dismiss();
					 }
				 }
			 });
			 // Replaces the name passed in with the server's name and loads the avatar from the
			 // post's thumbnail URL.
			 if(!esLookBook){
				 nombre = value.getNombre();
				 txtNombre.setText(nombre);
				 ImageLoader.getInstance().displayImage(value.getImagesThumbnail(), imgAvatarProductoDetalle, options);
			 }else{
				 txtNombre.setText("");
				 imgAvatarProductoDetalle.setVisibility(View.INVISIBLE);
			 }
			 // The signed-in user owns the post: liking is turned off, delete is shown and report
			 // is hidden; anyone else gets a report button.
			 if(value.getEmail().equals(emailPropetario)){
				 btnLoQuiero.setEnabled(false);
				 btnLoQuiero.setOnClickListener(null);
				 btnLoQuiero.setOnTouchListener(null);
				 
				 btnEliminarPost = (ImageButton)getView().findViewById(R.id.btnEliminarPost);
				 btnDenuncia =(ImageButton)getView().findViewById(R.id.btnDenuncia);
				 btnEliminarPost.setVisibility(View.VISIBLE);
				 btnDenuncia.setVisibility(View.INVISIBLE);
				 btnEliminarPost.setOnClickListener(new View.OnClickListener() {

					 @Override
					 public void onClick(View v) {
						 muestraAlertBorrarPost();
					 }
				 });
			 }else{
				 btnDenuncia =(ImageButton)getView().findViewById(R.id.btnDenuncia);
				 btnDenuncia.setOnClickListener(new View.OnClickListener() {
					 
					 @Override
					 public void onClick(View v) {
						 muestraAlertDenuncia();
					 }
				 });
			 }
              // Store and author fields are copied last; the share text, the store link and
              // OtrosProductosDeemeloView all read them afterwards.
              idTienda = value.getIdTienda();
			  nombreTienda = value.getCategoriaTienda();
			  email = value.getEmail();
		 }
	 }
	 /**
	  * Carga los otros productos de la tienda del post seleccionado
	  */
	 private void cargarOtrosProductosTienda(ArrayList<ProductosTienda> values){
		 // Cached even when empty; nothing is drawn for an empty list.
		 valorTiendas = values;
		 if(values.size()>0){
			 content = (LinearLayout) getView().findViewById(R.id.layoutContent);
			 // The view receives the post's author email, store id and store label, plus the
			 // fragment manager for its own navigation.
			 OtrosProductosDeemeloView viewAux = new OtrosProductosDeemeloView(contexto,null,values,email,idTienda,nombreTienda,getFragmentManager());
			 viewAux.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
             prodructoDeTienda=true;
             // The address slot becomes a store link: it shows the store label, opens
             // FragmentTienda on a tap and hides the address icon.
             txtDireccion.setText(nombreTienda);
             txtDireccion.setOnClickListener(new View.OnClickListener() {
				
        		@Override
				public void onClick(View v) {
					FragmentTienda fTienda = new FragmentTienda();
					fTienda.setParams(idTienda, nombreTienda, null, null);
					MenuPrincipalActivity.cambiaFragmentBackStack(fTienda, getFragmentManager(),true);
				}
			});
             getView().findViewById(R.id.imgDireccion).setVisibility(View.INVISIBLE);
			 content.addView(viewAux);
		 }
	 }
	 /**
	  * Carga de datos de comentarios de post
	  */
	 private void cargarCementariosProductos(ArrayList<ComentariosProducto> values){
		 // Reused for both the initial load and the reload after any send, reply, report or
		 // delete.
		 valorComentarios=values;
		 if(values.size()>0){
			 content = (LinearLayout) getView().findViewById(R.id.layoutComentarios);
			 // Clearing the old views and the input box first keeps a reload from duplicating
			 // comments and empties the text just sent.
			 content.removeAllViews();
			 txtContenidoComentario.setText("");
			 for (ComentariosProducto aux : values) {
				 String nombreComentarioAutor = aux.getComentarioAutor();
				 String nombreDestinatario = aux.getNombreDestinatario();
				 // Fallbacks for missing names: an author name of "false" shows the author's
				 // email, and a recipient of "null" shows the recipient's email, both compared
				 // ignoring case.
				 if(nombreComentarioAutor.equalsIgnoreCase("false")){
					 nombreComentarioAutor =  aux.getEmailAutorComentario();
				 }
				 if(nombreDestinatario.equalsIgnoreCase("null")){
					 nombreDestinatario =  aux.getEmailDestinatario();
				 }
				 ComentarioDeemeloView viewAux = new ComentarioDeemeloView(contexto,null,nombreComentarioAutor,nombreDestinatario,aux.getContenidoComentario(),aux.getEmailAutorComentario(),getFragmentManager());
				 viewAux.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				 content.addView(viewAux);
				 // The user's own comments show delete and hide reply; other comments get a reply
				 // action and have their avatar loaded.
				 if(aux.getEmailAutorComentario().equals(emailPropetario)){
					 final String idComent=aux.getComentarioId();
					 viewAux.getTxtBorrarComentario().setVisibility(View.VISIBLE);
					 viewAux.getTxtResponderComentario().setVisibility(View.INVISIBLE);
					 viewAux.getTxtBorrarComentario().setOnClickListener(new View.OnClickListener() {
						 
						 @Override
						 public void onClick(View arg0) {
							 muestraAlertBorrarComentario(idComent);
						 }
					 });
				 }else{
					 // Copied into final locals so the listener keeps this comment's author rather
					 // than the loop's last one.
					 final String nombreUsuario = nombreComentarioAutor;
					 final String emailUsuario = aux.getEmailAutorComentario();
					 viewAux.getTxtResponderComentario().setOnClickListener(new View.OnClickListener() {

						 @Override
						 public void onClick(View v) {
							 muestraAlertRespuesta(nombreUsuario,emailUsuario);
							 txtContenidoComentario.requestFocus();
						 }
					 });
					 ImageLoader.getInstance().displayImage(aux.getImageThumbnail(), viewAux.getImagenAvatar());
				 }
			 }
		 }else{
			 // An empty list clears the layout only after a deletion has started; otherwise the
			 // comments already shown stay.
			 if(eliminaComentario){
				 content = (LinearLayout) getView().findViewById(R.id.layoutComentarios);
				 content.removeAllViews();
				 txtContenidoComentario.setText("");
			 }
		 }
	 }
	 
	 /**
	  * Carga de todos los datos de me gustas y no me gustas
	  */
	 private void cargarProductoMeGusta(MeGusta value){
		 // A positive count means the user already likes the post: loQuiero becomes true and the
		 // no_lo_quiero background is shown; zero or less gives the lo_quiero background.
		 valorMegusta = value;
		 if(value.getMeGusta() > 0){
			 btnLoQuiero.setBackgroundDrawable(getResources().getDrawable(R.drawable.boton_no_lo_quiero_act));
			 loQuiero = true;
		 }else{
			 btnLoQuiero.setBackgroundDrawable(getResources().getDrawable(R.drawable.boton_lo_quiero_act));
			 loQuiero = false;
		 }
	 }
	 /**
	  * CARGA DE DATOS LIKE Y DISLIKE
	  */
	 private void cargarProductoMeGusta(boolean loQuiero){
		 // Called after a confirmed toggle; besides swapping the background, it moves the static
		 // FragmentPerfil.cantidadFotosSeguidas counter by one, up for a like and down for an
		 // unlike.
		 if(loQuiero){
              FragmentPerfil.cantidadFotosSeguidas ++;
			 btnLoQuiero.setBackgroundDrawable(getResources().getDrawable(R.drawable.boton_no_lo_quiero_act));
		 }else{
             FragmentPerfil.cantidadFotosSeguidas --;
			 btnLoQuiero.setBackgroundDrawable(getResources().getDrawable(R.drawable.boton_lo_quiero_act));
		 }
	 }
	 
	 /**
	  * METODO ENVIAR COMENTARIO DE POST 
	  */
	 public void onClickEnviarComentario(View v){
		 // Text is trimmed and then encoded by StringURL, so the empty check and the 300-character
		 // limit apply to the encoded string, not the typed one.
		 String comentario = txtContenidoComentario.getText().toString().trim();
		 comentario = StringURL.getEncodingUTF8(comentario);
		 if(comentario.length()>0){
			 if(comentario.length()<300){ 
				 // This spinner is closed by EnviarComentarioProducto on failure, or after the
				 // comment reload when every loading flag is true.
				 progreso = new DeemeloLoadDialog(getActivity());
				 progreso.requestWindowFeature(Window.FEATURE_NO_TITLE);   
				 progreso.setContentView(R.layout.progress_load_deemelo);
		         progreso.setCancelable(false); 
		         progreso.show();
				 new EnviarComentarioProducto().execute(comentario);
			 }else{
				 Toast.makeText(getActivity(), "Comantario no puede tener más de 300 caracteres.", Toast.LENGTH_LONG).show();
			 }
		 }else{
			 Toast.makeText(contexto, "Ingrese comentario!",Toast.LENGTH_LONG).show();
		 }
	 }
	 
		/**
		 * PROCESO PARA RESPONDER COMENTARIO DE POST
		 */
		private void muestraAlertRespuesta(String nombreDest,final String emailDest){
			AlertDialog.Builder alert = new AlertDialog.Builder(contexto);
			alert.setTitle("Deemelo");
			alert.setMessage("Ingrese respuesta a @"+nombreDest);
			// Set an EditText view to get user input 
			final EditText input = new EditText(contexto);
			input.setBackgroundDrawable(contexto
	                .getResources().getDrawable(R.drawable.edit_text));
			alert.setView(input);
			alert.setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String comentario = input.getEditableText().toString().trim();
					
					if(comentario.length()>0){
						// The recipient email and the trimmed text are passed in that order as
						// params[0] and params[1]; unlike a new comment, the reply is not run
						// through StringURL here.
						new EnviarRespuestaComentarioProducto().execute(emailDest,comentario);
					}else{
						Toast.makeText(contexto, "Debe ingresar un comentario",Toast.LENGTH_LONG).show();
					}
				}			
			});
			alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});					
			
			AlertDialog alertDialog = alert.create();
	        alertDialog.show();
		}
	 
		/**
		 * METODO PARA ENVIAR UNA DENUNCIA SI NOS PARECE INAPROPIADA LA IMAGEN POST
		 */
		private void muestraAlertDenuncia(){
			AlertDialog.Builder alert = new AlertDialog.Builder(contexto);
			alert.setTitle("¿Imagen inapropiada?");
			alert.setMessage("Cuéntanos porque estas denunciando esta imagen:");
	
			// Set an EditText view to get user input 
			final EditText input = new EditText(contexto);
			alert.setView(input);
	
			alert.setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String comentario = input.getEditableText().toString().trim();
					
					if(comentario.length()>0){
						// The report text is wrapped in StringURL inside EnviarComentarioDenuncia.
						new EnviarComentarioDenuncia().execute(comentario);
					}else{
						Toast.makeText(contexto, "Debe ingresar un comentario",Toast.LENGTH_LONG).show();
					}
				}			
			});
			alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});					
			
			AlertDialog alertDialog = alert.create();
	        alertDialog.show();
		}
		/**
		 * Método para elimirar comentario
		 */
		private void muestraAlertBorrarComentario(final String idComent){
			AlertDialog.Builder alert = new AlertDialog.Builder(contexto);
	
			alert.setTitle("Deemelo");
	
			alert.setMessage("¿Esta seguro de eliminar comentario?");
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The comment id was captured when the list was built, so OK deletes exactly
					// the comment tapped.
					new EliminarComentarioProducto().execute(idComent);
				}			
			});
			alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			
			AlertDialog alertDialog = alert.create();
		    alertDialog.show();
		}
		/**
		 * Metodo para Eliminar POST
		 */
		private void muestraAlertBorrarPost(){
			// Uses a custom translucent dialog that cannot be cancelled, so only the two buttons
			// close it.
			customDialog = new Dialog(getActivity(),R.style.Theme_Dialog_Translucent);
			customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			customDialog.setCancelable(false);
			customDialog.setContentView(R.layout.confirm_deemelo_dialog);
			((TextView)customDialog.findViewById(R.id.titulo)).setText("Deemelo");
			((TextView)customDialog.findViewById(R.id.mensaje)).setText("¿Esta seguro de eliminar Producto?");
			
			customDialog.findViewById(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					customDialog.dismiss();
					// The dialog closes before the deletion starts; EliminarDetalleProducto shows
					// its own spinner.
					new EliminarDetalleProducto().execute();
				}
			});
			
			customDialog.findViewById(R.id.cancelar).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					customDialog.dismiss();

				}
			});
			customDialog.show();
		}
	 
	 /**
	  * ENVIAR COMENTARIOS DE POST
	  */
	 private class EnviarComentarioProducto extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
			String retorno=null;
			try {
				// Sends the token, post id, user name, user email and the encoded text.
				retorno =WSDeemelo.getInstance().EnviarComentarioProducto(contexto, token, id, user, emailPropetario, params[0]);
			} catch (NoAutentificadoException e) {
				estaAutentificado=false;
				e.printStackTrace();
			}
			return retorno;
		}
		
		@Override
	    protected void onPostExecute(String result) {
			if(!estaAutentificado){
				Util.getInstance().cerrarSesion(contexto, getActivity());
			}else{
				// A non-empty reply counts as success and triggers a comment reload. A failed send
				// (null or empty) only closes the spinner.
				if(result!=null&&result.length()>0){
					// The reload redraws the list and, since every flag is already true after the
					// first load, dismisses the spinner.
					new CargarComentariosProductos().execute();
				}else{
					progreso.dismiss();
				}
			}
		}
	 }

	 
	 /**
	  * METODO RESPONDER COMENTARIO DE POST
	  */
	 private class EnviarRespuestaComentarioProducto extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
			String retorno=null;
			try {
				// Sends the post id, the user's identity, the recipient email and the reply text;
				// a non-empty reply triggers a comment reload, and no spinner is involved.
				retorno =WSDeemelo.getInstance().EnviarRespuestaComentarioProducto(contexto, token, id, user, emailPropetario, params[0], params[1]);
			} catch (NoAutentificadoException e) {
				estaAutentificado=false;
				e.printStackTrace();
			}
			return retorno;
		}
		
		@Override
	    protected void onPostExecute(String result) {
			if(!estaAutentificado){
				Util.getInstance().cerrarSesion(contexto, getActivity());
			}else{
				if(result!=null&&result.length()>0){
					new CargarComentariosProductos().execute();
				}
			}
		}
	 }
	 /**
	  * Carga de comentarios
	  */
	 private class CargarComentariosProductos extends AsyncTask<Void, Void, ArrayList<ComentariosProducto>>{
		@Override
		protected ArrayList<ComentariosProducto> doInBackground(Void... params) {
			ArrayList<ComentariosProducto> retorno=null;
			try {
				// Fetches the full comment list for the post; the callback below decides whether
				// it is drawn.
				retorno =WSDeemelo.getInstance().obtenerComentariosProducto(contexto, token, id);
			} catch (NoAutentificadoException e) {
				estaAutentificado=false;
				e.printStackTrace();
			}
			return retorno;
		}
		
		@Override
	    protected void onPostExecute(ArrayList<ComentariosProducto> result) {
			if(!estaAutentificado){
				Util.getInstance().cerrarSesion(contexto, getActivity());
			}else{
				// Non-empty lists always redraw. Empty ones redraw only after a deletion, matching
				// the rule in cargarCementariosProductos. A failed load (null) redraws nothing but
				// still counts as loaded for the spinner.
				if(result!=null&&result.size()>0){
					 cargarCementariosProductos(result);
				}else{
					if(eliminaComentario&&result!=null){
						cargarCementariosProductos(result);
					}
				}
				// Marked loaded whether or not the list was drawn, so a failed comment load does
				// not keep the spinner open.
				cargarComentarios=true;
				if(cargarPost&&cargarMeGusta&&cargarImagenesTienda&&cargarComentarios&&cargaFotoProducto){
					progreso.dismiss();
				}
			}
		}
	 }
	 
	 /**
	  * Eliminacion de comentario de nuestro Post
	  */
	 private class EliminarComentarioProducto extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
			String retorno=null;
			try {
				// Set before the request and never cleared, so from then on an empty list also
				// clears the layout.
				eliminaComentario=true;
				retorno =WSDeemelo.getInstance().EliminarComentarioProducto(contexto, token, params[0]);
			} catch (NoAutentificadoException e) {
				estaAutentificado=false;
				e.printStackTrace();
			}
			return retorno;
		}
		
		@Override
	    protected void onPostExecute(String result) {
			if(!estaAutentificado){
				Util.getInstance().cerrarSesion(contexto, getActivity());
			}else{
				// A non-empty reply counts as a deletion and reloads the list; a null or empty
				// reply leaves the screen unchanged.
				if(result!=null&&result.length()>0){
					new CargarComentariosProductos().execute();
				}
			}
		}
	 }
	 
	 /**
	  * METODO ENVIAR COMENTARIO DENUNCIA
	  */
	 private class EnviarComentarioDenuncia extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
			String retorno=null;
			try {
				// The report carries the post id, the reason wrapped in StringURL, and the
				// reporter's email.
				retorno =WSDeemelo.getInstance().denunciarPostImagen(contexto, token, id, new StringURL(params[0]),emailPropetario);
			} catch (NoAutentificadoException e) {
				estaAutentificado=false;
				e.printStackTrace();
			}
			return retorno;
		}
		
		@Override
	    protected void onPostExecute(String result) {
			if(!estaAutentificado){
				Util.getInstance().cerrarSesion(contexto, getActivity());
			}else{
				// On success the user sees a confirmation toast and the comments are reloaded.
				if(result!=null&&result.length()>0){
					Toast.makeText(getActivity(), "Mensaje enviado con éxito", Toast.LENGTH_LONG).show();
					new CargarComentariosProductos().execute();
				}
			}
		}
	 }
	 
	 
	 /**
	  * Cargar Post Imagen detallada
	  */
	 private class ObtenerDatosDetalleDeemelo extends AsyncTask<Void, Void, PostImagen>{
		 
		@Override
		protected void onPreExecute() {
			// The spinner is created here, before any other task's callback can try to dismiss it.
			progreso = new DeemeloLoadDialog(getActivity());
			progreso.requestWindowFeature(Window.FEATURE_NO_TITLE);   
			progreso.setContentView(R.layout.progress_load_deemelo);
	        progreso.setCancelable(false); 
	        progreso.show();
		}
		@Override
		protected PostImagen doInBackground(Void... params) {
			PostImagen retorno=null;
			try {
				retorno =WSDeemelo.getInstance().obtenerPostImagen(contexto, token,id);
			} catch (NoAutentificadoException e) {
				estaAutentificado=false;
				e.printStackTrace();
			}	
			return retorno;
		}
		
		@Override
	    protected void onPostExecute(PostImagen result) {
			if(!estaAutentificado){
				Util.getInstance().cerrarSesion(contexto, getActivity());
			}else if(result==null||result.getEmail()==null){
				// The request failed (null, or a reply without the post, e.g. one deleted since):
				// the spinner closes, and with no post there is nothing to share.
				progreso.dismiss();
				// With no post loaded, cargarPost stays false, so no later callback can close the
				// spinner; it is closed here instead.
				btnCompartir.setEnabled(false);
			}else{
				cargarDatosPostImagen(result);
				// The chained request gets the token, the post id and the post's store category.
				String [] param = {token,id,result.getCategoriaTienda()};
				cargarPost=true;
				// A post without a store category has no other products, so that flag is marked
				// done instead of starting a request.
				if(result.getCategoriaTienda().length()>0){
					new ObtenerOtrosProductosTienda().execute(param);
				}else{
					cargarImagenesTienda=true;
				}
			}
		}
	}
	 
	 /**
	  * Cargar otros productos 
	  */
	 private class ObtenerOtrosProductosTienda extends AsyncTask<String, Void, ArrayList<ProductosTienda>>{
		@Override
		protected ArrayList<ProductosTienda> doInBackground(String... params) {
			ArrayList<ProductosTienda> retorno=null;
			String tokenAux = params[0];
			String idAux = params[1];
			String tienda = params[2];
			// Only spaces are escaped, for example "Tienda Uno" becomes "Tienda%20Uno"; other
			// characters are sent as they are.
			tienda=tienda.replace(" ", "%20");
			
			try {
				retorno =WSDeemelo.getInstance().obtenerOtrosProductosTienda(contexto,tokenAux,idAux,tienda);
			} catch (NoAutentificadoException e) {
				estaAutentificado=false;
				e.printStackTrace();
			}
			return retorno;
		}
		
		@Override
	    protected void onPostExecute(ArrayList<ProductosTienda> result) {
			if(!estaAutentificado){
				Util.getInstance().cerrarSesion(contexto, getActivity());
			}else{
			   // The flag is set before the size check, so an empty result still lets the spinner
			   // close.
			   cargarImagenesTienda=true;
			   if(result.size()>0){
			        cargarOtrosProductosTienda(result);
			   }
			   if(cargarPost&&cargarMeGusta&&cargarImagenesTienda&&cargarComentarios&&cargaFotoProducto){
					progreso.dismiss();
				}
			}
		}
	 }
	 
	 /**
	  * Me gusta y no me gusta de post Imagen
	  */
	 private class CargarProductoMeGusta extends AsyncTask<Void, Void, MeGusta>{
		@Override
		protected MeGusta doInBackground(Void... params) {
			MeGusta retorno=null;
			try {
				// Asks for the signed-in user's like state on this post, identified by id and user
				// email.
				retorno =WSDeemelo.getInstance().obtenerMeGustaLoQuieroProducto(contexto,token, id, emailPropetario);
			} catch (NoAutentificadoException e) {
				estaAutentificado=false;
				e.printStackTrace();
			}
			return retorno;
		}
		
		@Override
	    protected void onPostExecute(MeGusta result) {
			if(!estaAutentificado){
				Util.getInstance().cerrarSesion(contexto, getActivity());
			}else{
				// A null result leaves the button image and loQuiero unchanged, but still counts
				// as loaded.
				if(result!=null){
					cargarProductoMeGusta(result);
				}
				cargarMeGusta=true;
				if(cargarPost&&cargarMeGusta&&cargarImagenesTienda&&cargarComentarios&&cargaFotoProducto){
					progreso.dismiss();
				}
			}
		}
	 }
	 
	 /**
	  * Eliminar Post Imagen
	  */
	 private class EliminarDetalleProducto extends AsyncTask<Void, Void, String>{
		@Override
		protected void onPreExecute() {
			progreso = new DeemeloLoadDialog(getActivity());
			progreso.requestWindowFeature(Window.FEATURE_NO_TITLE);   
			progreso.setContentView(R.layout.progress_load_deemelo);
	        progreso.setCancelable(false); 
	        progreso.show();
		}
		@Override
		protected String doInBackground(Void... params) {
			String retorno=null;
			try {
				// Deletes the post by id, with the token and the owner's email.
				retorno =WSDeemelo.getInstance().eliminarPostImagen(contexto, token,id,emailPropetario);
			} catch (NoAutentificadoException e) {
				estaAutentificado=false;
				e.printStackTrace();
			}
			return retorno;
		}
		
		@Override
	    protected void onPostExecute(String result) {
			if(!estaAutentificado){
				Util.getInstance().cerrarSesion(contexto, getActivity());
			}else{
				// Only an "ok" status is a deletion; null or any other status is a failed one.
				if("ok".equals(result)){
					progreso.dismiss();
					progreso.dismiss();
			        Toast.makeText(getActivity(), "Foto eliminada correctamente", Toast.LENGTH_LONG).show();
					progreso.dismiss();
			        // After a deletion the app switches to the profile screen, since this post no
			        // longer exists.
			        MenuPrincipalActivity.getInstance().onClickPerfilForce();
				}
			}
			// The spinner is dismissed on every path, including failure and session close.
			progreso.dismiss();
		}
	 }
	 
	 /**
	  * ENVIA UN LIKE O DISLIKE DEL POST
	  */
	 private class EnviarMeGustaNoMeGustaProducto extends AsyncTask<String, Void, String>{
		 @Override
		 protected void onPreExecute() {
		 }
		@Override
		protected String doInBackground(String... params) {
			String retorno=null;
			try {
				 WSDeemelo.OPCION_MEGUSTA opcion;
					// loQuiero was already flipped by the button tap, so the option sent is the
					// new state.
					if(loQuiero){
						opcion=WSDeemelo.OPCION_MEGUSTA.LO_QUIERO;
					}else{
						opcion=WSDeemelo.OPCION_MEGUSTA.NO_LO_QUIERO;
					}
				retorno =WSDeemelo.getInstance().enviarMeGustaNoMeGustaProducto(contexto, token, emailPropetario,id,opcion);
			} catch (NoAutentificadoException e) {
				estaAutentificado=false;
				e.printStackTrace();
			}
			return retorno;
		}
		
		@Override
	    protected void onPostExecute(String result) {
			if(!estaAutentificado){
				Util.getInstance().cerrarSesion(contexto, getActivity());
			}else{
				// Any non-null reply counts as accepted; its content is not checked before the
				// button and the counter are updated.
				if(result!=null){
					  cargarProductoMeGusta(loQuiero);
				}
			}
			progreso.dismiss();
		}
	 }
}
