package com.selretec.travelloadv3.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.dalrotia.cmt.R;

/**
 * Help overlay built from the fragment_help_overlay layout. Taps on its login button (button1) and
 * on its close view (textView9) are reported to the callback with the id of the tapped view.
 */
public class HelpLayout extends FrameLayout implements View.OnClickListener {

	public interface HelpOverlayCallback {
		void onHelpButtonClick(int viewId);
	}

	private HelpOverlayCallback callback;

	public HelpLayout(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.fragment_help_overlay, this, true);
		findViewById(R.id.button1).setOnClickListener(this);
		findViewById(R.id.textView9).setOnClickListener(this);
	}

	public void setCallback(HelpOverlayCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onClick(View v) {
		callback.onHelpButtonClick(v.getId());
	}
}
