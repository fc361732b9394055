/*
 * Shows the start-up splash screen and holds the user there until a valid activation code is
 * stored. If AppConfig.sessionToken passes ActivationCode.isValid, the activate button is hidden
 * and a Handler calls proceedToTutorial after splashDelayMs; a tap on the logo, motto or layout
 * calls it sooner. Otherwise those views are disabled, and the button opens the code-entry dialog
 * or the SMS-request dialog. An entered code is validated, copied into AppConfig under stateLock
 * and saved to the default SharedPreferences. proceedToTutorial starts CDialogTutorial for a
 * result unless the tutorial flag is set; a result from it finishes this activity with RESULT_OK,
 * and Back finishes with RESULT_CANCELED.
 */
package pl.pridatro.mojetaxi;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;

public class CDialogSplash extends android.support.v7.app.AppCompatActivity{

	
	/**
	 * Wait in milliseconds before an activated splash moves on by itself; onStop cancels the
	 * pending call if the screen is left first.
	 */
	private static int splashDelayMs = 4000;
	/**
	 * Static guard that lets proceedToTutorial act only once per launch, even when the timer and a
	 * tap both fire. Because it is static it outlives the instance, so onCreate resets it.
	 */
	private static volatile boolean launching = false;
	
	/**
	 * The Handler and the Runnable are kept so onStop can remove the pending call. Both stay null
	 * when the code is not valid.
	 */
	private Handler handler = null;
	private Runnable delayedStart = null;
	
	Resources resources = null;
	/**
	 * The dialog shown most recently. Each show overwrites it, and onPause dismisses it so it does
	 * not outlive the activity window.
	 */
	private AlertDialog activeDialog = null;
	private ProgressDialog progressDialog = null;
	private Button activateButton = null;
	private LinearLayout splashLayout = null;
	private ImageView logoView = null;
	private TextView mottoView = null;
	
	
	/**
	 * Takes whatever follows the "Kod_MT=" marker, so a whole pasted message also works: "text
	 * Kod_MT=ABC" becomes "ABC". It then validates the code and stores it, and moves on only when
	 * the code is valid. An invalid code shows the wrong-code dialog, and it is still written,
	 * with an empty host, whenever it differs from the stored values.
	 */
	private void activateWithCode(String entered){
		// the code may be pasted together with the text preceding it
		String pref = "Kod_MT=";
    	int poz=entered.indexOf(pref);
		if(poz>=0){
			entered = entered.substring(poz+pref.length());
		}
		// Input longer than AppConfig.timeoutSeconds characters is cut to that length before
		// validation.
		if(entered.length() > AppConfig.timeoutSeconds){
			entered = entered.substring(0, AppConfig.timeoutSeconds);
		}		
		ActivationCode test = new ActivationCode();
		boolean valid = test.isValid(entered);
		String deviceLock = "";		
		if(valid){
			deviceLock = test.getCode();
		}else{
			showWrongCodeDialog();			
		}
		
		// Both fields are written only when one of them changed, so entering the same code again
		// causes no preference commit. They are assigned under stateLock so readers see the pair
		// change together. commit() writes synchronously.
		if(!deviceLock.equals(AppConfig.host) || !entered.equals(AppConfig.sessionToken)){			
			synchronized (AppConfig.stateLock)
			{	
				AppConfig.host = deviceLock;
				AppConfig.sessionToken = entered;						
			}
			SharedPreferences.Editor pEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
			pEditor.putString(AppConfig.phoneKey, deviceLock);
			pEditor.putString(AppConfig.accessCodeKey, entered);
			pEditor.commit();	
		}	
					
		if(valid){
			proceedToTutorial();
		}
	}
	
	/**
	 * Offers three choices: request the code by SMS, enter a code already held, or cancel.
	 */
	private void showActivationDialog(){		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	final AlertDialogHelper helper = new AlertDialogHelper(this, builder, 1);
    	helper.setTitleFromResource(R.string.aktywacja_uslugi);
		helper.setMessageFromResource(R.string.aktywacja_uslugi_prosba_o_kod_pytanie);
		
    	builder.setPositiveButton(resources.getText(R.string.aktywacja_uslugi_wyslij),
               new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, int id) {                
                       dialog.dismiss();
                       requestActivationSms();             
                   }
               });
    	
    	builder.setNegativeButton(resources.getText(R.string.aktywacja_uslugi_mam_kod),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {                
                        dialog.cancel();
                        showCodeEntryDialog();                    
                    }
                });
    	builder.setNeutralButton(resources.getText(R.string.anuluj),
       new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {                
               dialog.cancel();               
           }
       });   	
    	
    	activeDialog = helper.buildAndShow();    	
	}
	
	/**
	 * The code field uses password-style masking. The message depends on whether ActivationCode
	 * has a saved code, i.e. whether an SMS request was possible.
	 */
	private void showCodeEntryDialog(){		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	final AlertDialogHelper helper = new AlertDialogHelper(this, builder, 3);
    	helper.setTitleFromResource(R.string.aktywacja_uslugi);
    	helper.setInputType2(InputType.TYPE_CLASS_TEXT | 
		         InputType.TYPE_TEXT_VARIATION_PASSWORD);
    	helper.setHintFromResource(R.string.aktywacja_uslugi_hint_kod);
		
		ActivationCode ac = new ActivationCode();
		if(ac.getSavedCode().length() == 0){
			helper.setMessageText((CharSequence)getString(R.string.aktywacja_uslugi_wprowadz_kod_nie_przeslany_sms));
		}else{
			helper.setMessageText((CharSequence)getString(R.string.aktywacja_uslugi_wprowadz_kod));
		}
		
    	builder.setPositiveButton(resources.getText(R.string.aktywuj),
               new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, int id) {
                	    String entered = helper.getTextInput();
                       dialog.dismiss();
                       activateWithCode(entered);                
                   }
               });
    	
    	builder.setNegativeButton(resources.getText(R.string.anuluj),
       new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {                
               dialog.cancel();               
           }
       });   	
    	
    	activeDialog = helper.buildAndShow();    	
	}

	private void showWrongCodeDialog(){		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	final AlertDialogHelper helper = new AlertDialogHelper(this, builder, 1);
    	helper.setTitleFromResource(R.string.ustawienia_kod_aktywacji_uslugi);
    	helper.setIconResource(R.drawable.icon_orange_warning);
    	helper.setMessageText(resources.getText(R.string.ustawienia_wpisano_bledny_kod));
		
    	builder.setPositiveButton(resources.getText(R.string.ok),
               new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, int id) {                
                       dialog.cancel();
                       
                   }
               });      	    	
    	activeDialog = helper.buildAndShow();    	
	}
	
	
	private void proceedToTutorial(){
		if(!launching){
			launching = true;
			// The tutorial runs until its preference is true, and CDialogTutorial sets that
			// preference in its onDestroy. After that the splash finishes straight away with
			// RESULT_OK.
			if(AppConfig.getBoolPref(AppConfig.tutorialKey, false) != true){				
				Intent intent = new Intent(getApplicationContext(), CDialogTutorial.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivityForResult(intent, AppConfig.tutorialRequestCode); 
				overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
			}else{
				finishWithOk();
			}
		}
	}
	
	private void finishWithOk(){
		Intent i = new Intent();		
		setResult(RESULT_OK, i);		
		finish();
		// The fade override must follow finish() to apply to this activity's exit transition.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	private void finishCancelled(){
		Intent i = new Intent();		
		setResult(RESULT_CANCELED, i);
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	/**
	 * Builds an SMS to the number returned by getSavedCode, with the request text as the body.
	 * Leading zeros are stripped: "0048123" becomes "48123". It returns silently if the number or
	 * the body is empty. If no app handles smsto:, a toast is shown instead.
	 */
	public void requestActivationSms(){
		String phone="";
		synchronized (AppConfig.stateLock)
		{
			phone = new ActivationCode().getSavedCode();
		}

		String body = resources.getText(pl.pridatro.mojetaxi.mobitaxiszczecin.R.string.ustawienia_prosba_o_kod_mt).toString();
		
		// strip leading zeros from the number
		while((phone.length() > 0) && (phone.charAt(0) == '0')){
			phone = phone.substring(1);
		}
		
		if((phone.length() == 0) || (body.length() == 0)) return;
		
		Uri uri = Uri.fromParts("smsto", phone, null);
		
		Intent i = new Intent(Intent.ACTION_SENDTO, uri);
		i.putExtra("sms_body", body);   
		try{
			startActivity(i);
		}catch(ActivityNotFoundException e){
			Toast.makeText(this,
					"\nNie mo\u017cna otworzy\u0107 aplikacji do wys\u0142ania SMS.\n",
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The request code and the result are ignored: any return from the tutorial finishes the
	 * splash with RESULT_OK.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		finishWithOk();
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.splash);		
		// Reset here because the static flag may still be true from an earlier splash instance.
		launching = false;
		resources = getResources();
		
		splashLayout =  (LinearLayout) findViewById(R.id.linearLayout_splash);
		logoView = (ImageView) findViewById(R.id.imageView_splash_logo);
		mottoView = (TextView) findViewById(R.id.textView_splash_motto);
				
		activateButton = (Button) findViewById(R.id.button_splash_aktywuj);
		
		
		ActivationCode ac = new ActivationCode();
		if(ac.isValid(AppConfig.sessionToken)){
			activateButton.setVisibility(View.GONE);
			
			logoView.setEnabled(true);
			splashLayout.setEnabled(true);
			mottoView.setEnabled(true);

			handler = new Handler();			
			delayedStart = new Runnable() {
				@Override
				public void run() {
					proceedToTutorial();
				}
			};
			handler.postDelayed(delayedStart, splashDelayMs);
		}else{
			logoView.setEnabled(false);
			splashLayout.setEnabled(false);
			mottoView.setEnabled(false);
		}
		
		// With no saved code the SMS request would do nothing, because requestActivationSms
		// returns on an empty number. In that case the button goes straight to code entry.
		activateButton.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View arg0) {
				ActivationCode ac = new ActivationCode();
				if(ac.getSavedCode().length() == 0){
					showCodeEntryDialog();
				}else{
					showActivationDialog();
				}							
			}
		});
		
		// A tap skips the remaining wait. The launching flag stops the later timer from starting
		// the tutorial a second time.
		splashLayout.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View arg0) {
				proceedToTutorial();
			}
		});
		
		logoView.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View arg0) {
				proceedToTutorial();
			}
		});		
		
		mottoView.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View arg0) {
				proceedToTutorial();
			}
		});
		
		// A boolean resource can hide the logo entirely.
		if(!getResources().getBoolean(R.bool.splash_show_logo)) logoView.setVisibility(View.GONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back finishes with RESULT_CANCELED, and the event is still passed to the superclass.
			finishCancelled();
		}  
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Dialogs are dismissed on pause so none stays attached to a window that is going away.
		if (progressDialog != null)
		{
			progressDialog.dismiss();
		}
		if (activeDialog != null)
		{
			activeDialog.dismiss();
		}
	}
	
	@Override
	public void onStop(){
		super.onStop();
		// Stops the delayed auto-advance from firing after the screen has stopped. The handler is
		// null when the code was not valid at creation.
		if(handler != null)
			handler.removeCallbacks(delayedStart);
	}
}
