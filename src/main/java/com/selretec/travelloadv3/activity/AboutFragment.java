/*
 * Builds an about screen that shows the app version and build number, and the user id for virtual
 * users, with a button that opens a dialog of open-source licence texts. onCreateView inflates the
 * layout, wires the licence button, then fills the version fields through setVersionInfo.
 */
package com.selretec.travelloadv3.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalrotia.cmt.R;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.utils.Config;

import java.io.InputStream;

public class AboutFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_about, null);

		Button licenceButton = (Button) rootView.findViewById(R.id.button1);
		licenceButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					// The dialog text is the Google Play services licence info, then a blank line,
					// then the app's own raw licence resource. Any failure while reading or
					// showing it is only logged.
					InputStream inStr = AboutFragment.this.getResources().openRawResource(R.raw.license);
					byte[] buffer = new byte[inStr.available()];
					inStr.read(buffer);
					String licenses = new String(buffer);
					StringBuilder sb = new StringBuilder(GooglePlayServicesUtil
							.getOpenSourceSoftwareLicenseInfo(getActivity().getApplicationContext()));
					sb.append("\n\n").append(licenses);
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.about_licenses);
					builder.setMessage(sb.toString());
					AlertDialog dlg = builder.create();
					dlg.show();
					// The message view only exists once show() has run, so its 8 dip text size is
					// set after the dialog is displayed.
					TextView tv = (TextView) dlg.findViewById(android.R.id.message);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
				} catch (Exception e) {
					Log.e(TAG, "show Licences", e);
				}
			}
		});

		setVersionInfo(rootView);

		return rootView;
	}

	private void setVersionInfo(View rootView) {
		TextView versionTextView = (TextView) rootView.findViewById(R.id.versionNameTextView);
		TextView buildTextView = (TextView) rootView.findViewById(R.id.buildTextView);
		versionTextView.setVisibility(View.VISIBLE);
		buildTextView.setVisibility(View.VISIBLE);
		StringBuilder sb = new StringBuilder();
		sb.append(TLApplication.getAppVersion()).append("\n");
		// With the test-server flag set, a second line naming the test server follows the version.
		if (Config.TESTSERVER) {
			sb.append(getString(R.string.about_test_server));
		}

		versionTextView.setText(sb.toString());

		StringBuilder sbBuild = new StringBuilder();
		sbBuild.append("build: ").append(TLApplication.getBuildVersion());
		// Only virtual users get the extra "User id" line under the build number.
		if (User.getInstance().isVirtualUser()) {
			sbBuild.append("\nUser id: " + User.getInstance().getEmailOrVuid());
		}
		buildTextView.setText(sbBuild.toString());

	}

	private static final String TAG = "travelloadV3.AboutFragment";

}
