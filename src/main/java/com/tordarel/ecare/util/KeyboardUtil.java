/*
 * Static helpers that show or hide the soft keyboard, either through an activity's window or
 * through the InputMethodManager service.
 */
package com.tordarel.ecare.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtil {

	/**
	 * Only changes the window's soft-input mode; it calls no InputMethodManager method.
	 */
	public static void showKeyboard(final Activity activity) {
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	/**
	 * Hides the keyboard using the window token of the content view, and does nothing if the
	 * activity has no content view.
	 */
	public static void hideKeyboard(final Activity activity) {
		View v = activity.findViewById(android.R.id.content);

		if (v != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	public static void toggleKeyboard(final Activity activity) {
		InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * Toggles with HIDE_NOT_ALWAYS only while the input method is active; it needs no view or
	 * window token.
	 */
	public static void hideKeyboard(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public static void showKeyboard(EditText editText) {
		// Focus is requested first so that the show request targets a view that holds input focus.
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
		}
	}
}
