/*
 * Shows a dialog in a transparent style that starts the load animation on its imgAnimation view
 * whenever a layout is set by resource id, and that closes itself on the back key.
 */
package com.velvolix.deemelo.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.velvolix.deemelo.R;

public class DeemeloLoadDialog extends Dialog {

	public DeemeloLoadDialog(Context context) {
		super(context,R.style.TransparentProgressDialog);
		
		super.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent){
				if(keyCode==KeyEvent.KEYCODE_BACK){
					DeemeloLoadDialog.this.dismiss();
				}
				// Returning false leaves the back key unconsumed, so the dialog's default key
				// handling still runs after the dismiss.
				return false;
			}
		});
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		//Cargando la animacion
		ImageView imgAnimation = (ImageView)findViewById(R.id.imgAnimation);
		// Only layouts that contain imgAnimation get animated; setContentView with a View argument
		// does not pass through this override.
		if (imgAnimation!=null){
			Animation animation = AnimationUtils.loadAnimation(this.getContext(),R.anim.load_animacion);
			imgAnimation.startAnimation(animation);
		}

	}

}
