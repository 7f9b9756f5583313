/*
 * Re-checks the name field after every edit and sets the dialog's OK button from the result.
 */
package com.drasanex.blue.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Enables the dialog's OK button while the name field holds more than blanks, and disables it
 * otherwise.
 */
public class NameInputTextWatcher implements TextWatcher {

	private EditText et;
	private CustomDialog dialog;

	public NameInputTextWatcher(EditText et, CustomDialog dialog) {
		this.et = et;
		this.dialog = dialog;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// trim drops leading and trailing whitespace, so "   " gives length 0 and disables OK,
		// while " a " enables it.
		dialog.setOKEnable(et.getText().toString().trim().length() > 0);
	}
}
