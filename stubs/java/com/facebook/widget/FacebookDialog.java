/* Stand-in for the Facebook SDK 3 FacebookDialog (share dialog): not the real SDK. The dialog can be
 * presented only where the Facebook app's package (FACEBOOK_PACKAGE) is installed; present() starts
 * an ACTION_SEND intent for that package with the builder's name (EXTRA_SUBJECT), link (EXTRA_TEXT),
 * description and picture (extras "description", "picture"), for result (SHARE_REQUEST_CODE) on the
 * builder's activity. UiLifecycleHelper passes that result to a Callback. */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class FacebookDialog {

	public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
	public static final int SHARE_REQUEST_CODE = 0xfacf;

	public enum ShareDialogFeature {
		SHARE_DIALOG
	}

	public interface Callback {
		void onComplete(PendingCall pendingCall, Bundle data);

		void onError(PendingCall pendingCall, Exception error, Bundle data);
	}

	public static class PendingCall {
		private final int requestCode;
		private final Intent requestIntent;

		PendingCall(int requestCode, Intent requestIntent) {
			this.requestCode = requestCode;
			this.requestIntent = requestIntent;
		}

		public int getRequestCode() {
			return requestCode;
		}

		public Intent getRequestIntent() {
			return requestIntent;
		}
	}

	public static class ShareDialogBuilder {
		private final Activity activity;
		private String name;
		private String link;
		private String description;
		private String picture;

		public ShareDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		public ShareDialogBuilder setName(String name) {
			this.name = name;
			return this;
		}

		public ShareDialogBuilder setLink(String link) {
			this.link = link;
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			this.description = description;
			return this;
		}

		public ShareDialogBuilder setPicture(String picture) {
			this.picture = picture;
			return this;
		}

		/**
		 * Builds the intent whether or not the Facebook app is installed, while the SDK's build
		 * throws FacebookException when it cannot.
		 */
		public FacebookDialog build() {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.setPackage(FACEBOOK_PACKAGE);
			intent.putExtra(Intent.EXTRA_SUBJECT, name);
			intent.putExtra(Intent.EXTRA_TEXT, link);
			intent.putExtra("description", description);
			intent.putExtra("picture", picture);
			return new FacebookDialog(activity, intent);
		}
	}

	private final Activity activity;
	private final Intent intent;

	private FacebookDialog(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	/**
	 * The features are ignored and only the package's presence is checked, while the SDK also
	 * checks that the installed app supports the requested features.
	 */
	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		try {
			context.getPackageManager().getPackageInfo(FACEBOOK_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public PendingCall present() {
		activity.startActivityForResult(intent, SHARE_REQUEST_CODE);
		return new PendingCall(SHARE_REQUEST_CODE, intent);
	}
}
