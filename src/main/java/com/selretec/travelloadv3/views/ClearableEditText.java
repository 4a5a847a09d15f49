package com.selretec.travelloadv3.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.dalrotia.cmt.R;

/**
 * Compound view of an EditText and a clear button (layout clearable_edittext, inflated into this
 * view). The button is shown only while the field holds text and empties the field when tapped.
 */
public class ClearableEditText extends RelativeLayout implements TextWatcher, View.OnClickListener {

	private EditText editText;
	private View clearButton;

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		LayoutInflater.from(getContext()).inflate(R.layout.clearable_edittext, this, true);
		editText = (EditText) findViewById(R.id.clearable_edit);
		clearButton = findViewById(R.id.clearable_button_clear);
		clearButton.setOnClickListener(this);
		editText.addTextChangedListener(this);
		afterTextChanged(editText.getText());

		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ClearableEditText);
			int id = a.getResourceId(R.styleable.ClearableEditText_edit_id, 0);
			a.recycle();
			if (id != 0)
				setEditId(id);
		}
	}

	/**
	 * Gives the inner EditText its own id, so that several of these views in one screen keep their
	 * texts apart when the view state is saved and restored.
	 */
	public void setEditId(int id) {
		editText.setId(id);
	}

	public void setHint(int resId) {
		editText.setHint(resId);
	}

	public EditText getEditText() {
		return editText;
	}

	public Editable getText() {
		return editText.getText();
	}

	public void setText(CharSequence text) {
		editText.setText(text);
	}

	@Override
	public void onClick(View v) {
		editText.setText("");
		editText.requestFocus();
	}

	@Override
	public void afterTextChanged(Editable s) {
		clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
