package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

// The base of the app's screens: lays out the content, installs the layout's toolbar as the action
// bar and shows Up only when a parent screen can be reached.
public abstract class AndromoActivity extends AppCompatActivity {

	// Finds whether any class named in the activity's parent array, other than the activity itself,
	// exists in this app.
	public static class ParentResolver {
		public boolean isReachable(AndromoActivity activity, String style) {
			String[] parents = activity.getParentClassNamesArray();
			String prefix = activity.getPackageName() + ".";
			for (String parent : parents) {
				String className = prefix + parent;
				if (!className.equals(activity.getClass().getName()) && classExists(className)) {
					return true;
				}
			}
			return false;
		}

		private static boolean classExists(String className) {
			try {
				return Activity.class.isAssignableFrom(Class.forName(className));
			} catch (ClassNotFoundException e) {
				return false;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
				}
			}
		}
		// This app has no colour swatch for the toolbar, so -1 keeps the theme's colours.
		onToolbarSwatchReady(-1, -1);
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	public void onDelayedAdLoad() {
	}

	// The menu has already been inflated by the caller.
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefaults) {
		return super.onCreateOptionsMenu(menu);
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract void onToolbarSwatchReady(int swatchColor, int titleColor);

	protected abstract void setContentView();
}
