/*
 * Runs the app's startup under Robolectric against two local HTTP servers and prints each screen's
 * visible text. DispatchServer is started first because the config that ConfigServer serves must
 * carry its port. AppConfig.baseUrl is set to the config server before MainActivity is built. The
 * splash is built separately from the intent MainActivity passed to startActivityForResult, since
 * Robolectric only records that call.
 */
package pl.pridatro.mojetaxi;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ConfigServer;
import standin.DispatchServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (kept out of the test suite by its name): launches MainActivity in
 * Robolectric as Android would, with the dispatch and config stand-ins on 127.0.0.1, and prints
 * what the screen shows, then the splash that MainActivity opens for its result.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() throws Exception {
		DispatchServer dispatch = new DispatchServer();
		ConfigServer config = new ConfigServer();
		config.setConfig(ConfigServer.sampleConfig(ConfigServer.SAMPLE, dispatch.start(0)));
		AppConfig.baseUrl = "http://127.0.0.1:" + config.start(0);
		try {
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
			print(main);
			Intent splashIntent = shadowOf(main).getNextStartedActivityForResult().intent;
			print(Robolectric.buildActivity(CDialogSplash.class, splashIntent).setup().get());
		} finally {
			config.stop();
			dispatch.stop();
		}
	}

	static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		printViews(activity.getWindow().getDecorView());
	}

	static void printViews(View view) {
		// A view that is not VISIBLE returns before its children, so a hidden layout hides all the
		// text inside it.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println((view instanceof Button ? "[button] " : "  ") + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printViews(((ViewGroup) view).getChildAt(i));
	}
}
