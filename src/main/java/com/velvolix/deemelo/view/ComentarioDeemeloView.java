/*
 * Builds one comment row. The full constructor inflates the comment layout into this view, fills
 * in the author name and the comment text, and makes the name open that author's profile fragment
 * through the given FragmentManager. setComentarioUsuario shows the text either plain or after a
 * bold "@recipient" prefix. The avatar, reply and delete views are only looked up and handed out
 * through getters, so callers load the image and attach those actions themselves. The one-argument
 * constructor inflates nothing, so the setters and getters depend on the full constructor.
 */
package com.velvolix.deemelo.view;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvolix.deemelo.FragmentPerfil;
import com.velvolix.deemelo.MenuPrincipalActivity;
import com.velvolix.deemelo.R;

public class ComentarioDeemeloView extends LinearLayout {
	
	private TextView txtNombreUsuario;
	private TextView txtComentarioUsuario;
	private TextView txtResponderComentario;
	private TextView txtBorrarComentario;
	private RoundedImageView avatarView;
	private FragmentManager fm;
	private String emailUsuarioComentario;

	public ComentarioDeemeloView(Context context) {
		super(context);
	}
	
	public ComentarioDeemeloView(Context context, AttributeSet attr, String nombreUsuario, String nombreDestinatario, String comentarioUsuario, final String emailUsuarioComentario, final FragmentManager fm) {
		super(context, attr);

		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a non-null root, inflate attaches the layout to this view and returns the root, so
		// vistaCompuesta is this view itself and the cast to LinearLayout holds.
		LinearLayout vistaCompuesta = (LinearLayout) li.inflate(R.layout.comentario_producto_item, this);
		avatarView = (RoundedImageView) vistaCompuesta.findViewById(R.id.avatarView);
		txtNombreUsuario = (TextView) vistaCompuesta.findViewById(R.id.txtNombreUsuario);
		txtComentarioUsuario = (TextView) vistaCompuesta.findViewById(R.id.txtComentarioUsuario);
		txtResponderComentario = (TextView) vistaCompuesta.findViewById(R.id.txtResponderComentario);
		txtBorrarComentario = (TextView) vistaCompuesta.findViewById(R.id.txtBorrarComentario);

		// The text views must be found above before these setters run, since both write straight
		// into them.
		setNombreUsuario(nombreUsuario);
		setComentarioUsuario(comentarioUsuario, nombreDestinatario);
		this.emailUsuarioComentario = emailUsuarioComentario;
		this.fm = fm;
		// The click handler reads the final constructor parameters rather than the fields, so the
		// profile it opens is fixed when the row is built.
		txtNombreUsuario.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentPerfil fPerfil = new FragmentPerfil();
				fPerfil.setEmail(emailUsuarioComentario);
				MenuPrincipalActivity.cambiaFragmentBackStack(fPerfil, fm, true);						
			}
		});
	}

	public void setNombreUsuario(String nombreUsuario) {
		txtNombreUsuario.setText(nombreUsuario);
	}

	public void setComentarioUsuario(String comentarioUsuario, String nombreDestinatario) {
		// nombreDestinatario must not be null. Empty means plain text. Otherwise the name and the
		// text are HTML-escaped into a bold "@name" markup, e.g. "ana" and "hola" show a bold
		// "@ana" then " hola", and any markup they hold shows as typed.
		if(nombreDestinatario.length() > 0) {
			txtComentarioUsuario.setText(Html.fromHtml("<b>@" + TextUtils.htmlEncode(nombreDestinatario) + "</b> " + TextUtils.htmlEncode(comentarioUsuario)));
		} else {
			txtComentarioUsuario.setText(comentarioUsuario);
		}
	}

	public RoundedImageView getImagenAvatar() {
		return avatarView;
	}
	
	public TextView getTxtResponderComentario() {
		return txtResponderComentario;
	}

	public TextView getTxtBorrarComentario() {
		return txtBorrarComentario;
	}
}
