/*
 * Drives the settings preference list by finding each row through its visible title, then clicking
 * it or reading its summary. It checks the AppConfig fields, shared preferences, dialogs, locale
 * and started activities that each row changes. The tall screen matters because the list is a
 * RecyclerView: rows outside the screen would not exist as views, and row() could not find them.
 */
package pl.pridatro.mojetaxi;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings tab, on a tall screen so that every preference row is laid out at once. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class SettingsTest extends AppTestBase {

	@Test
	public void untickingSoundTurnsSoundOff() throws Exception {
		openSettings();
		// The phone-number row shows AppConfig.host as its summary.
		assertEquals(AppConfig.host, summary(R.string.ustawienia_twoj_numer_telefonu));
		assertFalse("no language flags: no choice", row(R.string.ustawienia_jezyk_aplikacji).isEnabled());

		// One click unticks sound in both AppConfig and the stored preference; the default true in
		// the check catches a missing write.
		click(R.string.ustawienia_dzwiek);
		assertFalse(AppConfig.soundEnabled);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean(AppConfig.soundKey, true));

		// arrival time on: its info dialog; off again: no new dialog
		click(R.string.ustawienia_czas_dojazdu);
		assertTrue(AppConfig.showArrivalTime);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.ustawienia_czas_dojazdu_info_uwaga_osm), dialogMessage(info));
		((AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
		click(R.string.ustawienia_czas_dojazdu);
		assertFalse(AppConfig.showArrivalTime);
		assertSame(info, ShadowDialog.getLatestDialog());
	}

	@Test
	public void choosingEnglishStoresItsFlagAndSetsTheLocale() throws Exception {
		launchPastSplash();
		// Three flags give the chooser three entries; with no flags set the row was disabled.
		AppConfig.languageMask = 1 | 2 | 4;
		openSettings();
		click(R.string.ustawienia_jezyk_aplikacji);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(3, dialog.getListView().getCount());
		assertEquals(main.getString(R.string.lang_en), ((TextView) dialog.getListView().getChildAt(1)).getText().toString());
		// Clicking item 1, English, stores 2, the second of the mask's values 1, 2 and 4.
		dialog.getListView().performItemClick(dialog.getListView().getChildAt(1), 1, 1);
		idle();

		assertEquals(2, AppConfig.getIntPref(AppConfig.languageKey, 0));
		assertEquals("en", Locale.getDefault().getLanguage());
		// Both the default locale and the application's configuration change, so texts read later
		// come out in English.
		assertEquals("en", main.getApplicationContext().getResources().getConfiguration().locale.getLanguage());
		assertFalse(dialog.isShowing());
		// texts read again: the language row names the choice, every row keeps its title and summary
		assertEquals(main.getString(R.string.lang_en), summary(R.string.ustawienia_jezyk_aplikacji));
		assertEquals(main.getString(R.string.ustawienia_ocena_opis), summary(R.string.ustawienia_ocena));
		// The bottom menu outside the settings list is relabelled as well.
		assertEquals(main.getString(R.string.main_menu_zamow), ((TextView) main.findViewById(R.id.main_menu_zamow_opis)).getText().toString());
	}

	@Test
	public void aboutStartsInfoPlacesOpenAndRatingFallsBackToTheWebPage() throws Exception {
		openSettings();
		click(R.string.ustawienia_o_aplikacji);
		// About starts CDialogInfo as a separate activity.
		assertEquals(CDialogInfo.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// no store app answers market:, the store's web page does
		Uri web = Uri.parse("http://play.google.com/store/apps/details?id=" + main.getPackageName());
		// Only the store's web address is given a resolving activity; nothing is registered for
		// market:.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "browser.Main";
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
		// checkActivities(true) makes starting an intent that nothing resolves throw
		// ActivityNotFoundException, so the market: attempt fails and the web address is used
		// instead.
		shadowOf(main.getApplication()).checkActivities(true);
		click(R.string.ustawienia_ocen_aplikacje);
		assertEquals(web, shadowOf(main).getNextStartedActivity().getData());
		// The rate-app preference records the tap as 1.
		assertEquals(1, AppConfig.getIntPref(AppConfig.rateAppKey, 0));

		click(R.string.ustawienia_twoje_miejsca);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.miejsce_na_fragment) instanceof CDialogTwojeMiejsca);
	}

	private void openSettings() throws Exception {
		// Tests that launched the app themselves reuse main; the others launch it here.
		if (main == null)
			launchPastSplash();
		main.findViewById(R.id.main_menu_ustawienia).performClick();
		idle();
	}

	private void click(int title) {
		row(title).performClick();
		idle();
	}

	private String summary(int title) {
		return ((TextView) row(title).findViewById(android.R.id.summary)).getText().toString();
	}

	/** The row of the preference list whose title is this text. */
	private View row(int title) {
		// Searches the whole fragment container, so rows inside nested groups are found too.
		View row = findRow(main.findViewById(R.id.miejsce_na_fragment), main.getString(title));
		assertNotNull(main.getString(title), row);
		return row;
	}

	private static View findRow(View v, String title) {
		// Depth-first search that compares only views with id android.R.id.title, so a summary
		// equal to a title never matches. On a match it climbs to the child directly under the
		// RecyclerView, the whole row, which handles the preference's click and holds its summary.
		// It returns null when nothing matches, and row() turns that into a failure naming the
		// title.
		if (v.getId() == android.R.id.title && title.equals(((TextView) v).getText().toString())) {
			while (!(v.getParent() instanceof RecyclerView))
				v = (View) v.getParent();
			return v;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = findRow(((ViewGroup) v).getChildAt(i), title);
				if (r != null)
					return r;
			}
		return null;
	}
}
