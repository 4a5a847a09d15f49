/*
 * Lists the assistants the user has invited, invites a new one by e-mail, and removes one after
 * confirmation. Each network step runs as a background task kept in the single task field. Both
 * invite and removal finish by starting GetAssistantsListTask again. That task fetches the XML
 * list, parses it with Simple XML into Assistant objects and hands it to ViewHolder.updateViews.
 * updateViews reconciles the rows already in the layout with the new list by e-mail, and
 * updateProgress polls the task field to decide whether the progress bar is shown.
 */
package com.selretec.travelloadv3.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.utils.cache.SingleFileCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

public class InviteAssistantFragment extends Fragment {
	
	/**
	 * Holds whichever task was started last; the progress bar follows only this one, so starting a
	 * new task replaces the old one as the tracked task.
	 */
	private AsyncTask<?,?,?> task;
	/**
	 * Replaced by each list fetch and then trimmed by updateViews as it matches existing rows, so
	 * after an update it no longer holds the full list.
	 */
	List<Assistant> assistants;
	private ViewHolder viewHolder = new ViewHolder();
	
	/**
	 * Maps a root element named xml whose direct children are tas entries; required=false lets a
	 * reply with no entries parse to an empty list.
	 */
	@Root(name="xml")
	public static class AssistantList {
		@ElementList(entry="tas", inline=true, required=false)
		List<Assistant> assistants = new ArrayList<Assistant>();
	}
	
	public static class Assistant {
		/**
		 * ack is optional and only the value "y" counts as acknowledged, so a missing attribute
		 * reads as invited.
		 */
		@Attribute(required=false)
		String ack;
		@Attribute
		String eml;
		
		public boolean isAcknowledged() {
			return "y".equals(ack);
		}
		
		/**
		 * Equality is by eml alone, which lets updateViews keep an existing row whose tag matches
		 * an entry in a freshly parsed list.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			Assistant other = (Assistant) obj;
			return this.eml.equals(other.eml);
		}
	}
	
	public static SingleFileCache getCache() {
		return new SingleFileCache("assistants.xml");
	}
	
	public static InviteAssistantFragment newInstance() {
		return new InviteAssistantFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_invite_assistant, container, false);
		viewHolder.findViews(view);
		viewHolder.initViews();
		// The list fetch starts on every view creation; updateProgress then shows the bar only if
		// the fetch is still running a second later.
		task = new GetAssistantsListTask().execute();
		viewHolder.updateProgress();
		return view;
	}
	
	class ViewHolder {
		private ViewGroup root;
		private View invite;
		private ProgressBar progress;
		private ViewGroup emailList;
		
		private void findViews(View view) {
			root = (ViewGroup) view.findViewById(R.id.root);
			invite = view.findViewById(R.id.invite);
			progress = (ProgressBar) view.findViewById(R.id.progressBar);
		}
		
		private void initViews() {
			invite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showInviteAssistantDialog();
				}
			});
			// The bar starts hidden; only the delayed check in updateProgress makes it visible.
			progress.setVisibility(View.GONE);
		}
		
		private void updateViews() {
			// The fetch may complete after the fragment is detached, when getActivity and the
			// views are no longer usable, so the update is dropped.
			if (!isAdded()) {
				return;
			}
			// Remove all 'assistants view' except those which need not be removed
			for (int i=root.getChildCount()-1; i>=0; i--) {
				Object tag = root.getChildAt(i).getTag();
				if ((tag != null) && (tag instanceof Assistant)) {
					// contains relies on Assistant.equals, so a row matches when its e-mail
					// matches.
					if (assistants.contains(tag)) {
						// need not remove that one, remove from 'assistants list'
						Assistant fresh = assistants.remove(assistants.indexOf(tag));
						((TextView)root.getChildAt(i).findViewById(R.id.status)).setText(fresh.isAcknowledged() ?
								R.string.assistance_confirmed : R.string.assistance_invited);
						root.getChildAt(i).setTag(fresh);
					} else {
						// need to remove that one
						root.removeViewAt(i);
					}
				}
			}
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			// New rows are always inserted at child index 2, leaving the first two children of
			// root above them. Iterating backwards puts the first assistant on top. For list c,d:
			// d goes to 2, then c goes to 2 and pushes d to 3.
			for (int i=assistants.size()-1; i>=0; i--) {
				Assistant current = assistants.get(i);
				View assistantView = inflater.inflate(R.layout.item_invite_assistant, null);
				((TextView)assistantView.findViewById(R.id.email)).setText(current.eml);
				((TextView)assistantView.findViewById(R.id.status)).setText(current.isAcknowledged() ? 
						R.string.assistance_confirmed : R.string.assistance_invited);
				assistantView.setOnClickListener(new OnEmailAddressClickListener(current.eml));
				assistantView.setTag(current);
				root.addView(assistantView, 2);
			}
			updateProgress();
		}
		
		// Hides the progress bar once the task is done and shows it only if the task is still running after a delay
		void updateProgress() {
			// Both checks read task when they fire, not when posted, so they follow whatever task
			// is current then. A fetch finishing within a second never shows the bar. One still
			// running at 1000 ms shows it and schedules the checks again, so it is hidden after a
			// later finish, also when the request fails.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
						progress.setVisibility(View.GONE);
					}
				}
			}, 600);
			
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
						progress.setVisibility(View.VISIBLE);
						updateProgress();
					} else {
						progress.setVisibility(View.GONE);
					}
				}
			}, 1000);
		}
	}
	
	private class GetAssistantsListTask extends SimpleAsyncTask<Void, Void, List<Assistant>> {

		public GetAssistantsListTask() {
			super(InviteAssistantFragment.this, false);
		}
		
		@Override
		protected List<Assistant> doInBackground() throws Exception {
			getCache().setUpdateNeeded();
			String url = URLUtils.getAssistantsUrl();
			String xml = getCache().loadString(url, false);
			// The reply is checked for a server error before parsing. Persister reads it in
			// non-strict mode, so elements or attributes not mapped by AssistantList are skipped
			// instead of failing the parse.
			ErrorUtils.checkXMLError(xml, url);
			return new Persister().read(AssistantList.class, xml, false).assistants;
		}

		@Override
		protected void onPostExecute(List<Assistant> result,
				Fragment master, Activity activity) {
			// The field must be set before updateViews, which reads and trims it.
			assistants = result;
			viewHolder.updateViews();
		}
		
	}
	
	protected void showInviteAssistantDialog() {
		// Virtual users get the login information instead of the invite dialog.
		if (User.getInstance().isVirtualUser()) {
			ErrorUtils.showLoginInfo(getActivity(), getFragmentManager());
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle(R.string.assistance_invite);
			final EditText email = new EditText(getActivity());
			email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			alert.setView(email).setMessage(R.string.assistance_invite_text)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String mailString = email.getText().toString().trim();
					// A blank entry after trimming does nothing beyond closing the dialog. An
					// address that fails validation shows an error alert instead of starting a
					// request.
					if (mailString.length() > 0) {
						if (User.validateEmail(mailString)) {
							dialog.dismiss();
							Utils.hideKeyboard(getActivity(), getView());
							// task is replaced before updateProgress runs so the bar tracks the
							// invite request.
							task = new InviteAssistantTask(mailString).execute();
							viewHolder.updateProgress();
						} else {
							ErrorUtils.showAlert(getFragmentManager(), R.string.http_err_mail);
						}
					}
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
		}
	}

	private final class OnEmailAddressClickListener implements View.OnClickListener {
		private String email;
		
		public OnEmailAddressClickListener(String email) {
			this.email = email;
		}
		
		@Override
		public void onClick(View v) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setMessage(getText(R.string.assistance_remove));
			alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The removal's onPostExecute chains a fresh list fetch so the screen reflects
					// the removal; task points first at the removal, then at that fetch.
					task = new HttpUtils.XmlHttpAccessTask(InviteAssistantFragment.this, 
							false, URLUtils.getRemoveAssistantUrl(email)) {
						@Override
						protected void onPostExecute(String result, Fragment master, Activity activity) {
							task = new GetAssistantsListTask().execute();
						}
					}.execute();
					viewHolder.updateProgress();
				}
			});
			alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) { }
			});
			alert.show();
		}
	}


	private class InviteAssistantTask extends SimpleAsyncTask<Void, Void, String> {
		private String mail;

		public InviteAssistantTask(String email) {
			super(InviteAssistantFragment.this, false);
			mail = email;
		}
		
		@Override
		protected String doInBackground() throws Exception {
			String url = URLUtils.getInviteAssistantUrl(mail);
			String xml = HttpUtils.doHttpGet(url);
			
			Map<String, Integer> override = new HashMap<String, Integer>();
			// Server error code 1007 is mapped to the already-invited message when checkXMLError
			// reports it.
			override.put("1007", R.string.assistance_invite_already_done);
			
			ErrorUtils.checkXMLError(xml, url, override);
			return xml;
		}

		@Override
		protected void onPostExecute(String result, Fragment master, Activity activity) {
			// A successful invite reloads the list and confirms with a toast.
			task = new GetAssistantsListTask().execute();
			Toast.makeText(getActivity(), R.string.assistance_invite_success, Toast.LENGTH_SHORT).show();
		}
		
	}

}
