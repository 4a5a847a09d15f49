/*
 * AlertDialog subclass whose onCreate shows a layout with an animated image, plus a static helper
 * that shows a blocking platform ProgressDialog with a loading message.
 */
package com.selretec.travelloadv3.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.activity.TLApplication;

public class TLProgressDialog extends AlertDialog {
  @SuppressWarnings("unused")
  private static final String TAG = "TLProgressDialog";
  @SuppressWarnings("unused")
  private Context context;
  private AnimationDrawable animation;

  protected TLProgressDialog(Context context) {
    super(context);
    this.context = context;
  }

  public TLProgressDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
    super(context, cancelable, cancelListener);
    this.context = context;
  }

  public TLProgressDialog(Context context, int theme) {
    super(context, theme);
    this.context = context;
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.tlprogressdialog);           
    ImageView img = (ImageView)findViewById(R.id.dialog_img);
    // The animation is read back from the image background and started from a posted Runnable, so
    // it begins after the view is attached rather than during onCreate.
    img.setBackgroundResource(R.drawable.tlprogress_animation);
    animation = (AnimationDrawable)img.getBackground();
    img.post(new Starter());
  }
  
  /**
   * Returns a ProgressDialog, not this class. It cannot be cancelled by the back key or by outside
   * touches, so the caller must dismiss the returned dialog. The message is read through the
   * application context.
   */
  public static AlertDialog show(Context context) {
    AlertDialog dlg = new ProgressDialog(context);
    dlg.setMessage(TLApplication.getAppContext().getString(R.string.loading_data));
    dlg.setCanceledOnTouchOutside(false);
    dlg.setCancelable(false);
    dlg.show();
    return dlg;
  }
  
  private class Starter implements Runnable{
    public void run() {
      animation.start();
    }
  }
}
