package com.selretec.travelloadv3.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.activity.HelpForwardMailFragment;
import com.selretec.travelloadv3.activity.MainActivity;
import com.selretec.travelloadv3.activity.TLApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Small helpers shared by the screens: layout, keyboard, resources, files, mail and preferences.
 */
public class Utils {

	private static final String TAG = "TL.Utils";

	/** true on large screens (values-sw600dp), where list and map are shown side by side. */
	public static boolean isDualPane() {
		return TLApplication.getAppContext().getResources().getBoolean(R.bool.dualpane);
	}

	/** The language of the device, e.g. "de"; texts cached per language use it in their names. */
	public static String getAppLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static int getColor(int colorResId) {
		return TLApplication.getAppContext().getResources().getColor(colorResId);
	}

	public static float dipToPx(int dip) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				TLApplication.getAppContext().getResources().getDisplayMetrics());
	}

	public static int toPx(int dip) {
		return Math.round(dipToPx(dip));
	}

	public static void hideKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Turns the escapes of server texts into characters: "\n" (backslash, n) becomes a line break,
	 * "\t" a tab, and a backslash before any other character is dropped.
	 */
	public static String unescape(String s) {
		if (s == null || s.indexOf('\\') < 0)
			return s;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				c = s.charAt(++i);
				if (c == 'n')
					c = '\n';
				else if (c == 't')
					c = '\t';
			}
			sb.append(c);
		}
		return sb.toString();
	}

	public static int countOccurrences(String s, char c) {
		int count = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == c)
				count++;
		}
		return count;
	}

	public static boolean containsDigit(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (Character.isDigit(s.charAt(i)))
				return true;
		}
		return false;
	}

	public static <T extends Comparable<? super T>> List<T> asSortedList(Collection<T> c) {
		List<T> list = new ArrayList<T>(c);
		Collections.sort(list);
		return list;
	}

	/** Whether any activity can handle the intent. */
	public static boolean isIntentAvailable(Intent intent) {
		return !TLApplication.getAppContext().getPackageManager()
				.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	/** Returns the drawable, mutated so other users of the resource keep their colours, in grey. */
	public static Drawable convertDrawableToGrayScale(Drawable drawable) {
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		Drawable grey = drawable.mutate();
		grey.setColorFilter(new ColorMatrixColorFilter(matrix));
		return grey;
	}

	/** Copies the stream into the file and closes both. */
	public static void copyFile(InputStream in, File dst) throws IOException {
		OutputStream out = null;
		try {
			out = new FileOutputStream(dst);
			byte[] buf = new byte[8192];
			for (int l; (l = in.read(buf)) != -1;) {
				out.write(buf, 0, l);
			}
		} finally {
			in.close();
			if (out != null)
				out.close();
		}
	}

	/**
	 * Opens a mail with the given attachments (content URIs) through the chooser. Empty addresses
	 * are left out.
	 */
	public static void email(Activity activity, String emailTo, String emailCC, String subject, String text,
			ArrayList<Uri> uris) {
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("text/plain");
		if (emailTo.length() > 0)
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailTo });
		if (emailCC.length() > 0)
			intent.putExtra(Intent.EXTRA_CC, new String[] { emailCC });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.cmd_action)));
	}

	/**
	 * Lists the titles; tapping one puts its value (same index) on the clipboard, e.g. the flight
	 * number to paste into a check-in form.
	 */
	public static void showCopyDialog(final Activity activity, final String[] titles, final String[] values) {
		new AlertDialog.Builder(activity).setItems(titles, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setPrimaryClip(ClipData.newPlainText(titles[which], values[which]));
				dialog.dismiss();
			}
		}).show();
	}

	/** Reads an array stored by savePreferenceArray; empty when nothing was stored. */
	public static String[] loadPreferenceArray(String arrayName, Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String[] array = new String[prefs.getInt(arrayName + "_size", 0)];
		for (int i = 0; i < array.length; i++) {
			array[i] = prefs.getString(arrayName + "_" + i, null);
		}
		return array;
	}

	public static void savePreferenceArray(String[] array, String arrayName, Context context) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putInt(arrayName + "_size", array.length);
		for (int i = 0; i < array.length; i++) {
			editor.putString(arrayName + "_" + i, array[i]);
		}
		editor.commit();
	}

	public static void logSharedPrefs(SharedPreferences prefs) {
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			Log.v(TAG, entry.getKey() + " = " + entry.getValue());
		}
	}

	/**
	 * For the "forward your booking mails" hints of the search screens: opens the explanation.
	 */
	public static class OnForwardMailClickListener implements View.OnClickListener {
		private final Fragment fragment;

		public OnForwardMailClickListener(Fragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onClick(View v) {
			((MainActivity) fragment.getActivity()).commitFragmentToMaster(0, new HelpForwardMailFragment(),
					R.string.email_illu_title, MainActivity.OptionsMenuState.SHOW_NOTHING, "help_forward");
		}
	}
}
