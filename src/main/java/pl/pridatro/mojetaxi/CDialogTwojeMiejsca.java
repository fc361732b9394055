/*
 * Fragment that shows the three saved places held in AppConfig.slotOne, slotTwo and slotThree, and
 * lets the user edit or delete each one through a two-field dialog. Reads and saves of the slots
 * take AppConfig.stateLock, and after any save or delete refreshPlaces rebinds every label. Taps
 * on the rows pass through isClickAllowed so a quick double tap opens one dialog. The view hides
 * MainActivity's panel, and the exit button calls closeFragment.
 */
package pl.pridatro.mojetaxi;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;

public class CDialogTwojeMiejsca extends android.support.v4.app.Fragment{
	
	View rootView = null;		
	private AlertDialog dialog = null;
	Resources resources = null;
	/**
	 * Slot being edited, set at the start of showEditDialog and read by the dialog buttons: 2 and
	 * 3 select slotTwo and slotThree, and any other value selects slotOne.
	 */
	int editTarget = 0;

	/**
	 * Time of the last accepted click on the elapsedRealtime clock, which counts up from boot and
	 * ignores wall-clock changes. Starting at 0 lets the first tap through.
	 */
	private long lastClickTime = 0;

	
	/**
	 * A set place shows its place and address; an unset one shows placeholder text that invites a
	 * tap to edit.
	 */
	private void bindPlace(SavedPlace place, int labelId, int textId)
	{
		TextView label = (TextView) rootView.findViewById(labelId);
		TextView text = (TextView) rootView.findViewById(textId);
		if (place.enabled)
		{
			label.setText(place.place);
			text.setText(place.address);
		}
		else
		{
			label.setText(resources.getText(R.string.twoje_miejsca_nieustalone));
			text.setText(resources.getText(R.string.twoje_miejsca_kliknij_by_edytowac));
		}
	}
	
	private void refreshPlaces(){
		synchronized (AppConfig.stateLock)
		{
			bindPlace(AppConfig.slotOne, R.id.twoje_miejsce_dom_miejscowosc, R.id.twoje_miejsce_dom_ulica);
			bindPlace(AppConfig.slotTwo, R.id.twoje_miejsce_praca_miejscowosc, R.id.twoje_miejsce_praca_ulica);
			bindPlace(AppConfig.slotThree, R.id.twoje_miejsce_ulubione_miejscowosc, R.id.twoje_miejsce_ulubione_ulica);	
		}
	}
	
	// ignores clicks that follow the last accepted one too quickly
	private boolean isClickAllowed(){
		// Example: a click accepted at 10000 ms makes a tap at 10500 fail (500 < 750) and one at
		// 10800 pass. A rejected tap does not move lastClickTime, so it does not extend the
		// window.
		long now = SystemClock.elapsedRealtime();
		
		if((now - lastClickTime) < 750){
			return false;
		}
		
		lastClickTime = now;
		return true;
	}
	

	/**
	 * Builds the dialog for slot 1, 2 or 3. The title and icon are chosen by target, and both
	 * fields are limited by length resources. Save writes both fields into the slot; Delete clears
	 * it.
	 */
	private void showEditDialog(final int target)
	{
		editTarget = target;		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	final AlertDialogHelper helper = new AlertDialogHelper(getActivity(), builder, 5);		
    	helper.setTitleFromResource(target == 1 ? R.string.twoje_miejsce_zmiana_tytul_dom :
    		target == 2 ? R.string.twoje_miejsce_zmiana_tytul_praca :
    			R.string.twoje_miejsce_zmiana_tytul_ulubione);
    	
    	helper.setIconResource(target == 1 ? R.drawable.icon_dom :
    		target == 2 ? R.drawable.icon_praca :
    			R.drawable.icon_ulubione);
    	
		helper.setMessageFromResource(R.string.twoje_miejsce_zmiana_opis);
		
		helper.setInputType2(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		helper.setSecondInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		helper.setHintFromResource(R.string.twoje_miejsce_zmiana_hint_w1);
		helper.setSecondHintFromResource(R.string.twoje_miejsce_zmiana_hint_w2);
		helper.setMaxLength(resources.getInteger(R.integer.max_len_miasto));
		helper.setSecondMaxLength(resources.getInteger(R.integer.max_len_ulica));
		
		// The slot is chosen and its fields read under the lock. A set slot fills both inputs; an
		// unset one fills only the first input, with AppConfig.defaultCity.
		SavedPlace chosen = null;
		synchronized (AppConfig.stateLock)
		{
			chosen = AppConfig.slotOne;
			if (target == 2) chosen = AppConfig.slotTwo;
			if (target == 3) chosen = AppConfig.slotThree;
			if (chosen.enabled)
			{
				helper.setTextInput(chosen.place);
				helper.setSecondTextInput(chosen.address);
			}
			else
			{
				helper.setTextInput( AppConfig.defaultCity );
			}
		}
		
    	builder.setPositiveButton(resources.getText(R.string.zapisz),
    			new DialogInterface.OnClickListener() 
    				{ 
    					public void onClick(final DialogInterface dialog, int id) 
    					{
    						// Both inputs are read before the dialog is dismissed.
    						String place = helper.getTextInput();
    						String address = helper.getSecondTextInput();

    						dialog.dismiss();
    						synchronized (AppConfig.stateLock)
    	  	    				{
    	  	    					if (editTarget == 2)
    	  	    					{
    	  	    						AppConfig.slotTwo.savePlace(place, address);
    	  	    					}
    	  	    					else if (editTarget == 3)
    	  	    					{
    	  	    						AppConfig.slotThree.savePlace(place, address);
    	  	    					}
    	  	    					else
    	  	    					{
    	  	    						AppConfig.slotOne.savePlace(place, address);
    	  	    					}
    	  	    				}
    						// Rebinds all three rows so the saved text shows at once.
    						refreshPlaces();
    					}
 			});
    	
    	builder.setNegativeButton(resources.getText(R.string.anuluj),
           new DialogInterface.OnClickListener() 
           {
        	   public void onClick(DialogInterface dialog, int id) 
        	   {                
        		   dialog.cancel();               
        	   }
           });         	
    	
    	// Delete is offered only for a slot that is already set.
    	if (chosen.enabled)
        	{
	        	builder.setNeutralButton(resources.getText(R.string.usun),
	            	new DialogInterface.OnClickListener() 
	            	{ 
	            		public void onClick(DialogInterface dialog, int id) 
	            		{                	   
	            			dialog.cancel();               
	            			if (editTarget == 2)
	            			{
	            				AppConfig.slotTwo.clear();
	            			}
	            			else if (editTarget == 3)
	            			{
	            				AppConfig.slotThree.clear();
	            			}
	            			else
	            			{
	            				AppConfig.slotOne.clear();
	            			}
	            			refreshPlaces();
	            		}
	            	});
    		}
    	
    	// Kept so onPause can dismiss it.
    	dialog =  helper.buildAndShow();
	}
	    	
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		
		((MainActivity) getActivity()).setPanelVisibility(View.GONE);
		rootView = inflater.inflate(R.layout.twoje_miejsca, container, false);		
		resources = getResources();
		
		refreshPlaces();
		((LinearLayout) rootView.findViewById(R.id.twoje_miejsca_dom)).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(isClickAllowed()){
					showEditDialog(1);
				}
			}
		});
		
		((LinearLayout) rootView.findViewById(R.id.twoje_miejsca_praca)).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(isClickAllowed()){
					showEditDialog(2);
				}
			}
		});
		
		((LinearLayout) rootView.findViewById(R.id.twoje_miejsca_ulubione)).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(isClickAllowed()){
					showEditDialog(3);
				}
			}
		});
		
		((Button) rootView.findViewById(R.id.button_wyjscie)).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).closeFragment();	
			}
		});
		       
        return rootView;
    }
	
	
	@Override
	public void onPause(){
		super.onPause();
		// Dismisses and drops the edit dialog when the fragment pauses.
		if(dialog!=null){
			dialog.dismiss();
			dialog = null;
		}		
	}
}
