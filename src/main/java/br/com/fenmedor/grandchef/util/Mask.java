package br.com.fenmedor.grandchef.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Input masks where "#" stands for a digit and every other character is written as it is.
 */
public class Mask {
	private static final String PHONE = "(##) ####-#####";

	public static String unmask(String s) {
		return s.replaceAll("[^0-9]", "");
	}

	/**
	 * Writes the digits of text into mask; digits beyond the mask are dropped, and the literals
	 * after the last digit are left out.
	 */
	public static String format(String mask, String text) {
		String digits = unmask(text);
		StringBuilder out = new StringBuilder();
		int i = 0;
		for (char m : mask.toCharArray()) {
			if (i == digits.length()) {
				break;
			}
			if (m == '#') {
				out.append(digits.charAt(i++));
			} else {
				out.append(m);
			}
		}
		return out.toString();
	}

	public static String phone(String digits) {
		return digits == null ? "" : format(PHONE, digits);
	}

	public static TextWatcher insert(final String mask, final EditText editText) {
		return new TextWatcher() {
			private boolean updating;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (updating) {
					return;
				}
				String masked = format(mask, s.toString());
				if (!masked.equals(s.toString())) {
					updating = true;
					editText.setText(masked);
					editText.setSelection(masked.length());
					updating = false;
				}
			}
		};
	}
}
