/*
 * Accepts an edit only if the resulting text parses to an int within two inclusive bounds.
 */
package pl.pridatro.mojetaxi;

import android.text.InputFilter;
import android.text.Spanned;

public class RangeInputFilter implements InputFilter {

	private int minValue;
	private int maxValue;

	public RangeInputFilter(int minVal, int maxVal) {
		minValue = minVal;
		maxValue = maxVal;
	}

	/**
	 * The bounds may come in either order: (10, 1) tests 1..10.
	 */
	private boolean isInRange(int sp, int ep, int value) {
		boolean inRange;
		if (ep > sp) {
			inRange = value >= sp && value <= ep;
		}
		else {
			inRange = value >= ep && value <= sp;
		}
		return inRange;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		try {
			int newValue;

			// Builds the text as it would read after the edit. With bounds 1 and 30, typing 7
			// after "3" gives 37, which is dropped by returning "". Empty or non-numeric text
			// fails parsing and is dropped too.
			newValue = Integer.parseInt(dest.toString().substring(0, dstart) + source.toString().substring(start, end)
					+ dest.toString().substring(dend, dest.toString().length()));

			if (isInRange(minValue, maxValue, newValue)) {
				return null;
			}
		} catch (NumberFormatException nfe) {}
		return "";
	}
}
