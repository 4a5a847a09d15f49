/*
 * Shows a fixed list of two sections and acts on clicks: sharing the app, opening its store
 * listing, writing a support mail, loading terms or privacy text in the background, or opening the
 * disclaimer or about screen in the master pane. Section headers are real rows in the adapter, and
 * the click handler switches on the raw position, so headers count toward the case numbers. The
 * host activity is cast to both FragmentCallback and MainActivity and must be both.
 */
package com.selretec.travelloadv3.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.activity.AboutFragment;
import com.selretec.travelloadv3.activity.DisclaimerFragment;
import com.selretec.travelloadv3.activity.FragmentCallback;
import com.selretec.travelloadv3.activity.MainActivity;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.utils.cache.FileCache;
import com.selretec.travelloadv3.views.Item;
import com.selretec.travelloadv3.views.SectionItem;

import java.util.ArrayList;

/**
 * More preference fragment
 * 
 *
 */
public class MoreFragment extends ListFragment implements AdapterView.OnItemClickListener {

	private final static String TAG = "travelloadV3.MoreFragment";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_more, container, false);

		// Resulting positions are: 0 App header, 1 pref_taf, 2 pref_rez, 3 Provider header, 4
		// support, 5 agb, 6 privacy, 7 disclaimer, 8 about. Inserting or reordering rows shifts
		// the matching cases in onItemClick.
		MoreListAdapter adapter = new MoreListAdapter(getActivity());
		// App
		adapter.addSection(new SectionItem(getString(R.string.app), null));
		adapter.addEntry(getString(R.string.pref_taf));
		adapter.addEntry(getString(R.string.pref_rez));
		// Provider
		adapter.addSection(new SectionItem(getString(R.string.provider), null));
		adapter.addEntry(getString(R.string.pref_support));
		adapter.addEntry(getString(R.string.pref_agb));
		adapter.addEntry(getString(R.string.pref_privacy));
		adapter.addEntry(getString(R.string.pref_disc));
		adapter.addEntry(getString(R.string.pref_about));
		
		setListAdapter(adapter);
		
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().setOnItemClickListener(this);
	}
	
	/**
	 * Reports menu_more to the host before super.onStart; a host that does not implement
	 * FragmentCallback makes the cast throw ClassCastException.
	 */
	@Override
	public void onStart() {
		((FragmentCallback)getActivity()).onMasterFragmentStart(R.id.menu_more);
		super.onStart();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int index, long id) {
		Log.i(TAG, "pos: " + index);
		// Positions 0 and 3 are headers and fall through to default.
		switch (index) {
		// Opens a chooser for a mail-type message whose text is recommend_mail filled with the app
		// name and a store link built from the package name.
		case 1:
			// TAF empfehlen
			Intent recommendIntent = new Intent(android.content.Intent.ACTION_SEND);
			recommendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
			recommendIntent.putExtra(Intent.EXTRA_TEXT,
					String.format(getString(R.string.recommend_mail), getString(R.string.app_name), 
							"https://play.google.com/store/apps/details?id=" + TLApplication.getAppContext().getPackageName()));
			recommendIntent.setType("message/rfc822");
			startActivityForResult(Intent.createChooser(recommendIntent, getString(R.string.cmd_action)), 1);
			break;
			
		// startActivity throws ActivityNotFoundException if nothing on the device handles the
		// market: URI.
		case 2:
			// App im Store bewerten
			final String appname = getActivity().getPackageName();
			Intent rateIntent = new Intent(Intent.ACTION_VIEW);
			rateIntent.setData(Uri.parse("market://details?id="+appname));
			startActivity(rateIntent);
			break;
			
		case 4:
			// Support
			Intent supportIntent = new Intent(android.content.Intent.ACTION_SEND);
			supportIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.disc_mail)});
			supportIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n" + TLApplication.getDeviceInformation());
			supportIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.pref_support) + " " + getString(R.string.app_name));
			supportIntent.setType("message/rfc822");
			startActivityForResult(Intent.createChooser(supportIntent, getString(R.string.cmd_action)), 1);
			break;
					
		// The cache file name is a fixed prefix plus the app language, so each language keeps its
		// own copy. The loaded text goes to MainActivity.showTerms.
		case 5:
			// Allgemeine Geschäftsbedingungen
			new TextCacheTask(URLUtils.getTermsUrl(), "terms-" + Utils.getAppLanguage()) {
				@Override
				public void onPostExecute(String result, Fragment fragment, Activity activity) {
					((MainActivity)MoreFragment.this.getActivity()).showTerms(result);
				}
			}.execute();
			break;
			
		// Same flow as terms, with the privacy- prefix and showPrivacy.
		case 6:
			// Datenschutz
			new TextCacheTask(URLUtils.getPrivacyUrl(), "privacy-" + Utils.getAppLanguage()) {
				@Override
				public void onPostExecute(String result, Fragment fragment, Activity activity) {
					((MainActivity)MoreFragment.this.getActivity()).showPrivacy(result);
				}
			}.execute();
			break;
			
		// Disclaimer and about both replace the master pane under menu_more, tagged disclaimer and
		// about respectively, with OptionsMenuState.SHOW_NOTHING.
		case 7:
			// Haftungsausschluss
			Fragment discFragment = new DisclaimerFragment();
			MainActivity mainActivity = (MainActivity)getActivity();
			mainActivity.commitFragmentToMaster(R.id.menu_more, discFragment, R.string.pref_disc, 
					MainActivity.OptionsMenuState.SHOW_NOTHING, "disclaimer");
			break;
			
		case 8:
			// Über
			Fragment aboutFragment = new AboutFragment();
			mainActivity = (MainActivity)getActivity();
			mainActivity.commitFragmentToMaster(R.id.menu_more, aboutFragment, R.string.pref_about, 
					MainActivity.OptionsMenuState.SHOW_NOTHING, "about");
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * Loads a text resource through FileCache off the main thread; each anonymous subclass
	 * supplies onPostExecute to hand the text to MainActivity.
	 */
	private abstract class TextCacheTask extends SimpleAsyncTask<Void, Void, String> {
		
		private String url;
		private String file;
		
		public TextCacheTask(String url, String file) {
			super(MoreFragment.this, true);
			this.url = url;
			this.file = file;
		}

		@Override
		public String doInBackground() throws Exception {
			FileCache cache = new FileCache(file, ".txt");
			return cache.loadString("", url, false);
		}
	}
	
	/**
	 * Adapter over a mixed list of SectionItem headers and MoreItem entries, where each item
	 * builds its own view and reports its own view type.
	 */
	private class MoreListAdapter extends BaseAdapter {
		
		private final ArrayList<Item> list = new ArrayList<Item>();
		private final LayoutInflater inflater;
		
		
		public MoreListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		
		public void addEntry(String title) {
			final MoreItem moreItem = new MoreItem(title);
			list.add(moreItem);
			notifyDataSetChanged();
		}
		
		public void addSection(SectionItem item) {
			list.add(item);
			notifyDataSetChanged();
		}
		
		@Override
		public int getItemViewType(int position) {
			return list.get(position).getViewType();
		}
		
		/**
		 * Gives one view type per ItemType constant, so every ordinal returned by getItemViewType
		 * stays below this count, as BaseAdapter requires.
		 */
		@Override
		public int getViewTypeCount() {
			return Item.ItemType.values().length;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Item it = (Item) getItem(position);
			View view = it.getView(inflater, convertView, parent);

			// A MoreItem shows its divider only when the next row is also a MoreItem, so the last
			// entry before a header and the last row have none. Example: position 2 is followed by
			// the header at 3, so its divider is GONE; position 4 is followed by 5, so it is
			// VISIBLE.
			if (getItem(position) instanceof MoreItem) {
				if (((position + 1) < getCount()) && (getItem(position+1) instanceof MoreItem)) {
					view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
				} else {
					view.findViewById(R.id.divider).setVisibility(View.GONE);
				}
			}
			return view;
		}
	}
	
	private class MoreItem implements Item {

		private final String title;
		
		public MoreItem(String title) {
			this.title = title;
		}

		@Override
		public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
			
			// The list recycles views only within the same view type, so a non-null convertView is
			// already a simple_list_item layout.
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.simple_list_item, parent, false);
			}

			final TextView textView = (TextView) view.findViewById(android.R.id.text1);
			textView.setText(title);

			return view;
		}

		@Override
		public int getViewType() {
			return ItemType.MORE.ordinal();
		}

		@Override
		public boolean isEnabled() {
			return true;
		}
	}
	
}
