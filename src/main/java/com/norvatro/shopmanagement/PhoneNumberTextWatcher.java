/*
 * Reformats a text field after every edit into the pattern (123) 456-7890, keeping at most ten
 * digits and dropping every other character.
 */
package com.norvatro.shopmanagement;

import android.text.Editable;
import android.text.TextWatcher;

/** Formats a phone number as it is typed: (555) 010-4455. */
public class PhoneNumberTextWatcher implements TextWatcher {
	/**
	 * set around the replace below, which re-enters afterTextChanged
	 */
	private boolean formatting = false;

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (formatting) return;
		String digits = Utilities.stripNonNumeric(s.toString());
		if (digits.length() > 10) digits = digits.substring(0, 10);
		StringBuilder formatted = new StringBuilder();
		for (int i = 0; i < digits.length(); i++) {
			// separators go before digit indexes 0, 3 and 6, so typing 1234 shows (123) 4
			if (i == 0) formatted.append('(');
			if (i == 3) formatted.append(") ");
			if (i == 6) formatted.append('-');
			formatted.append(digits.charAt(i));
		}
		formatting = true;
		s.replace(0, s.length(), formatted.toString());
		formatting = false;
	}
}
