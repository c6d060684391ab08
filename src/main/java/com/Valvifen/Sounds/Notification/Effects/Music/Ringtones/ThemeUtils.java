package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

public final class ThemeUtils {
	private ThemeUtils() {
	}

	// The resource id that the context's theme gives the attribute, or 0 when it gives none.
	public static int getThemeAttrResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, false)) {
			return value.resourceId != 0 ? value.resourceId : value.data;
		}
		return 0;
	}

	// A theme made of the context's theme with the given style applied over it.
	public static Resources.Theme resolveTheme(Context context, int themeResId) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(themeResId, true);
		return theme;
	}

	public static int getTitleColor(Resources.Theme theme) {
		return getColor(theme, android.R.attr.textColorPrimary, -1);
	}

	public static int getSubtitleColor(Resources.Theme theme, int fallbackColor) {
		return getColor(theme, android.R.attr.textColorSecondary, fallbackColor);
	}

	public static int getAttrColor(Context context, int attr) {
		return getColor(context.getTheme(), attr, 0);
	}

	private static int getColor(Resources.Theme theme, int attr, int fallbackColor) {
		TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
		try {
			return values.getColor(0, fallbackColor);
		} finally {
			values.recycle();
		}
	}
}
