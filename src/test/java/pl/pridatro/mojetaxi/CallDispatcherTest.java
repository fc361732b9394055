/*
 * Tests the call buttons of the order screen and the map. Numbers come from the config's TELEFON
 * line, the chosen one is confirmed in a dialog, and the call intent is read from Robolectric's
 * record of started activities. Permission refusals are acted out by answering the request with
 * PERMISSION_DENIED, while the rationale flag picks between the rationale dialog and the settings
 * dialog.
 */
package pl.pridatro.mojetaxi;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;
import standin.ConfigServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The call buttons of the order screen and the map; Robolectric records the call intent. */
@RunWith(RobolectricTestRunner.class)
public class CallDispatcherTest extends AppTestBase {

	@Test
	public void grantedPermissionAndChosenNumberStartTheCall() throws Exception {
		// the dispatcher list comes from the TELEFON config line; one number written with a dash
		config.setConfig(ConfigServer.sampleConfig(ConfigServer.SAMPLE, dispatch.getPort()).replace("+48 500 200 302", "+48 500-200 302"));
		launchPastSplash();
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		clickCall(R.id.zamowienie_button_zadzwon);

		ListView numbers = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Three dispatcher numbers come from the config; item 1 keeps the dash as written.
		assertEquals(3, numbers.getCount());
		assertEquals("+48 500-200 302", text(numbers.getChildAt(1), R.id.numer_telefonu));
		assertEquals("Komórkowy", text(numbers.getChildAt(1), R.id.numer_telefonu_opis));
		// Position 1 picks the second number, the one written with a dash.
		numbers.performItemClick(numbers.getChildAt(1), 1, 1);
		idle();

		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dash and spaces are gone: "+48 500-200 302" is dialled as "+48500200302".
		assertEquals(main.getString(R.string.zadzwon_czy_wykonac_polaczenie, "+48500200302"), text(confirm.getWindow().getDecorView(), R.id.alert_dialog_message));
		confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:+48500200302"), call.getData());
	}

	@Test
	public void refusedPermissionShowsTheSettingsDialog() throws Exception {
		launchPastSplash();
		// Opens the map of an order, which holds the mapa_button_zadzwon button.
		main.showOrderDetails("uuid-1");
		idle();
		// first refusal while the system would still ask: the rationale with OK only
		shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
		clickCall(R.id.mapa_button_zadzwon);
		refuseLastRequest(Manifest.permission.READ_PHONE_STATE);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.permission_phone_rationale), text(dialog.getWindow().getDecorView(), R.id.alert_dialog_message));
		// No negative button is shown on the rationale dialog.
		assertFalse(dialog.getButton(Dialog.BUTTON_NEGATIVE).isShown());
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();

		// refused for good: the dialog leads to the app's settings page
		shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, false);
		clickCall(R.id.mapa_button_zadzwon);
		refuseLastRequest(Manifest.permission.READ_PHONE_STATE);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.permission_phone_check) + main.getString(R.string.permission_settings),
				text(dialog.getWindow().getDecorView(), R.id.alert_dialog_message));
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals(Uri.fromParts("package", main.getPackageName(), null), settings.getData());
	}

	/** Taps a call button as a user would, past the 750 ms double-tap guard. */
	private void clickCall(int button) {
		// Moves the clock past the 750 ms guard, so a second tap in one test is not ignored.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		main.findViewById(button).performClick();
		idle();
	}

	/** Answers the permission request the activity last sent as Android's permission screen does on a refusal. */
	private void refuseLastRequest(String permission) {
		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		assertArrayEquals(new String[] {permission}, request.requestedPermissions);
		// Robolectric records the permission request as a started activity with this action.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivityForResult().intent.getAction());
		Intent answer = new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_DENIED});
		// dispatchRequestPermissionsResult is not public, so it is called through reflection; it
		// hands the refusal to the activity's permission callback.
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "dispatchRequestPermissionsResult",
				ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, answer));
		idle();
	}

	private static String text(android.view.View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
