/*
 * Shows a four-page image tutorial in a swipeable pager from the guide-page library. When the
 * profile button is clicked, it stores "SINDEMO" under "VALOR_PARA_AJUSTE" in the default shared
 * preferences, opens the main menu with a custom transition and closes. usePager builds the
 * adapter, puts the pager fragment into fragment_container and sets one indicator per page. Each
 * page is a DetailFragment that reads its position from its arguments. Analytics tracking runs
 * from onStart to onStop.
 */
package com.velvolix.deemelo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.symevo.guidepage.library.WellcomeFragment;
import com.google.analytics.tracking.android.EasyTracker;

public class Demo extends FragmentActivity {
	WellcomeFragment guideFragment;
	/**
	 * Sets both the adapter's page count and the number of indicator dots, so the two stay in
	 * step; DetailFragment has images only for positions 0 to 3.
	 */
	private static final int PAGE_COUNT = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wellcome_home);
		usePager();
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	/**
	 * Sets up the tutorial pager with its page indicators
	 */
	private void usePager() {
		WellcomeFragment guide = new WellcomeFragment(
				WellcomeFragment.PageType.SimpleAdapterView);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		
		// getItem builds a new DetailFragment on each call, so a page gets its position only from
		// the constructor's arguments.
		guide.setAdapter(new FragmentStatePagerAdapter(fragmentManager) {
			@Override
			public int getCount() {
				return PAGE_COUNT;
			}

			@Override
			public Fragment getItem(int position) {
				return new DetailFragment(position);
			}
		});
		// replace: a re-created activity already holds the restored pager, which this one takes
		// the place of.
		transaction.replace(R.id.fragment_container, guide);
		transaction.commit();
		// Called with PAGE_COUNT dots and the normal and selected drawables; the final argument is
		// passed to the library as given.
		guide.setIndicators(PAGE_COUNT, R.drawable.default_indicator_normal,
				R.drawable.default_indicator_selected, 10);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Detail fragment showing one tutorial page image. The position travels in the arguments, so
	 * the system can re-create the page through the no-argument constructor.
	 */
	@SuppressLint("ValidFragment")
	public static class DetailFragment extends Fragment {
		private int position;

		public DetailFragment() {
		}

		public DetailFragment(int position) {
			Bundle args = new Bundle();
			args.putInt("position", position);
			setArguments(args);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Needs the arguments set by the one-argument constructor, or restored by the system.
			// Reading them here means position is known before onCreateView runs.
			position = getArguments().getInt("position");
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);
			View view;
			// The last page (3) inflates detail_layout and sets its image. Other pages are bare
			// ImageViews stretched with FIT_XY; a position outside 0 to 3 would give an empty
			// ImageView.
			if (position == 3) {
				view = inflater.inflate(R.layout.detail_layout, container,
						false);
				((ImageView) view.findViewById(R.id.iv_detail))
						.setImageResource(R.drawable.tutocuatro);
			} else {
				ImageView iv = new ImageView(getActivity());
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				if (position == 0) {
					iv.setImageResource(R.drawable.tutouno);
				}  if (position == 1) {
					iv.setImageResource(R.drawable.tutodos);
				} if (position == 2) {
					iv.setImageResource(R.drawable.tutotres);
				}
				view = iv;
			}
			return view;
		}
	}

	public void onClickPerfil(View v) {
		
		// Saved before the menu opens, so the value is already stored when the next screen starts.
		guardarTokenSesion("VALOR_PARA_AJUSTE", "SINDEMO");

		Intent intent = new Intent(this, MenuPrincipalActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.animacion, R.anim.animacion2);
		// Finishing after startActivity takes the tutorial off the back stack, so Back from the
		// menu does not come here.
		finish();
	}

	public void guardarTokenSesion(String nombre, String valor) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);

		SharedPreferences.Editor editor = settings.edit();
		editor.putString(nombre, valor);
		// commit writes to storage before returning, unlike apply.
		editor.commit();
	}
}
