/*
 * Runs the splash activity as MainActivity requests it and covers activation without a valid code.
 * It checks the choice dialog when an SMS number is configured, the SMS request intent, code entry
 * with its prefix stripped and its length capped, refusal, and Back cancelling both the splash and
 * MainActivity. splash() launches MainActivity, waits until the served SMS number reaches
 * ActivationCode, then builds CDialogSplash from the intent MainActivity started for a result.
 */
package pl.pridatro.mojetaxi;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;
import standin.ConfigServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The splash as MainActivity starts it, without a valid access code (none is ever made here):
 * the activate button, the code request and entry dialogs, refusal and Back.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashTest extends AppTestBase {
	/** Made up; its check value is wrong (asserted below), so it is refused. */
	static final String MADE_UP = "50010020012";

	@Test
	public void madeUpCodeIsRefusedWithWrongCodeDialogAndButtonStays() throws Exception {
		// Checking invalidity first makes the rest of the test rely on refusal rather than on a
		// code that might pass.
		assertFalse(new ActivationCode().isValid(MADE_UP));
		CDialogSplash splash = splash(null);
		View button = splash.findViewById(R.id.button_splash_aktywuj);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		// an SMS number is known (the config's SMS_TEL): request / I have a code / cancel
		AlertDialog choice = dialog();
		assertEquals(splash.getString(R.string.aktywacja_uslugi_prosba_o_kod_pytanie), dialogMessage(choice));
		assertEquals(View.VISIBLE, choice.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
		// The negative button leads to code entry; the positive one, in the next test, opens the
		// SMS app.
		click(choice, DialogInterface.BUTTON_NEGATIVE);
		AlertDialog entry = dialog();
		assertEquals(splash.getString(R.string.aktywacja_uslugi_wprowadz_kod), dialogMessage(entry));
		((EditText) entry.findViewById(R.id.alert_dialog_get_text)).setText("Kod_MT=" + MADE_UP);
		click(entry, DialogInterface.BUTTON_POSITIVE);

		assertEquals(splash.getString(R.string.ustawienia_wpisano_bledny_kod), dialogMessage(dialog()));
		assertEquals(View.VISIBLE, button.getVisibility());
		// the entered code is stored without its pasted prefix, and no phone number comes with it
		assertEquals(MADE_UP, AppConfig.sessionToken);
		assertEquals("", AppConfig.host);
		assertEquals(MADE_UP, PreferenceManager.getDefaultSharedPreferences(splash)
				.getString(AppConfig.accessCodeKey, null));
		// without a valid code neither the timer nor a tap on the splash goes on
		shadowOf(splash.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(splash.findViewById(R.id.linearLayout_splash).isEnabled());
		assertFalse(splash.isFinishing());
	}

	@Test
	public void requestOpensSmsAppAndEnteredCodeIsCapped() throws Exception {
		// leading zeros of the SMS number are stripped
		CDialogSplash splash = splash("SMS_TEL=0048500200399");
		splash.findViewById(R.id.button_splash_aktywuj).performClick();
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		Intent sms = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:48500200399", sms.getData().toString());
		// The SMS body is filled in with the request text.
		assertEquals(splash.getString(R.string.ustawienia_prosba_o_kod_mt), sms.getStringExtra("sms_body"));

		splash.findViewById(R.id.button_splash_aktywuj).performClick();
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		AlertDialog entry = dialog();
		String digits40 = "1234567890123456789012345678901234567890";
		((EditText) entry.findViewById(R.id.alert_dialog_get_text)).setText("sms: Kod_MT=" + digits40);
		click(entry, DialogInterface.BUTTON_POSITIVE);
		assertEquals(digits40.substring(0, AppConfig.timeoutSeconds), AppConfig.sessionToken);
		// A capped code is still checked, and refused.
		assertEquals(splash.getString(R.string.ustawienia_wpisano_bledny_kod), dialogMessage(dialog()));
	}

	@Test
	public void withoutSmsNumberActivateOpensCodeEntry() throws Exception {
		// An empty SMS_TEL skips the choice dialog and opens code entry with its own message.
		CDialogSplash splash = splash("SMS_TEL=");
		splash.findViewById(R.id.button_splash_aktywuj).performClick();
		AlertDialog entry = dialog();
		assertEquals(splash.getString(R.string.aktywacja_uslugi_wprowadz_kod_nie_przeslany_sms), dialogMessage(entry));
		assertEquals(View.VISIBLE, entry.findViewById(R.id.alert_dialog_get_text).getVisibility());
	}

	@Test
	public void backCancelsAndMainActivityShutsDown() throws Exception {
		CDialogSplash splash = splash(null);
		splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(splash.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(splash).getResultCode());

		// The saved splash intent identifies the request whose cancelled result is fed back;
		// MainActivity then finishes and clears isAppStarted.
		shadowOf(main).receiveResult(splashIntent, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
		assertFalse(MainActivity.isAppStarted);
	}

	private Intent splashIntent;

	/**
	 * Launches MainActivity with the sample config, its SMS_TEL line replaced by smsLine when
	 * given, waits for the config and opens the splash MainActivity asked for.
	 */
	private CDialogSplash splash(String smsLine) throws Exception {
		if (smsLine != null)
			config.setConfig(ConfigServer.sampleConfig(ConfigServer.SAMPLE, dispatch.getPort())
					.replace("SMS_TEL=+48500200399", smsLine));
		launch();
		// With no replacement the sample's own number is awaited; otherwise it is the text after
		// SMS_TEL=, which is empty in the last test.
		String sms = smsLine == null ? "+48500200399" : smsLine.substring("SMS_TEL=".length());
		waitFor(() -> sms.equals(new ActivationCode().getSavedCode()));
		// getNextStartedActivityForResult also takes the entry off the queue; the intent is kept
		// so backCancelsAndMainActivityShutsDown can return a result for it.
		splashIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		// setup() takes the splash through create, start and resume, as a real launch would.
		return Robolectric.buildActivity(CDialogSplash.class, splashIntent).setup().get();
	}

	static void click(AlertDialog dialog, int which) {
		// Idling lets the click handler, and any dialog it opens, finish before the caller looks.
		dialog.getButton(which).performClick();
		idle();
	}
}
