/*
 * Builds the whole screen from the starting intent's extras, with showMessage filling each view
 * once in onCreate. Each piece hides its view when its extra is missing, so one layout serves a
 * bare title and a full order report alike.
 */
package pl.pridatro.mojetaxi;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;

/**
 * Shows one result or status message: the icon (AppConfig.iconKey: 1 ok, 2 error, 3 info,
 * 4 warning, any other none), the title (titleKey), the message (messageKey) and the order
 * details that OrderHistory.notifyStatusChanged adds (address, status, taxi number, info). OK
 * closes it.
 */
public class CDialogInformacja extends android.support.v7.app.AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.informacja);
		showMessage(getIntent());

		((Button) findViewById(R.id.informacja_button_ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void showMessage(Intent intent) {
		ImageView iconView = (ImageView) findViewById(R.id.informacja_icon);
		// A missing extra reads as 0, which falls through every case and hides the icon.
		int type = intent.getIntExtra(AppConfig.iconKey, 0);
		int icon = 0;
		if (type == 1) {
			icon = R.drawable.icon_green_ok;
		} else if (type == 2) {
			icon = R.drawable.icon_red_error;
		} else if (type == 3) {
			icon = R.drawable.icon_blue_info;
		} else if (type == 4) {
			icon = R.drawable.icon_orange_warning;
		}
		if (icon != 0) {
			iconView.setImageResource(icon);
			iconView.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE, so the text moves up instead of leaving an empty gap.
			iconView.setVisibility(View.GONE);
		}

		setText(R.id.informacja_title, intent.getCharSequenceExtra(AppConfig.titleKey));
		setText(R.id.informacja_message, intent.getCharSequenceExtra(AppConfig.messageKey));

		// A SpannableStringBuilder keeps the spans that Html.fromHtml returns, so a coloured
		// status keeps its colour.
		SpannableStringBuilder details = new SpannableStringBuilder();
		appendDetail(details, R.string.historia_zlecenie_adres, intent.getStringExtra(ExtraKeys.keyAddress));
		appendDetail(details, R.string.historia_zlecenie_status, intent.getStringExtra(ExtraKeys.keyStatus));
		appendDetail(details, R.string.historia_zlecenie_taxi_nr, intent.getStringExtra(ExtraKeys.keyTaxiNumber));
		appendDetail(details, R.string.historia_zlecenie_informacja, intent.getStringExtra(ExtraKeys.keyInfo));
		// When all four values are missing, details stays empty and setText hides the details
		// view.
		setText(R.id.informacja_details, details);
	}

	/**
	 * Adds "label: value" on its own line; an absent or empty value adds nothing. The value may
	 * carry markup (the status comes in its colour, as TaxiOrder.toHistoryEntry writes it).
	 */
	private void appendDetail(SpannableStringBuilder details, int label, String value) {
		if (value == null || value.length() == 0)
			return;
		// A newline goes only between entries, so the text never starts with a blank line.
		if (details.length() > 0)
			details.append('\n');
		details.append(getString(label)).append(": ").append(Html.fromHtml(value));
	}

	/**
	 * An absent or empty text hides its view.
	 */
	private void setText(int viewId, CharSequence text) {
		TextView view = (TextView) findViewById(viewId);
		// Both null and "" hide the view, so a title extra that was never put leaves no empty row.
		if (text == null || text.length() == 0) {
			view.setVisibility(View.GONE);
		} else {
			view.setText(text);
			view.setVisibility(View.VISIBLE);
		}
	}
}
