/*
 * Shows one travel agency passed in through the fragment arguments: its message count, its name,
 * contact buttons for e-mail, two phones and the website, an info button for HTML texts, and its
 * logo. newInstance stores the agency as a serializable argument, and onCreateView reads it back
 * before initViews builds the views. Buttons whose field is empty are hidden, and the neighbouring
 * button gets extra padding. Info texts open in a dialog whose web view pages through them on
 * horizontal swipes. Logos are kept in a file cache keyed by agency id: clearLogoCache prunes it
 * between itineraries, and DownloadLogoTask fills it.
 */
package com.selretec.travelloadv3.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.TLTravelAgency;
import com.selretec.travelloadv3.utils.ExceptionAsyncTask;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.utils.cache.FileCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class AgencyFragment extends ListFragment {
	private static final String	TAG			= "TL.AgencyActivity";

	/**
	 * Set in onCreateView from the arguments. The click listeners and the logo task read it, and
	 * the web listener may rewrite its web field.
	 */
	public TLTravelAgency		agency;
	/**
	 * Assigned in initViews before the logo task starts, because the task writes the cached,
	 * fallback or downloaded logo into it.
	 */
	private ImageView			logoImageView;
	private static final String	ARG_AGENCY	= "arg_agency";

	public static AgencyFragment newInstance(TLTravelAgency agency) {
		AgencyFragment fragment = new AgencyFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_AGENCY, agency);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_agency, null);

		// Requires the fragment to have been created through newInstance; otherwise there are no
		// arguments to read.
		agency = (TLTravelAgency) getArguments().getSerializable(ARG_AGENCY);
		initViews(v);

		return v;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		((MainActivity) getActivity()).onMasterFragmentStart(0);
	}

	private void initViews(View rootView) {
		TextView messagesNum = (TextView) rootView.findViewById(R.id.textView2);
		final Button emailButton = (Button) rootView.findViewById(R.id.button1);
		Button phone1Button = (Button) rootView.findViewById(R.id.button2);
		final Button infoButton = (Button) rootView.findViewById(R.id.button3);
		Button phone2Button = (Button) rootView.findViewById(R.id.button4);
		final Button webButton = (Button) rootView.findViewById(R.id.button5);
		final Space spaceMailWeb = (Space) rootView.findViewById(R.id.space_mail_web);
		final Space spaceTel = (Space) rootView.findViewById(R.id.space_tel);
		TextView address = (TextView) rootView.findViewById(R.id.textView3);
		logoImageView = (ImageView) rootView.findViewById(R.id.agency_logo);

		messagesNum.setText("" + agency.messages.size());

		// Started once logoImageView is set. The task first shows a cached or fallback logo, then
		// may replace it with a downloaded one.
		new DownloadLogoTask().execute();

		View msgButton = rootView.findViewById(R.id.messageButton);
		msgButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// With no messages a tap does nothing, so an empty message list is never opened.
				if (agency.messages.size() > 0) {
					MessageListFragment messageFragment = MessageListFragment.newInstance((ArrayList) agency.messages);
					((MainActivity) getActivity()).commitFragmentToMaster(R.id.menu_message, messageFragment, R.string.agency_messages,
							MainActivity.OptionsMenuState.SHOW_NOTHING, "messages");
				}
				
			}
		});

		address.setText(Utils.unescape(agency.nam));
		
		
		emailButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (agency.eml.length() > 0) {
					final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { agency.eml });

					emailIntent.setType("message/rfc822");
					startActivity(Intent.createChooser(emailIntent, getString(R.string.cmd_action)));
				}
			}

		});
		// When there is no e-mail address, the web button takes padding of toPx(8) on the left and
		// toPx(48) on the right, and the spacer between mail and web is removed.
		if (agency.eml.equals("")) {
			emailButton.setVisibility(View.GONE);
			webButton.setPadding(Utils.toPx(8), 0, Utils.toPx(48), 0);
			spaceMailWeb.setVisibility(View.GONE);
		} else {
			emailButton.setVisibility(View.VISIBLE);
		}
		
		
		phone1Button.setText(agency.tel);
		phone1Button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (agency.tel.length() > 0) {
					Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + agency.tel));
					startActivity(phoneIntent);
				}
			}
		});
		if (agency.tel.equals("")) {
			phone1Button.setVisibility(View.GONE);
			phone2Button.setPadding(Utils.toPx(8), 0, Utils.toPx(48), 0);
			spaceTel.setVisibility(View.GONE);
		} else {
			phone1Button.setVisibility(View.VISIBLE);
		}
		
		
		// The label prefers tel2Txt and falls back to tel2Num. Dialling always uses tel2Num, so an
		// entry with only a label and no number is hidden below.
		if (!agency.tel2Txt.equals("")) {
			phone2Button.setText(agency.tel2Txt);
		} else if (!agency.tel2Num.equals("")) {
			phone2Button.setText(agency.tel2Num);
		}
		phone2Button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (agency.tel2Num.length() > 0) {
					Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + agency.tel2Num));
					startActivity(phoneIntent);
				}
			}
		});
		// If both numbers are empty, both phone buttons and spaceTel end up hidden.
		if (agency.tel2Num.equals("")) {
			phone2Button.setVisibility(View.GONE);
			phone1Button.setPadding(Utils.toPx(8), 0, Utils.toPx(48), 0);
			spaceTel.setVisibility(View.GONE);
		} else {
			phone2Button.setVisibility(View.VISIBLE);
		}
		
		
		webButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (agency.web.length() > 0) {

					if (!agency.web.contains("://"))
						agency.web = "http://" + agency.web;
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(agency.web));
					startActivity(intent);
				}
			}
		});
		if (agency.web.equals("")) {
			webButton.setVisibility(View.GONE);
			emailButton.setPadding(Utils.toPx(8), 0, Utils.toPx(48), 0);
			spaceMailWeb.setVisibility(View.GONE);
		} else {
			webButton.setVisibility(View.VISIBLE);
		}
		
		
		// The info button shows only when there is at least one info text, drawn in opaque black
		// (0xFF000000).
		if (!agency.tmg.isEmpty()) {
			infoButton.setVisibility(View.VISIBLE);
			infoButton.setTextColor(0xFF000000);
			infoButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					showInfoTextMessageDialog();
				}
			});

		} else {
			infoButton.setVisibility(View.GONE);
		}

	}

	/**
	 * The title is formatted with page 1 and the number of texts. Nothing is loaded into the web
	 * view until setAlertDialog hands it the shown dialog, because loadMessage retitles that
	 * dialog.
	 */
	protected void showInfoTextMessageDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(getString(R.string.agency_info_dialog, 1, agency.tmg.size()));

		FlingWebView wv = new FlingWebView(getActivity(), agency.tmg);

		alert.setView(wv);
		alert.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = alert.show();

		// Must follow show() so the web view holds a dialog reference; this call also loads the
		// first text.
		wv.setAlertDialog(dialog);
	}

	/**
	 * A web view that steps through a list of HTML strings on horizontal flings, keeping the
	 * dialog title in step with the current position.
	 */
	class FlingWebView extends WebView {

		GestureDetector gd;
		Context context;
		private final List<String> list;
		private AlertDialog dialog;
		private boolean flinged;

		public FlingWebView(Context context, List<String> list) {
			super(context);
			this.context = context;
			this.list = list;

			gd = new GestureDetector(context, new GestureDetector.OnGestureListener() {

				// Starts at 0, matching the page that setAlertDialog loads.
				private int currentIndex;
				private static final int SWIPE_MIN_DISTANCE = 120;
				private static final int SWIPE_THRESHOLD_VELOCITY = 200;

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					return false;
				}

				@Override
				public void onShowPress(MotionEvent e) {
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

					return false;
				}

				@Override
				public void onLongPress(MotionEvent e) {
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					flinged = false;
					// For example, a swipe from x=400 to x=250 (150 > 120) at velocity -500
					// (absolute value 500 > 200) moves to the next text unless the last one is
					// showing; a rightward swipe moves back. flinged turns true even at either
					// end, so the gesture is still consumed.
					if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						if (currentIndex < list.size() - 1)
							loadMessage(++currentIndex);
						flinged = true;
					} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						if (currentIndex > 0)
							loadMessage(--currentIndex);
						flinged = true;
					}
					return flinged;
				}

				@Override
				public boolean onDown(MotionEvent e) {
					return false;
				}
			});
		}

		public void setAlertDialog(AlertDialog dialog) {
			this.dialog = dialog;
			loadMessage(0);
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {

			gd.onTouchEvent(ev);
			// a fling consumed by the gesture detector is not passed on to the web view
			if (flinged) {
				flinged = false;

				return true;
			} else {
				return super.onTouchEvent(ev);

			}
		}

		/**
		 * i is zero-based while the title shows i + 1. Each text loads as UTF-8 HTML against a
		 * fixed base URL.
		 */
		private void loadMessage(int i) {
			dialog.setTitle(getString(R.string.agency_info_dialog, i + 1, list.size()));
			loadDataWithBaseURL("http://base.example", list.get(i), "text/html", "UTF-8", "http://base.example");
		}

		public int getSize() {
			return list.size();
		}

	}

	/**
	 * Each call builds a new FileCache object with the same prefix and suffix; entries inside it
	 * are addressed by agency id.
	 */
	public static FileCache getLogoCache() {
		return new FileCache("agency-logo-", ".bitmap");
	}

	public static void clearLogoCache(TLItinerary oldItin, TLItinerary newItin) {

		// The same itinerary object means nothing changed, so the cache is left untouched.
		if (oldItin == newItin)
			return;

		Collection<String> keep = new ArrayList<String>();
		// Keeps an agency's logo only if that agency is in both itineraries and both timestamps
		// are non-null and equal. A null stamp on either side, or an agency missing from the new
		// itinerary, leaves its logo out of keep for cleanup.
		for (TLTravelAgency agency : newItin.tra) {

			TLTravelAgency oldAgency = oldItin.getAgency(agency.aid);
			if (oldAgency != null) {
				Date oldStamp = oldAgency.getLogoTimeStamp();
				Date newStamp = agency.getLogoTimeStamp();
				if (oldStamp != null && newStamp != null && oldStamp.equals(newStamp))
					keep.add(agency.aid);
			}
		}
		getLogoCache().cleanup(keep);
	}

	public class DownloadLogoTask extends ExceptionAsyncTask<Void, Void, Bitmap> {

		protected void onPreExecute() {
			FileCache cache = getLogoCache();
			// A cached logo is shown at once and the task is cancelled. If loading it throws
			// IOException, the trace is printed and the download still runs. With no cached logo,
			// the fallback logo is shown.
			if (cache.isCached(agency.aid)) {
				try {
					logoImageView.setImageBitmap(cache.loadBitmap(agency.aid, null, false));
					cancel(false);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				logoImageView.setImageResource(R.drawable.cmt_fallback_logo);
			}

			// With no logo reference there is nothing to download, so the task is cancelled
			// whatever the cache state.
			if (agency.logo.isEmpty()) {
				cancel(false);
			}
			super.onPreExecute();
		};

		@Override
		protected Bitmap doInBackground() throws Exception {
			// The image URL asks for half the display width and half the display height.
			String url = URLUtils.getImageUrl(agency.logo, TLApplication.getDisplayWidth(0.5f),
					TLApplication.getDisplayHeight(0.5f));

			return getLogoCache().loadBitmap(agency.aid, url, false);
		}

		@Override
		protected void onPostExecute(Exception ex, Bitmap logoBitmap) {
			// The result is applied only when there was no exception and the fragment is still
			// attached. A null bitmap leaves the current image in place.
			if (ex == null && isAdded()) {
				if (logoBitmap != null) {
					logoImageView.setImageBitmap(logoBitmap);
				}
			}
		}

	}

}
