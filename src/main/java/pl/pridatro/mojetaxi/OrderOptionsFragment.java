/*
 * Builds the screen where the user picks extra taxi order options, and writes the choices back to
 * the activity's order. onCreateView shows only the option rows enabled in AppConfig, fills in
 * configured titles, notes and icons, then loads the order's flags, remarks and passenger count
 * into the fragment's fields. Taps toggle bits in optionFlags or switch the passenger-count and
 * service-standard choices on and off; every change is redrawn through refreshOptionViews and the
 * two update*View methods. Confirm passes optionFlags, the trimmed remarks and passengerIndex to
 * MainActivity.setOrderOptions, while cancel passes zero and empty values; both then call
 * replaceNewOrder.
 */
package pl.pridatro.mojetaxi;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Map;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;

public class OrderOptionsFragment extends Fragment
{
    /*
     * GUI controls
     */
    private EditText notesEditText;

    /**
     * Clickable rows, one per option; each row starts hidden and is shown only if AppConfig
     * enables it.
     */
    private LinearLayout airConditioningOption;
    private LinearLayout animalTransportOption;
    private LinearLayout cablesOption;
    private LinearLayout cardPaymentOption;
    private LinearLayout tetherOption;
    private LinearLayout towbarOption;
    private LinearLayout combiOption;
    private LinearLayout vatInvoiceOption;
    private LinearLayout nonSmokerOption;
    private LinearLayout childSeatOption;
    private LinearLayout nonLpgOption;
    private LinearLayout largeTrunkOption;
    private LinearLayout vehicleTowOption;
    private LinearLayout voucherOption;
    private LinearLayout passengerCountOption;
    private LinearLayout serviceStandardOption;
    private LinearLayout extraAOption;
    private LinearLayout extraBOption;
    private LinearLayout extraCOption;

    /**
     * Text for the three configurable extra options; titles and notes come from AppConfig
     * key/value strings in onCreateView.
     */
    private TextView extraADescription;
    private TextView extraBDescription;
    private TextView extraCDescription;
    private TextView extraANote;
    private TextView extraBNote;
    private TextView extraCNote;

    /**
     * Also the focus target that hideKeyboard moves focus to, taking it away from the notes field.
     */
    private TextView airConditioningLabel;

    private Button cancelButton;
    private Button confirmButton;

    /**
     * Both bars are zero-based: passenger progress indexes AppConfig.vehicles, and service
     * progress is the service level minus one.
     */
    private SeekBar passengerSeekBar = null;
    private SeekBar serviceSeekBar = null;

    /**
     * Drawable ids for the extra options' icons; 0 means no icon was mapped, and updateOptionView
     * then leaves that row's icon and label untouched.
     */
    private int extraAIcon = 0;
    private int extraBIcon = 0;
    private int extraCIcon = 0;

    /*
     * internal adjustable values
     */
    private boolean passengerCountEnabled = false;
    /**
     * Whether the passenger-count and service-standard rows are switched on; their click handlers
     * turn the other one off, so a click never leaves both true.
     */
    private boolean serviceStandardEnabled = false;

    /*
     * selected values
     */
    int optionFlags = 0;
    /**
     * This holds a passenger count as returned by getMaxPassengers, not a seek bar position; 0
     * means no count chosen.
     */
    int passengerIndex = 0;

	/**
	 * Kept so the update methods can look up views; they need onCreateView to have run first.
	 */
	View rootView = null;
	
    /**
     * Flips the bits of mask in optionFlags, so a second tap on the same row undoes the first,
     * then redraws every option row.
     */
    private void toggleFlag(int mask)
    {
	    // Example: with optionFlags 0x102 and mask 0x100 the bit is set, so it is cleared and 0x2
	    // remains.
	    if ((optionFlags&mask) != 0)
		    optionFlags &= ~mask;
	    else
		    optionFlags |= mask;
	    
	    // Redraw must follow the flag change, because refreshOptionViews reads optionFlags to
	    // choose each row's highlight.
	    refreshOptionViews();
	    hideKeyboard();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	// Assumes the host is MainActivity; the order, setOrderOptions and replaceNewOrder all
    	// come from it.
    	MainActivity activity = (MainActivity)getActivity();
    	activity.setActiveMenu(1);
    	
        rootView = inflater.inflate(R.layout.zamowienie_opcje, container, false);

        notesEditText = (EditText)rootView.findViewById(R.id.zamowienie_uwagi_editText);

        airConditioningOption = (LinearLayout) rootView.findViewById(R.id.zamowienie_opcja_klimatyzacja);
        animalTransportOption = (LinearLayout) rootView.findViewById(R.id.zamowienie_opcja_przewoz_zwierzat);
        cablesOption = (LinearLayout) rootView.findViewById(R.id.zamowienie_opcja_przewody);
        cardPaymentOption = (LinearLayout) rootView.findViewById(R.id.zamowienie_opcja_platnosc_karta);
        tetherOption = (LinearLayout) rootView.findViewById(R.id.zamowienie_opcja_linka);
        towbarOption = (LinearLayout) rootView.findViewById(R.id.zamowienie_opcja_hak);
        combiOption = (LinearLayout) rootView.findViewById(R.id.zamowienie_opcja_kombi);
        vatInvoiceOption = (LinearLayout) rootView.findViewById(R.id.zamowienie_opcja_faktura_vat);
        nonSmokerOption = (LinearLayout) rootView.findViewById(R.id.zamowienie_opcja_dla_niepalacych);
        childSeatOption = (LinearLayout) rootView.findViewById(R.id.zamowienie_opcja_fotelik);
        nonLpgOption = (LinearLayout) rootView.findViewById(R.id.zamowienie_opcja_nie_lpg);
        largeTrunkOption = (LinearLayout) rootView.findViewById(R.id.zamowienie_opcja_duzy_bagaznik);
        vehicleTowOption = (LinearLayout) rootView.findViewById(R.id.zamowienie_opcja_odprowadzenie_pojazdu);
        voucherOption = (LinearLayout) rootView.findViewById(R.id.zamowienie_opcja_voucher);
        passengerCountOption = (LinearLayout) rootView.findViewById(R.id.zamowienie_opcja_liczba_pasazerow);
        serviceStandardOption = (LinearLayout) rootView.findViewById(R.id.zamowienie_opcja_standard_obslugi);
        extraAOption = (LinearLayout) rootView.findViewById(R.id.zamowienie_opcja_extra_a);
        extraBOption = (LinearLayout) rootView.findViewById(R.id.zamowienie_opcja_extra_b);
        extraCOption = (LinearLayout) rootView.findViewById(R.id.zamowienie_opcja_extra_c);

        passengerSeekBar = (SeekBar) rootView.findViewById(R.id.zamowienie_opcja_liczba_pasazerow_seek);
        serviceSeekBar = (SeekBar) rootView.findViewById(R.id.zamowienie_opcja_standard_obslugi_seek);

        extraADescription = (TextView) rootView.findViewById(R.id.zamowienie_opcja_extra_a_opis);
        extraBDescription = (TextView) rootView.findViewById(R.id.zamowienie_opcja_extra_b_opis);
        extraCDescription = (TextView) rootView.findViewById(R.id.zamowienie_opcja_extra_c_opis);
        extraANote = (TextView) rootView.findViewById(R.id.zamowienie_opcja_extra_a_uwaga);
        extraBNote = (TextView) rootView.findViewById(R.id.zamowienie_opcja_extra_b_uwaga);
        extraCNote = (TextView) rootView.findViewById(R.id.zamowienie_opcja_extra_c_uwaga);

        cancelButton = (Button)rootView.findViewById(R.id.zamowienie_button_anuluj);
        confirmButton = (Button)rootView.findViewById(R.id.zamowienie_button_opcje_ok);

        airConditioningLabel = (TextView) rootView.findViewById(R.id.zamowienie_opcja_klimatyzacja_opis);

        // Every row is hidden first, so only rows whose key is present in AppConfig.shownOptions
        // become visible below.
        airConditioningOption.setVisibility(View.GONE);
        animalTransportOption.setVisibility(View.GONE);
        cablesOption.setVisibility(View.GONE);
        cardPaymentOption.setVisibility(View.GONE);
        tetherOption.setVisibility(View.GONE);
        towbarOption.setVisibility(View.GONE);
        combiOption.setVisibility(View.GONE);
        vatInvoiceOption.setVisibility(View.GONE);
        nonSmokerOption.setVisibility(View.GONE);
        childSeatOption.setVisibility(View.GONE);
        nonLpgOption.setVisibility(View.GONE);
        largeTrunkOption.setVisibility(View.GONE);
        vehicleTowOption.setVisibility(View.GONE);
        voucherOption.setVisibility(View.GONE);
        passengerCountOption.setVisibility(View.GONE);
        serviceStandardOption.setVisibility(View.GONE);
        extraAOption.setVisibility(View.GONE);
        extraBOption.setVisibility(View.GONE);
        extraCOption.setVisibility(View.GONE);

        if (AppConfig.shownOptions.indexOf("klimatyzacja") >= 0) airConditioningOption.setVisibility(View.VISIBLE);
        if (AppConfig.shownOptions.indexOf("psy") >= 0) animalTransportOption.setVisibility(View.VISIBLE);
        if (AppConfig.shownOptions.indexOf("przewody") >= 0) cablesOption.setVisibility(View.VISIBLE);
        if (AppConfig.shownOptions.indexOf("karty") >= 0) cardPaymentOption.setVisibility(View.VISIBLE);
        if (AppConfig.shownOptions.indexOf("linka") >= 0) tetherOption.setVisibility(View.VISIBLE);
        if (AppConfig.shownOptions.indexOf("hak") >= 0) towbarOption.setVisibility(View.VISIBLE);
        if (AppConfig.shownOptions.indexOf("kombi") >= 0) combiOption.setVisibility(View.VISIBLE);
        if (AppConfig.shownOptions.indexOf("faktura") >= 0) vatInvoiceOption.setVisibility(View.VISIBLE);
        if (AppConfig.shownOptions.indexOf("niepalacy") >= 0) nonSmokerOption.setVisibility(View.VISIBLE);
        if (AppConfig.shownOptions.indexOf("fotelik") >= 0) childSeatOption.setVisibility(View.VISIBLE);
        if (AppConfig.shownOptions.indexOf("nie_gaz") >= 0) nonLpgOption.setVisibility(View.VISIBLE);
        if (AppConfig.shownOptions.indexOf("bagaznik") >= 0) largeTrunkOption.setVisibility(View.VISIBLE);
        if (AppConfig.shownOptions.indexOf("odprowadzanie") >= 0) vehicleTowOption.setVisibility(View.VISIBLE);
        if (AppConfig.shownOptions.indexOf("voucher") >= 0) voucherOption.setVisibility(View.VISIBLE);
        // The passenger row also needs at least one configured vehicle, since updatePassengerView
        // reads vehicle 0.
        if (AppConfig.shownOptions.indexOf("van") >= 0)
        	if (AppConfig.vehicles.getSize() > 0) passengerCountOption.setVisibility(View.VISIBLE);
        // Likewise the service row needs at least one configured service standard to name.
        if (AppConfig.shownOptions.indexOf("standard") >= 0)
        	if (AppConfig.serviceStandards.getSize() > 0) serviceStandardOption.setVisibility(View.VISIBLE);
        if (AppConfig.shownOptions.indexOf("extra_a") >= 0) extraAOption.setVisibility(View.VISIBLE);
        if (AppConfig.shownOptions.indexOf("extra_b") >= 0) extraBOption.setVisibility(View.VISIBLE);
        if (AppConfig.shownOptions.indexOf("extra_c") >= 0) extraCOption.setVisibility(View.VISIBLE);

        // titles of the extra options
        Map<String,String> params = KeyValueParser.parseParams(AppConfig.extraOptionTitles.toString());

        // Keys other than the three extra ones are ignored; a repeated key would leave the last
        // value parsed.
        for (Map.Entry<String,String> entry : params.entrySet())
        {
        	String key = entry.getKey();
        	String title = entry.getValue();

        	if (key.equals("extra_a"))
			{
				extraADescription.setText(title);
				// The title is also stored in AppConfig, where other code can read it outside this
				// screen.
				AppConfig.extraATitle = title;
			}

        	if (key.equals("extra_b"))
        	{
        		extraBDescription.setText(title);
        		AppConfig.extraBTitle = title;
        	}

        	if (key.equals("extra_c"))
        	{
        		extraCDescription.setText(title);
        		AppConfig.extraCTitle = title;
        	}
        }

        // notes shown under the options
        params = KeyValueParser.parseParams(AppConfig.optionNotes.toString());

        // Setting a note also makes its view visible; extras without a note keep the layout's
        // default visibility.
        for (Map.Entry<String,String> entry : params.entrySet())
        {
        	String key = entry.getKey();
        	String note = entry.getValue();

        	if (key.equals("extra_a"))
            {
            	extraANote.setText(note);
            	extraANote.setVisibility(View.VISIBLE);
            }

            if (key.equals("extra_b"))
        	{
        		extraBNote.setText(note);
        		extraBNote.setVisibility(View.VISIBLE);
        	}

            if (key.equals("extra_c"))
        	{
            	extraCNote.setText(note);
            	extraCNote.setVisibility(View.VISIBLE);
        	}

        	// The kombi note view is looked up only here, as it has no field.
        	if (key.equals("kombi"))
        	{
        		TextView kombiNote = (TextView) rootView.findViewById(R.id.zamowienie_opcja_kombi_uwaga);

        		kombiNote.setText(note);
        		kombiNote.setVisibility(View.VISIBLE);
        	}
        }
        
        // icons of the extra options
        params = KeyValueParser.parseParams(AppConfig.extraOptionIcons.toString());
        
        // Icon names are mapped to drawables; only "liczba_pasazerow" is recognised, and any other
        // name gives 0.
        for (Map.Entry<String,String> entry : params.entrySet())
        {
        	String key = entry.getKey();
        	String icon = entry.getValue();
        	
        	int res = 0;
        	if (icon.equals("liczba_pasazerow"))
        	{
        		res = R.drawable.icon_extra_liczba_pasazerow;
        	}
        	
        	// Only extra_a has its image set right away; the extra B and C icons are drawn later
        	// by refreshOptionViews from the stored ids.
        	ImageView image = null;
        	if (key.equals("extra_a"))
        	{
        		image = (ImageView) rootView.findViewById(R.id.zamowienie_opcja_extra_a_ikonka);
        		extraAIcon = res;
        	}
        	if (key.equals("extra_b"))
        	{
        		extraBIcon = res;
        	}
        	if (key.equals("extra_c"))
        	{
        		extraCIcon = res;
        	}
        	
        	if (image != null) image.setImageResource(res);
        }
        
    	// The order's saved choices are loaded before the seek bars are set up, because their
    	// enabled state is derived from optionFlags and passengerIndex.
    	TaxiOrder order = activity.getOrder(); 
    	
    	optionFlags = order.serviceFlags;
    	notesEditText.setText(order.remarks);
    	passengerIndex = order.vanCount;
    	

        // Seek bars are prepared only for rows that are shown, so a hidden row keeps its enabled
        // flag false and its value is dropped on confirm.
        if (passengerCountOption.getVisibility() == View.VISIBLE)
        	updatePassengerSeekBar();
        
        if (serviceStandardOption.getVisibility() == View.VISIBLE)
        	updateServiceSeekBar();


        // Run after the seek bar setup so the passenger and service icons reflect the enabled
        // state just derived.
        refreshOptionViews();

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
			
			@Override
			public void onClick(View v)
			{
				hideKeyboard();
				
				MainActivity activity = (MainActivity)getActivity();
				// Cancel clears the order's options: no flags, empty remarks and no passenger
				// count.
				activity.setOrderOptions(0, "", 0);
				activity.replaceNewOrder();
			}
		});

        confirmButton.setOnClickListener(new View.OnClickListener()
        {

			@Override
			public void onClick(View v)
			{
		    	hideKeyboard();

                // Switched-off choices are cleared here, so passengerIndex is 0 and the service
                // bits 20-21 are empty unless their rows are enabled.
                if (!passengerCountEnabled) passengerIndex = 0;
                if (!serviceStandardEnabled) optionFlags &= ~0x300000;

                // Leading and trailing spaces are dropped, so whitespace-only notes become an
                // empty string.
                String remarks = notesEditText.getText().toString().trim();
                
                MainActivity activity = (MainActivity)getActivity();
                activity.setOrderOptions(optionFlags, remarks, passengerIndex);
                activity.replaceNewOrder();
			}
		});
        
        notesEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) hideKeyboard();
            }
        });
        
        // Each mask passed to toggleFlag below matches the bit that refreshOptionViews tests for
        // the same row, for example 2 here and 0x2 there, 256 and 0x100 for animal transport.
        airConditioningOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlag(2);
            }
        });
        
        animalTransportOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlag(256);
            }
        });
        
        cardPaymentOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlag(4096);
            }
        });
        
        childSeatOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlag(524288);
            }
        });
        
        nonSmokerOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlag(262144);
            }
        });
        
        largeTrunkOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlag(8388608);
            }
        });
        
        combiOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlag(8192);
            }
        });
        
        vatInvoiceOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlag(65536);
            }
        });

        nonLpgOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlag(4194304);
            }
        });

        vehicleTowOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlag(16777216);
            }
        });
        
        voucherOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlag(33554432);
            }
        });
        
        cablesOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlag(16);
            }
        });
        
        tetherOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlag(128);
            }
        });
        
        towbarOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlag(64);
            }
        });

        extraAOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlag(67108864);
            }
        });
        extraBOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlag(134217728);
            }
        });
        extraCOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlag(268435456);
            }
        });
        // passenger count and service standard exclude each other
        passengerCountOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is redrawn before the exclusion check so its own seek bar and texts
                // update first.
                passengerCountEnabled = !passengerCountEnabled;

                updatePassengerView();

                // Turning on passenger count turns off the service standard, so at most one of the
                // two is sent.
                if (passengerCountEnabled && serviceStandardEnabled) {
                    serviceStandardEnabled = false;
                    updateServiceView();
                }

                refreshOptionViews();
                hideKeyboard();
            }
        });
        
        // Listeners are registered after the initial setProgress calls above, so those calls do
        // not trigger this handler.
        passengerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser)
			{
				// Seek bar position is converted to a passenger count. updatePassengerView
				// converts it back with indexOfMaxPassengers and sets the same progress. An
				// unchanged progress does not fire this callback again, which ends the round trip.
				passengerIndex = AppConfig.vehicles.getMaxPassengers(progress);
				updatePassengerView();
			}
		});

        serviceStandardOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
	            // Mirrors the passenger row: enabling the service standard disables passenger
	            // count.
	            serviceStandardEnabled = !serviceStandardEnabled;

                updateServiceView();

                if (serviceStandardEnabled && passengerCountEnabled) {
                    passengerCountEnabled = false;
                    updatePassengerView();
                }

	            refreshOptionViews();
                hideKeyboard();
            }
        });

        serviceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is zero-based but levels start at 1; example: progress 1 stores level
                // 2, which sets 0x200000 in optionFlags.
                optionFlags = encodeServiceLevel(optionFlags, progress + 1);
                updateServiceView();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        
        
        return rootView;
    }

    private void updatePassengerSeekBar() {
        // With N vehicles progress runs 0 to N-1; an empty list leaves max at 0.
        passengerSeekBar.setMax(AppConfig.vehicles.getSize() > 0 ? AppConfig.vehicles.getSize() - 1 : 0);
        // Passenger count counts as chosen only when the saved count reaches the minimum
        // getMinPassengers reports, so a saved 0 normally starts the row disabled.
        passengerCountEnabled = (passengerIndex >= AppConfig.vehicles.getMinPassengers());
        updatePassengerView();
    }

    private void updateServiceSeekBar() {
        serviceSeekBar.setMax(AppConfig.serviceStandards.getSize() > 0 ? AppConfig.serviceStandards.getSize() - 1 : 0);
        // The service row starts enabled when any bit of the two-bit level field is set.
        serviceStandardEnabled = ((optionFlags & 0x300000) != 0);
        updateServiceView();
    }

    private void updatePassengerView() {
        Resources res = getResources();

        // Disabled: the bar is hidden; with exactly one vehicle its count and details are still
        // shown, otherwise only the plain label.
        if (!passengerCountEnabled) {
            passengerSeekBar.setVisibility(View.GONE);

            if (AppConfig.vehicles.getSize() == 1) {
                TextView text = (TextView)rootView.findViewById(R.id.zamowienie_opcja_liczba_pasazerow_opis);

                text.setText(res.getText(R.string.zamowienie_static_van) + " " + AppConfig.vehicles.getMaxPassengers(0));
                text.setVisibility(View.VISIBLE);

                TextView note = (TextView)rootView.findViewById(R.id.zamowienie_opcja_liczba_pasazerow_uwaga);
                Vehicle vehicle = AppConfig.vehicles.getVehicle(0);
                String s = vehicle.getDescription();
                String s2 = vehicle.getName();

                // Joins description and name with ". " only when both are non-empty; example:
                // "Van" and "Sprinter" give "Van. Sprinter", while an empty description gives
                // "Sprinter".
                String a = (s.length() > 0 && s2.length() > 0) ? s + ". " : s;
                a += s2;

                note.setText(a);
                note.setVisibility((a.length() > 0) ? View.VISIBLE : View.GONE);
            } else {
                TextView text = (TextView)rootView.findViewById(R.id.zamowienie_opcja_liczba_pasazerow_opis);
                text.setText(getString(R.string.zamowienie_static_van));

                TextView note = (TextView)rootView.findViewById(R.id.zamowienie_opcja_liczba_pasazerow_uwaga);
                note.setVisibility(View.GONE);
            }
        } else {
            // No count yet: defaults to vehicle 0's passenger count.
            if (passengerIndex == 0) passengerIndex = AppConfig.vehicles.getMaxPassengers(0);
            // The stored count is turned back into a bar position; a count that matches no vehicle
            // falls back to vehicle 0.
            int pos = AppConfig.vehicles.indexOfMaxPassengers(passengerIndex);

            if (pos < 0) {
                passengerIndex = AppConfig.vehicles.getMaxPassengers(0);
                pos = 0;
            }

            passengerSeekBar.setProgress(pos);
            // With a single vehicle there is nothing to choose, so the bar stays hidden while the
            // count and details still show.
            passengerSeekBar.setVisibility((AppConfig.vehicles.getSize() == 1) ? View.GONE : View.VISIBLE);

            TextView text = (TextView)rootView.findViewById(R.id.zamowienie_opcja_liczba_pasazerow_opis);
            text.setText(getString(R.string.zamowienie_static_van) + " " + passengerIndex);
            text.setVisibility(View.VISIBLE);

            TextView note = (TextView)rootView.findViewById(R.id.zamowienie_opcja_liczba_pasazerow_uwaga);
            Vehicle vehicle = AppConfig.vehicles.getVehicle(pos);
            String s = vehicle.getDescription();
            String s2 = vehicle.getName();

            String a = (s.length() > 0 && s2.length() > 0) ? s + ". " : s;
            a += s2;

            note.setText(a);
            note.setVisibility((a.length() > 0) ? View.VISIBLE : View.GONE);
        }
    }

    private void updateServiceView() {
        Resources res = getResources();

        // The level is read from bits 20-21 of optionFlags, so it can be 0 to 3.
        int index = decodeServiceLevel(optionFlags);

        // Clamped to the number of standards so that index - 1 below stays in range; example:
        // level 3 with two standards becomes 2.
        if (index > AppConfig.serviceStandards.getSize())
            index = AppConfig.serviceStandards.getSize();

        // An enabled row with no stored level is given level 1, which is written back into
        // optionFlags.
        if (serviceStandardEnabled && index == 0) {
            optionFlags = encodeServiceLevel(optionFlags, 1);
            index = 1;
        }

        if (!serviceStandardEnabled) {
            serviceSeekBar.setVisibility(View.GONE);

            // With one standard, its name and description show even while the row is off.
            if (AppConfig.serviceStandards.getSize() == 1) {
                TextView text = (TextView)rootView.findViewById(R.id.zamowienie_opcja_standard_obslugi_opis);

                text.setText(res.getText(R.string.zamowienie_static_standard_obslugi) + " '" + AppConfig.serviceStandards.getStandardName(0) + "'");
                text.setVisibility(View.VISIBLE);

                TextView note = (TextView)rootView.findViewById(R.id.zamowienie_opcja_standard_obslugi_uwaga);
                note.setText(AppConfig.serviceStandards.getStandardDescription(0));
                note.setVisibility(View.VISIBLE);
            } else {
                TextView text = (TextView)rootView.findViewById(R.id.zamowienie_opcja_standard_obslugi_opis);
                text.setText(res.getText(R.string.zamowienie_static_standard_obslugi));

                TextView note = (TextView)rootView.findViewById(R.id.zamowienie_opcja_standard_obslugi_uwaga);
                note.setVisibility(View.GONE);
            }
        } else {
            // Enabled with one standard: same texts as when disabled, but the row is highlighted
            // by refreshOptionViews.
            if (AppConfig.serviceStandards.getSize() == 1) {
	            serviceSeekBar.setVisibility(View.GONE);

                TextView text = (TextView)rootView.findViewById(R.id.zamowienie_opcja_standard_obslugi_opis);
                text.setText(res.getText(R.string.zamowienie_static_standard_obslugi) + " '" + AppConfig.serviceStandards.getStandardName(0) + "'");
                text.setVisibility(View.VISIBLE);

                TextView note = (TextView)rootView.findViewById(R.id.zamowienie_opcja_standard_obslugi_uwaga);
                note.setText(AppConfig.serviceStandards.getStandardDescription(0));
                note.setVisibility(View.VISIBLE);
            } else {
	            serviceSeekBar.setVisibility(View.VISIBLE);
	            // Setting progress from code fires the service bar listener, which re-encodes the
	            // same level and calls this method again; the progress is then unchanged, so no
	            // further callback follows.
	            serviceSeekBar.setProgress(index - 1);

                TextView text = (TextView)rootView.findViewById(R.id.zamowienie_opcja_standard_obslugi_opis);
                text.setText(res.getText(R.string.zamowienie_static_standard_obslugi_krotki) + " '" + AppConfig.serviceStandards.getStandardName(index - 1) + "'");

                TextView note = (TextView)rootView.findViewById(R.id.zamowienie_opcja_standard_obslugi_uwaga);
                note.setText(AppConfig.serviceStandards.getStandardDescription(index - 1));
                note.setVisibility(View.VISIBLE);
            }
        }
    }

    private void refreshOptionViews()
    {
    	// Each call passes the masked bit, so a non-zero value means selected; row masks and
    	// toggleFlag values must stay in step.
    	updateOptionView(optionFlags&0x2,R.id.zamowienie_opcja_klimatyzacja_ikonka,R.drawable.icon_klimatyzacja,R.id.zamowienie_opcja_klimatyzacja_opis);
    	updateOptionView(optionFlags&0x100,R.id.zamowienie_opcja_przewoz_zwierzat_ikonka,R.drawable.icon_zwierzeta,R.id.zamowienie_opcja_przewoz_zwierzat_opis);
    	updateOptionView(optionFlags&0x10,R.id.zamowienie_opcja_przewody_ikonka,R.drawable.icon_przewody,R.id.zamowienie_opcja_przewody_opis);
    	updateOptionView(optionFlags&0x1000,R.id.zamowienie_opcja_platnosc_karta_ikonka,R.drawable.icon_karta,R.id.zamowienie_opcja_platnosc_karta_opis);
    	updateOptionView(optionFlags&0x80,R.id.zamowienie_opcja_linka_ikonka,R.drawable.icon_linka,R.id.zamowienie_opcja_linka_opis);
    	updateOptionView(optionFlags&0x40,R.id.zamowienie_opcja_hak_ikonka,R.drawable.icon_hak,R.id.zamowienie_opcja_hak_opis);
    	updateOptionView(optionFlags&0x2000,R.id.zamowienie_opcja_kombi_ikonka,R.drawable.icon_kombi,R.id.zamowienie_opcja_kombi_opis);
    	updateOptionView(optionFlags&0x10000,R.id.zamowienie_opcja_faktura_vat_ikonka,R.drawable.icon_faktura,R.id.zamowienie_opcja_faktura_vat_opis);
    	updateOptionView(optionFlags&0x40000,R.id.zamowienie_opcja_dla_niepalacych_ikonka,R.drawable.icon_niepalacy,R.id.zamowienie_opcja_dla_niepalacych_opis);
    	updateOptionView(optionFlags&0x80000,R.id.zamowienie_opcja_fotelik_ikonka,R.drawable.icon_fotelik,R.id.zamowienie_opcja_fotelik_opis);
    	updateOptionView(optionFlags&0x400000,R.id.zamowienie_opcja_nie_lpg_ikonka,R.drawable.icon_nie_gaz,R.id.zamowienie_opcja_nie_lpg_opis);
    	updateOptionView(optionFlags&0x800000,R.id.zamowienie_opcja_duzy_bagaznik_ikonka,R.drawable.icon_bagaznik,R.id.zamowienie_opcja_duzy_bagaznik_opis);
        updateOptionView(optionFlags&0x1000000,R.id.zamowienie_opcja_odprowadzenie_pojazdu_ikonka,R.drawable.icon_odprowadzanie,R.id.zamowienie_opcja_odprowadzenie_pojazdu_opis);
        updateOptionView(optionFlags&0x2000000,R.id.zamowienie_opcja_voucher_ikonka,R.drawable.icon_voucher,R.id.zamowienie_opcja_voucher_opis);
        // These two rows are highlighted from their enabled flags, not from optionFlags bits.
        updateOptionView(passengerCountEnabled ? 1 : 0,R.id.zamowienie_opcja_liczba_pasazerow_ikonka,R.drawable.icon_extra_liczba_pasazerow,R.id.zamowienie_opcja_liczba_pasazerow_opis);
        updateOptionView(serviceStandardEnabled ? 1 : 0,R.id.zamowienie_opcja_standard_obslugi_ikonka,R.drawable.icon_standard_obslugi,R.id.zamowienie_opcja_standard_obslugi_opis);
        // Extra rows use the icon ids mapped in onCreateView; an id of 0 makes updateOptionView
        // skip the row.
        updateOptionView(optionFlags&0x4000000,R.id.zamowienie_opcja_extra_a_ikonka,extraAIcon,R.id.zamowienie_opcja_extra_a_opis);
        updateOptionView(optionFlags&0x8000000,R.id.zamowienie_opcja_extra_b_ikonka,extraBIcon,R.id.zamowienie_opcja_extra_b_opis);
        updateOptionView(optionFlags&0x10000000,R.id.zamowienie_opcja_extra_c_ikonka,extraCIcon,R.id.zamowienie_opcja_extra_c_opis);
    }
    
    /**
     * Draws one option row as selected or not: a non-zero requestOption gives a recoloured icon
     * and the color1 label, zero gives the plain bitmap and the color5 label.
     */
    private void updateOptionView(int requestOption, int iconResourceId, int drawableResourceId, int labelResourceId)
    {
    	// No drawable means no row to draw, so the label colour is left unchanged as well.
    	if (drawableResourceId == 0) return;
    	
    	boolean b = (requestOption != 0);
    	
    	ImageView icon = (ImageView) rootView.findViewById(iconResourceId);

        if (b) {
        	// inverts the icon and shifts it towards the accent colour
        	float[] color_transform = {
                    -1.0f, 0, 0, 0, 268.0f, //R
                    0,-1.0f, 0, 0, 48.0f, 	//G
                    0, 0,-1.0f, 0, 55.0f,	//B
                    0, 0, 0, 1.0f, 0};
        	
        	// The placeholder offsets in the matrix are replaced by color1's channels plus 33.
        	// With -1 on the diagonal each output channel is offset minus input, clamped to 0-255.
        	// Example: a red channel of 64 gives offset 97, so a black pixel becomes 97 and a
        	// white one 0.
        	int color = ContextCompat.getColor(getActivity(), R.color.color1);
        	float r = ((color >> 16) & 0xFF);
        	float g = ((color >> 8) & 0xFF);
        	float b1 = (color & 0xFF);
        	
        	r += 33.0f;
        	g += 33.0f;
        	b1 += 33.0f;
        	color_transform[4] = r;
        	color_transform[9] = g;
        	color_transform[14] = b1;
        	
        	Drawable d = getResources().getDrawable(drawableResourceId);
        	
        	// mutate() gives this drawable its own state, so the filter does not carry over to
        	// other uses of the same resource.
        	d.mutate().setColorFilter(new ColorMatrixColorFilter(color_transform));

            icon.setImageDrawable(d);
        } else {
        	// The unselected icon is decoded fresh from the resource, so no earlier colour filter
        	// remains on it.
        	icon.setImageBitmap(BitmapFactory.decodeResource(getResources(), drawableResourceId));
        }
        
        TextView label = (TextView) rootView.findViewById(labelResourceId);
        
        if (b) label.setTextColor(ContextCompat.getColor(getActivity(), R.color.color1));
          else label.setTextColor(ContextCompat.getColor(getActivity(), R.color.color5));
    }

    private void hideKeyboard()
    {
        // Moving focus off the notes field first; the keyboard is then hidden for the fragment's
        // window.
        airConditioningLabel.requestFocus();

        // Relies on getView(), so it can only run once onCreateView has returned the view; every
        // caller is a listener or a method reached from one.
        InputMethodManager inputManager = (InputMethodManager)getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    // the service level is kept in bits 20-21 of the option flags
    public static int encodeServiceLevel(int opts, int i) {
        // Shifts i left until n goes from 0x100000 down to 1, which takes 20 steps, putting i at
        // bit 20; example: level 2 becomes 0x200000.
        int n = 0x100000;

        while (n != 1) {
            n >>= 1;
            i <<= 1;
        }

        // Only bits 20-21 are replaced; every other option bit in opts is kept.
        opts = (opts & ~0x300000) | i;

        return opts;
    }

    public static int decodeServiceLevel(int opts) {
        // Keeps only bits 20-21 and shifts them down 20 places; example: 0x10300002 gives 3.
        opts &= 0x300000;
        int n = 0x100000;

        while (n != 1) {
            n >>= 1;
            opts >>= 1;
        }

        return opts;
    }
}
