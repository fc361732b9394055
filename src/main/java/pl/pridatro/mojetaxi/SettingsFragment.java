/*
 * Shows the app's settings screen from an XML preference resource and wires its entries to
 * actions: opening the places view and an info activity, opening the store page for a rating, and
 * picking the app language from those enabled in AppConfig.languageMask. Choosing a language
 * stores it, applies it, then refreshes the menu texts and the preference titles and summaries in
 * place. While resumed, the fragment listens for shared-preference changes and copies the sound,
 * vibration, trip-rating and arrival-time checkboxes into AppConfig flags. Any dialog it opens is
 * kept in one field so onPause() can close it.
 */
package pl.pridatro.mojetaxi;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;

import java.util.ArrayList;
import java.util.List;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;

/**
 * Mirrors checkbox changes into AppConfig flags. It listens only between onResume() and onPause(), where it
 * registers and unregisters itself.
 */
public class SettingsFragment extends android.support.v7.preference.PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Holds the dialog created last, from either the language picker or the travel-time info. onPause()
     * dismisses it.
     */
    private android.support.v7.app.AlertDialog dialog = null;
    private CharSequence[] languageNames = null;

    /**
     * Stores the dialog in the shared field so onPause() can dismiss it. It replaces any dialog held
     * before.
     */
    private void showTravelTimeInfoDialog()
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this.getContext());
        AlertDialogHelper alertDialogHelper = new AlertDialogHelper(this.getActivity(), builder, 1);
        alertDialogHelper.setTitleFromResource(R.string.ustawienia_czas_dojazdu_info_title);
        alertDialogHelper.setMessageFromResource(R.string.ustawienia_czas_dojazdu_info_uwaga_osm);
        alertDialogHelper.setIconResource(R.drawable.icon_orange_warning);

        // Not cancelable, so the back key or a tap outside does not close it; only the OK button
        // or onPause() dismisses it.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // This dismisses through the callback's own parameter, which shadows the field of
                // the same name.
                dialog.dismiss();
            }
        });
        this.dialog = alertDialogHelper.buildAndShow();
    }

    /**
     * Casts the host to MainActivity here and in the click handlers, so this fragment only works
     * inside that activity.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey)
    {
        ((MainActivity)this.getActivity()).setActiveMenu(8);
        // Every findPreference() call below needs this XML loaded first. Each lookup assumes its
        // key exists in R.xml.preferences, because the result is used at once.
        this.addPreferencesFromResource(R.xml.preferences);

        // Set TELEFON summary to host
        Preference editTextPref = this.findPreference(this.getString(R.string.prefs_key_nr_telefonu));
        // The phone-number entry shows AppConfig.host as its summary. updatePreferenceSummaries()
        // later sets only this entry's title, so the summary stays.
        editTextPref.setSummary(AppConfig.host);
        // Disable the travel time preference below API 9
        if(Build.VERSION.SDK_INT < 9)
        {
            editTextPref = this.findPreference(this.getString(R.string.prefs_key_czas_dojazdu));
            editTextPref.setEnabled(false);
        }

        editTextPref = this.findPreference(this.getString(R.string.prefs_key_jezyk_aplikacji));
        if (AppConfig.languageMask == 0)  // bit mask of available languages, 0 when there is no choice
        {   //SINGLE_LANGUAGE
            editTextPref.setEnabled(false);
        }
        else
        {   //MULTI_LANGUAGE
            // Only when the mask has bits set does tapping the entry open the language picker;
            // returning true marks the click as handled.
            editTextPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    showLanguageDialog();
                    return true;
                }
            });

            // The summary shows the current language name. In a single-language build the entry
            // keeps whatever summary the XML gives it.
            this.updateLanguagePreferenceSummary();
        }

        editTextPref = this.findPreference(this.getString(R.string.prefs_key_twoje_miejsca));
        // Navigation to the saved places is handed to MainActivity.showPlaces().
        editTextPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                ((MainActivity)SettingsFragment.this.getActivity()).showPlaces();
                return true;
            }
        });

        editTextPref = this.findPreference(this.getString(R.string.prefs_key_o_aplikacji));
        editTextPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // Opens CDialogInfo as a separate activity, started through the fragment with
                // request code 0.
                Intent intent = new Intent(SettingsFragment.this.getActivity(), CDialogInfo.class);
                SettingsFragment.this.startActivityForResult(intent, 0);
                return true;
            }
        });

        editTextPref = this.findPreference(this.getString(R.string.prefs_key_ocen_aplikacje));
        editTextPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                openAppRating();
                return true;
            }
        });
    }

    public void openAppRating()
    {
        // The rating is marked as done under AppConfig.rateAppKey before either launch, so it is
        // stored whichever store link opens.
        AppConfig.setIntPref(AppConfig.rateAppKey, 1);

        // The market: scheme targets a store app, with this package's name as the id.
        Uri uri = Uri.parse("market://details?id=" + AppConfig.appContext.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store off the back stack once the user leaves it, and MULTIPLE_TASK
        // with NEW_DOCUMENT opens it in a task of its own.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try
        {
            this.startActivity(goToMarket);
        }
        catch (ActivityNotFoundException e)
        {
            // Used when no app handles market: links: the same package page over http, opened by
            // whatever handles web links.
            this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + AppConfig.appContext.getPackageName())));
        }
    }  // openAppRating()

    /**
     * Splits AppConfig.languageMask into its set bits, lowest first. For example, 37 (0b100101) gives
     * [1, 4, 32], and 0 gives an empty list. The loop stops once every set bit is cleared, so it
     * runs at most 32 times, even when bit 31 is set.
     */
    public List<Integer> getSelectedLanguageFlags()
    {
        List<Integer> list = new ArrayList<>();
        int bitMask = AppConfig.languageMask;
        int languageFlag = 1;
        while (bitMask != 0)
        {
            if ((bitMask & languageFlag) != 0)
            {
                list.add(languageFlag);
            }
            bitMask &= ~languageFlag;
            languageFlag <<= 1;
        }
        return list;
    }

    /**
     * Builds a single-choice list with one entry per set bit of AppConfig.languageMask, in bit
     * order, so list position i maps back to langFlags.get(i). With mask 0b000110 the entries are
     * English, then German, and if languageIndex is 4 the second entry is preselected.
     */
    public void showLanguageDialog()
    {
        int currLangIndex = -1;
        List<Integer> langFlags = getSelectedLanguageFlags();
        CharSequence[] langsToDisplay = new CharSequence[langFlags.size()];
        for (int i = 0; i < langFlags.size(); i++)
        {
            int flag = langFlags.get(i);
            // getSelectedLanguageFlags() starts at 1, so 0 never appears here. Flag 0 is matched
            // together with 1 as Polish, the same way as in updateLanguagePreferenceSummary().
            if ((flag == 0) || (flag == 1))
                langsToDisplay[i] = getResources().getText(R.string.lang_pl);
            else if (flag == 2)
                langsToDisplay[i] = getResources().getText(R.string.lang_en);
            else if (flag == 4)
                langsToDisplay[i] = getResources().getText(R.string.lang_de);
            else if (flag == 8)
                langsToDisplay[i] = getResources().getText(R.string.lang_fr);
            else if (flag == 16)
                langsToDisplay[i] = getResources().getText(R.string.lang_it);
            else if (flag == 32)
                langsToDisplay[i] = getResources().getText(R.string.lang_ru);
        }
        // currLangIndex stays -1 when AppConfig.languageIndex matches none of the available flags.
        for (int i = 0; i < langFlags.size(); i++)
        {
            if (langFlags.get(i) == AppConfig.languageIndex)
            {
                currLangIndex = i;
                break;
            }
        }

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this.getActivity());
        // A checked index of -1 shows the list with no item selected.
        builder.setSingleChoiceItems(langsToDisplay, currLangIndex, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Stores the chosen flag, not its list position: picking the second entry in the
                // example above stores 4.
                AppConfig.languageIndex = langFlags.get(which);
                AppConfig.setIntPref(AppConfig.languageKey, AppConfig.languageIndex);
                // applyLanguage() runs before the menu and the summaries are refreshed, so their
                // texts are fetched from resources after the language change has been applied.
                AppConfig.applyLanguage();
                ((MainActivity)SettingsFragment.this.getActivity()).updateMenuTexts();
                SettingsFragment.this.updateLanguagePreferenceSummary();
                SettingsFragment.this.updatePreferenceSummaries();

                // The field already holds this dialog, because it is assigned at creation before
                // show(), so a tap here can close it.
                SettingsFragment.this.dialog.dismiss();
            }
        });
        // Assigned before show() so that both the click handler and onPause() can reach it; any
        // earlier dialog reference is replaced.
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Maps the AppConfig.languageIndex flag to a name the same way showLanguageDialog() labels its
     * entries, with 0 treated like 1. Any other value leaves the summary unchanged.
     */
    void updateLanguagePreferenceSummary()
    {
        Preference editTextPref = this.findPreference(this.getString(R.string.prefs_key_jezyk_aplikacji));
        if ((AppConfig.languageIndex == 0) || (AppConfig.languageIndex == 1))
            editTextPref.setSummary(getResources().getText(R.string.lang_pl));
        else if (AppConfig.languageIndex == 2)
            editTextPref.setSummary(getResources().getText(R.string.lang_en));
        else if (AppConfig.languageIndex == 4)
            editTextPref.setSummary(getResources().getText(R.string.lang_de));
        else if (AppConfig.languageIndex == 8)
            editTextPref.setSummary(getResources().getText(R.string.lang_fr));
        else if (AppConfig.languageIndex == 16)
            editTextPref.setSummary(getResources().getText(R.string.lang_it));
        else if (AppConfig.languageIndex == 32)
            editTextPref.setSummary(getResources().getText(R.string.lang_ru));
    }

    /**
     * Fetches titles and summaries from resources again for entries already on screen, so a
     * language change shows without rebuilding the screen. The phone number keeps its host
     * summary, and the language entry keeps the summary set by updateLanguagePreferenceSummary().
     */
    public void updatePreferenceSummaries()
    {
        Preference pref = this.findPreference(this.getString(R.string.prefs_key_nr_telefonu));
        pref.setTitle(getResources().getText(R.string.ustawienia_twoj_numer_telefonu));
        pref = this.findPreference(this.getString(R.string.prefs_key_dzwiek));
        pref.setTitle(getResources().getText(R.string.ustawienia_dzwiek));
        pref.setSummary(getResources().getText(R.string.ustawienia_dzwiek_opis));
        pref = this.findPreference(this.getString(R.string.prefs_key_wibracja));
        pref.setTitle(getResources().getText(R.string.ustawienia_wibracja));
        pref.setSummary(getResources().getText(R.string.ustawienia_wibracja_opis));
        pref = this.findPreference(this.getString(R.string.prefs_key_czas_dojazdu));
        pref.setTitle(getResources().getText(R.string.ustawienia_czas_dojazdu));
        pref.setSummary(getResources().getText(R.string.ustawienia_czas_dojazdu_opis));
        pref = this.findPreference(this.getString(R.string.prefs_key_twoje_miejsca));
        pref.setTitle(getResources().getText(R.string.ustawienia_twoje_miejsca));
        pref.setSummary(getResources().getText(R.string.ustawienia_twoje_miejsca_opis));
        pref = this.findPreference(this.getString(R.string.prefs_key_ocena));
        pref.setTitle(getResources().getText(R.string.ustawienia_ocena));
        pref.setSummary(getResources().getText(R.string.ustawienia_ocena_opis));
        pref = this.findPreference(this.getString(R.string.prefs_key_jezyk_aplikacji));
        pref.setTitle(getResources().getText(R.string.ustawienia_jezyk_aplikacji));
        pref = this.findPreference(this.getString(R.string.prefs_key_ocen_aplikacje));
        pref.setTitle(getResources().getText(R.string.ustawienia_ocen_aplikacje));
        pref.setSummary(getResources().getText(R.string.ustawienia_ocen_aplikacje_opis));
        pref = this.findPreference(this.getString(R.string.prefs_key_o_aplikacji));
        pref.setTitle(getResources().getText(R.string.ustawienia_o_aplikacji));
        pref.setSummary(getResources().getText(R.string.ustawienia_o_aplikacji_opis));
    }

    /**
     * Runs after a value is written. Each branch reads the new state back from the
     * CheckBoxPreference on screen, not from prefs.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        // Each handled key copies the checkbox state into an AppConfig flag. Any other key is
        // ignored.
        if (key.equals(AppConfig.soundKey))
        {
            Preference preference = this.findPreference(key);
            // A preference under one of these keys that is not a checkbox is skipped, and its
            // AppConfig flag keeps its old value.
            if (preference instanceof CheckBoxPreference)
            {
                CheckBoxPreference ckPref = (CheckBoxPreference) preference;
                if (ckPref != null)
                    if (ckPref.isChecked())
                        AppConfig.soundEnabled = true;
                    else
                        AppConfig.soundEnabled = false;
            }
        }
        else if (key.equals(AppConfig.vibrationKey))
        {
            Preference preference = this.findPreference(key);
            if (preference instanceof CheckBoxPreference)
            {
                CheckBoxPreference ckPref = (CheckBoxPreference) preference;
                if (ckPref != null)
                    if (ckPref.isChecked())
                        AppConfig.vibrationEnabled = true;
                    else
                        AppConfig.vibrationEnabled = false;
            }
        }
        else if (key.equals(AppConfig.rateTripKey))
        {
            Preference preference = this.findPreference(key);
            if (preference instanceof CheckBoxPreference)
            {
                CheckBoxPreference ckPref = (CheckBoxPreference) preference;
                if (ckPref != null)
                    if (ckPref.isChecked())
                    {
                        AppConfig.ratingEnabled = true;
                        // Enabling trip rating also stores a fixed long under
                        // AppConfig.rateTripTimeKey; disabling it leaves that stored value as it
                        // is.
                        AppConfig.setLongPref(AppConfig.rateTripTimeKey, 12345678L);
                    }
                    else
                        AppConfig.ratingEnabled = false;
            }
        }
        else if (key.equals(AppConfig.arrivalTimeKey))
        {
            Preference preference = this.findPreference(key);
            if (preference instanceof CheckBoxPreference)
            {
                CheckBoxPreference ckPref = (CheckBoxPreference) preference;
                if (ckPref != null)
                    if (ckPref.isChecked())
                    {
                        AppConfig.showArrivalTime = true;
                        // The warning dialog appears each time the box becomes checked, never when
                        // it is unchecked.
                        showTravelTimeInfoDialog();
                    }
                    else
                        AppConfig.showArrivalTime = false;
            }
        }
    }

    @Override
    public void onResume()
    {
        // The listener is registered after super.onResume(), so only changes made while this
        // screen is active reach onSharedPreferenceChanged().
        super.onResume();
        // Registered here and unregistered in onPause(), so changes made while the fragment is paused
        // are not mirrored.
        this.getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Unregistering mirrors onResume(), so no callbacks arrive while the fragment is paused.
        this.getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        // Closing the last dialog here keeps it from staying on screen over a paused fragment;
        // dialogs that were replaced in the field are not reached.
        if (dialog != null)
            dialog.dismiss();
    }
}
