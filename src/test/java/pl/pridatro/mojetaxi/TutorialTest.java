/*
 * Drives CDialogTutorial page by page. Each press of Next must show the next title from TITLES,
 * with the button reading Dalej and then Zakończ on the fifth page. The press on that page
 * finishes the activity with RESULT_OK. The tutorialKey preference is checked around teardown, and
 * Skip must finish from the first page the same way.
 */
package pl.pridatro.mojetaxi;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tutorial as the splash starts it once the access code is valid; it begins behind that
 * check, so the tutorial is started directly.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
	static final int[] TITLES = { R.string.tutorial_strona_1_tytul, R.string.tutorial_strona_2_tytul,
			R.string.tutorial_strona_3_tytul, R.string.tutorial_strona_4_tytul, R.string.tutorial_strona_5_tytul };

	@Before
	public void setUp() {
		// AppConfig's preference helpers and the first test's intent use this context, so it is
		// set before any activity is built.
		AppConfig.appContext = RuntimeEnvironment.getApplication();
	}

	@Test
	public void nextThroughFivePagesFinishesOkAndSetsTutorialKey() {
		ActivityController<CDialogTutorial> controller = Robolectric.buildActivity(CDialogTutorial.class,
				new Intent(AppConfig.appContext, CDialogTutorial.class)).setup();
		CDialogTutorial tutorial = controller.get();
		Button next = (Button) tutorial.findViewById(R.id.tutorial_button_dalej);
		for (int page = 0; page < 5; page++) {
			// Runs posted work so that the page's texts are set before they are read.
			AppTestBase.idle();
			assertEquals(tutorial.getString(TITLES[page]), text(tutorial, R.id.tutorial_textView_tytul));
			assertEquals(page == 4 ? "Zakończ" : "Dalej", next.getText().toString());
			assertFalse(tutorial.isFinishing());
			next.performClick();
		}
		assertTrue(tutorial.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
		// Finishing alone does not store tutorialKey; it reads true only after pause, stop and
		// destroy, so the key is written during teardown.
		assertFalse(AppConfig.getBoolPref(AppConfig.tutorialKey, false));
		controller.pause().stop().destroy();
		assertTrue(AppConfig.getBoolPref(AppConfig.tutorialKey, false));
	}

	@Test
	public void skipFinishesOkOnFirstPageAndPagesNameTheCompany() {
		CDialogTutorial tutorial = Robolectric.buildActivity(CDialogTutorial.class).setup().get();
		AppTestBase.idle();
		// The first page's description is a format string filled with company_name.
		assertEquals(String.format(tutorial.getString(R.string.tutorial_strona_1_opis), tutorial.getString(R.string.company_name)),
				text(tutorial, R.id.tutorial_textView_opis));
		tutorial.findViewById(R.id.tutorial_button_pomin).performClick();
		assertTrue(tutorial.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
