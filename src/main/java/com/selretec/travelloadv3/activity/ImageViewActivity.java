/*
 * Displays one image file and lets the user toggle full screen by tapping it or delete it. The
 * file path and an id arrive as intent extras. Deleting removes the file and the database entry
 * for that id, then closes the activity. The fullScreen field is shared by onCreate, the tap
 * listener and changeLayout, which hides the overlay layout while full screen is on.
 */
package com.selretec.travelloadv3.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.utils.BitmapUtils;

import java.io.IOException;

public class ImageViewActivity extends Activity {
	
	private static final String TAG = "travelload.ImageViewActivity";
	public static final String CID = "cid";
	public static final String PATH = "path";
	private boolean fullScreen = true;
	private String cid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, so this call has
		// to stay ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		LayoutParams attrs = getWindow().getAttributes();
		attrs.flags |= LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		getWindow().setAttributes(attrs);
		setContentView(R.layout.image_view);
		changeLayout(fullScreen);
		
		Button delButton = (Button) findViewById(R.id.button1);
		// Delete stays disabled unless extras are present and the image loads, so it never acts on
		// a missing path.
		delButton.setEnabled(false);
		
		if (getIntent().getExtras() != null) {
			final String path = getIntent().getExtras().getString(PATH);
			cid = getIntent().getExtras().getString(CID);
			
			final Drawable d;
			try {
				d = BitmapUtils.getCorrectlyOrientedImage(path);
			} catch (IOException e) {
				e.printStackTrace();
				finish();
				return;
			}
			
			ImageView iv = (ImageView) findViewById(R.id.imageView1);
			iv.setImageDrawable(d);
			// Tapping the image toggles full screen mode
			iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					LayoutParams attrs = getWindow().getAttributes();
				    // The window flag and the overlay are flipped together. For example, leaving
				    // full screen clears FLAG_FULLSCREEN and makes relativeLayout1 visible again.
				    if (fullScreen) {
				    	attrs.flags &= ~LayoutParams.FLAG_FULLSCREEN;
				    } else {
				    	attrs.flags |= LayoutParams.FLAG_FULLSCREEN;
				    }
				    fullScreen = !fullScreen;
				    changeLayout(fullScreen);
				    getWindow().setAttributes(attrs);
				}
			});
			
			delButton.setEnabled(true);
			delButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					BitmapUtils.deleteImage(path);
					TLApplication.getDB().removeEventImage(cid);
					finish();
				}
			});
		}
	}

	private void changeLayout(boolean fullscreen) {
		findViewById(R.id.relativeLayout1).setVisibility(fullscreen ? View.GONE : View.VISIBLE);
	}
	
}
