/*
 * Steps through five tutorial pages, indexed 0 to 4, by swapping a TutorialPageFragment into a
 * container each time the next button is pressed. The current index is passed to the fragment as
 * the "strona" argument. Skip, or next on the last page, returns RESULT_OK and finishes. onDestroy
 * marks the tutorial as seen however the activity ends.
 */
package pl.pridatro.mojetaxi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;

public class CDialogTutorial extends android.support.v7.app.AppCompatActivity {

	private Button skipButton = null;
	private Button nextButton = null;
	
	/**
	 * Static, so it is shared across instances; onCreate resets it to the first page.
	 */
	public static int pageIndex = 0;

	private void finishTutorial(){
		
		LinearLayout lay = (LinearLayout) findViewById(R.id.framelayout_tutorial); 
		// Switches the background from color7, set in onCreate, to color3 before the fade-out.
		lay.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getApplicationContext(), R.color.color3));
		
		Intent i = new Intent();		
		setResult(RESULT_OK, i);
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	void showPage() {

		TutorialPageFragment testPage = new TutorialPageFragment();

		Bundle args = new Bundle();

		args.putInt("strona", pageIndex);
        testPage.setArguments(args);
        
        // The first page fades in, and later pages slide in from the right.
        if (pageIndex == 0) {
            this.getSupportFragmentManager().beginTransaction()
        			.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                    .replace(R.id.miejsce_na_fragment, testPage).commit();
        } else {
            this.getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_right)
                    .replace(R.id.miejsce_na_fragment, testPage).commit();
        }
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tutorial);		
		
		pageIndex = 0;
		
		LinearLayout lay = (LinearLayout) findViewById(R.id.framelayout_tutorial); 
		lay.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getApplicationContext(), R.color.color7));
		
		skipButton = (Button) findViewById(R.id.tutorial_button_pomin);
		nextButton = (Button) findViewById(R.id.tutorial_button_dalej);		
		
		showPage();
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// Example: on page 3, next moves to page 4, shows it and relabels the button with
				// the finish text. Pressing next again gives 5, which is not below 5, so the
				// tutorial finishes.
				pageIndex++;
				if(pageIndex < 5){
					showPage();	
					if(pageIndex == 4){
						((Button) findViewById(R.id.tutorial_button_dalej)).setText(getText(R.string.zakoncz));
					}
				}else{
					finishTutorial();	
				}				
			}
		});
		
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				finishTutorial();					
			}
		});
	}	
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// The flag is set on every destroy, so skipping, finishing or leaving the activity any
		// other way all count as seen.
		AppConfig.setBoolPref(AppConfig.tutorialKey, true);
	}	
}
