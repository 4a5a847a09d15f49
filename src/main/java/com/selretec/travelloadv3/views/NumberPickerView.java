/*
 * Integer stepper built from an inflated layout that puts down and up image buttons around an edit
 * field. It keeps the current value in a field and clamps it to an optional minimum and maximum.
 * Taps step the value by one. A long press posts a repeating command that steps it every 300 ms
 * until the finger lifts. Typed text is parsed back into the value in afterTextChanged. Each path
 * that changes the value reports it to the single registered listener, and the settingText flag
 * keeps the text callback from reporting a programmatic write a second time.
 */
package com.selretec.travelloadv3.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.dalrotia.cmt.R;

public class NumberPickerView extends LinearLayout implements View.OnClickListener, 
    TextWatcher, View.OnLongClickListener {
  
  private static final String TAG = "travelloadV3.NumberPickerView"; 
  
  private ImageButton up;
  private ImageButton down;
  private EditText editText;
  /**
   * Starts at 0 to match the "0" that init writes into the field; the bounds default to the full
   * int range, so nothing is clamped until setMinValue or setMaxValue is called.
   */
  private int value = 0;
  private int minValue = Integer.MIN_VALUE;
  private int maxValue = Integer.MAX_VALUE;
  private OnValueChangeListener onValueChangeListener = null;
  /**
   * True only while setValue or changeCurrentByOne write the field themselves, telling
   * afterTextChanged to skip its listener call.
   */
  private boolean settingText = false;
  private LayoutInflater inflater = null;
  
  /** The interval in millis that the user receives repeated update on a long press */ 
  private static final long DEFAULT_LONG_PRESS_UPDATE_INTERVAL = 300;
  private final long mLongPressUpdateInterval = DEFAULT_LONG_PRESS_UPDATE_INTERVAL;
  /**
   * Created on the first long press and reused afterwards, so removeCallbacks can always find the
   * one pending instance.
   */
  private ChangeCurrentByOneFromLongPressCommand mChangeCurrentByOneFromLongPressCommand;
  
  public NumberPickerView(Context context) {
    super(context);
    init();
  }

  public NumberPickerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public NumberPickerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }
  
  private void init() {
    inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.number_picker, this, true);

    down = (ImageButton) findViewById(R.id.number_down);
    up = (ImageButton) findViewById(R.id.number_up);
    editText = (EditText) findViewById(R.id.number_edit);
    
    editText.setText("0");
    editText.addTextChangedListener(this);
    down.setOnClickListener(this);
    up.setOnClickListener(this);
    
    down.setOnLongClickListener(this);
    up.setOnLongClickListener(this);
  }
  
  public interface OnValueChangeListener {
    public abstract void onValueChange(NumberPickerView view, int value);
  }
    
  /**
   * Any view id other than number_up counts as a decrement.
   */
  public void onClick(View view) {
    // remove focus from edittext to get new value
    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
          Context.INPUT_METHOD_SERVICE);
    if (imm != null && imm.isActive(editText)) {
      imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }
    editText.clearFocus();
    if (view.getId() == R.id.number_up) {
      changeCurrentByOne(true);
    } else {
      changeCurrentByOne(false);
    }
  }
  
  /**
   * Returning true consumes the long press; the repeat it starts is stopped in dispatchTouchEvent.
   */
  public boolean onLongClick(final View v) {
    editText.clearFocus();
    if (v.getId() == R.id.number_up) {
      postChangeCurrentByOneFromLongPress(true);
    } else {
      postChangeCurrentByOneFromLongPress(false);
    }
    return true;
  }

  public int getValue() {
    return value;
  }
  
  /**
   * Bounds are applied indirectly: setText triggers afterTextChanged, which clamps. With max 10,
   * setValue(20) stores 20, the callback rewrites the field to "10" and sets value to 10, so the
   * listener below receives 10, once.
   */
  public void setValue(int value) {
    this.value = value;
    String number = String.valueOf(this.value);
    settingText = true;
    editText.setText(number);
    settingText = false;
    // Puts the cursor after the last digit.
    editText.setSelection(editText.getText().toString().length());
    
    if (onValueChangeListener != null) {
      onValueChangeListener.onValueChange(this, this.value);
    }
  }
  
  public void setOnValueChangeListener(OnValueChangeListener onValueChangeListener) {
    this.onValueChangeListener = onValueChangeListener;
  }
  
  public int getMinValue() {
    return minValue;
  }
  
  public void setMinValue(int minValue) {
    this.minValue = minValue;
  }
  
  public int getMaxValue() {
    return maxValue;
  }
  
  public void setMaxValue(int maxValue) {
    this.maxValue = maxValue;
  }
  
  @Override
  public void afterTextChanged(Editable s) {
    try {
      // Empty or non-numeric text throws here; clearing the field, for example, ends in
      // setValue(0).
      value = Integer.valueOf(s.toString());
      
      if (value > maxValue) {
        value = maxValue;
        // This rewrite re-enters afterTextChanged with the clamped text; unless a setValue call is
        // in progress, settingText is false, so that nested call is the one that reports the
        // clamped value to the listener.
        editText.setText(String.valueOf(value));
        return;
      }
      if (value < minValue) {
        value = minValue;
        editText.setText(String.valueOf(value));
        return;
      }
      
      if (onValueChangeListener != null && !settingText) {
        onValueChangeListener.onValueChange(this, value);
      }
    } catch (Exception e) {
      // if we get here, the user has typed in something that is not a number
      setValue(0);
    }
    
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {}
  
  /**
   * Steps by one and clamps: with max 10 and value 10, an increment gives 11, then 10. The guarded
   * setText keeps afterTextChanged from reporting, so the listener fires once here.
   */
  private void changeCurrentByOne(boolean increment) {
    if (increment) {
      value++;
      if (value > maxValue) {
        value = maxValue;
      }
    } else {
      value--;
      if (value < minValue) {
        value = minValue;
      }
    }
    settingText = true;
    editText.setText(String.valueOf(value));
    settingText = false;
    
    if (onValueChangeListener != null) {
      onValueChangeListener.onValueChange(this, value);
    }
  }

  private void removeAllCallbacks() {
    if (mChangeCurrentByOneFromLongPressCommand != null) {
      removeCallbacks(mChangeCurrentByOneFromLongPressCommand);
    }
  }

  /**
   * Clearing earlier posts first keeps at most one repeating command scheduled, even when the
   * direction switches.
   */
  private void postChangeCurrentByOneFromLongPress(boolean increment) {
    editText.clearFocus();
    removeAllCallbacks();
    if (mChangeCurrentByOneFromLongPressCommand == null) {
      mChangeCurrentByOneFromLongPressCommand = new ChangeCurrentByOneFromLongPressCommand();
    }
    mChangeCurrentByOneFromLongPressCommand.setIncrement(increment);
    post(mChangeCurrentByOneFromLongPressCommand);
  }

  private class ChangeCurrentByOneFromLongPressCommand implements Runnable {
    private boolean mIncrement;

    private void setIncrement(boolean increment) {
      mIncrement = increment;
    }

    @Override
    public void run() {
      changeCurrentByOne(mIncrement);
      // Reschedules itself, so it keeps stepping until removeAllCallbacks removes it.
      postDelayed(this, mLongPressUpdateInterval);
    }
  }
  
  /**
   * Sees touches bound for the child buttons too, so lifting or cancelling a finger on either
   * button stops the long-press repeat.
   */
  public boolean dispatchTouchEvent(MotionEvent event) {
    int action = event.getActionMasked();
    switch (action) {
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        removeAllCallbacks();
        break;
    }
    return super.dispatchTouchEvent(event);
  }
}
