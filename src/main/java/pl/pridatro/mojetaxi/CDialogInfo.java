/*
 * Shows the info layout with AppConfig.appName in its name field, and closes itself when OK is
 * tapped, so Back and OK both return to the screen that opened it.
 */
package pl.pridatro.mojetaxi;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;

/**
 * The "about the app" screen: the app's name and version (AppConfig.appName, "label/version").
 * OK closes it.
 */
public class CDialogInfo extends android.support.v7.app.AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById, or the lookups below find nothing.
		setContentView(R.layout.info);

		((TextView) findViewById(R.id.info_app_name)).setText(AppConfig.appName);

		((Button) findViewById(R.id.info_button_ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
