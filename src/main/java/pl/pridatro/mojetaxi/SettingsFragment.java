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
 * Mirrors checkbox changes into AppData flags. It listens only between r() and s(), where it
 * registers and unregisters itself.
 */
public class SettingsFragment extends android.support.v7.preference.f implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Holds the dialog created last, from either the language picker or the travel-time info. s()
     * dismisses it.
     */
    private android.support.v7.app.b_2 dialog = null;
    private CharSequence[] languageNames = null;

    /**
     * Stores the dialog in the shared field so s() can dismiss it. It replaces any dialog held
     * before.
     */
    private void showTravelTimeInfoDialog()
    {
        android.support.v7.app.b_2.a_2 builder = new android.support.v7.app.b_2.a_2(this.k());
        AlertDialogHelper alertDialogHelper = new AlertDialogHelper(this.l(), builder, 1);
        alertDialogHelper.setTitle(R.string.ustawienia_czas_dojazdu_info_title);
        alertDialogHelper.setMessage(R.string.ustawienia_czas_dojazdu_info_uwaga_osm);
        alertDialogHelper.setIcon(R.drawable.icon_orange_warning);

        builder.a(false);
        builder.a(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
            }
        });
        this.dialog = alertDialogHelper.create();
    }

    @Override
    public void a(Bundle bundle, String rootKey)
    {
        ((MainActivity)this.l()).setActiveMenu(8);
        this.e(R.xml.preferences);

        // Set TELEFON summary to host
        Preference editTextPref = this.a(this.a(R.string.prefs_key_nr_telefonu));
        editTextPref.a(AppData.host);
        // Disable the travel time preference below API 9
        if(Build.VERSION.SDK_INT < 9)
        {
            editTextPref = this.a(this.a(R.string.prefs_key_czas_dojazdu));
            editTextPref.a(false);
        }

        editTextPref = this.a(this.a(R.string.prefs_key_jezyk_aplikacji));
        if (AppData.retryCount == 0)  // bit mask of available languages, 0 when there is no choice
        {   //SINGLE_LANGUAGE
            editTextPref.a(false);
        }
        else
        {   //MULTI_LANGUAGE
            editTextPref.a(new Preference.d()
            {
                @Override
                public boolean a(Preference preference)
                {
                    showLanguageDialog();
                    return true;
                }
            });

            this.updateLanguagePreferenceSummary();
        }

        editTextPref = this.a(this.a(R.string.prefs_key_twoje_miejsca));
        editTextPref.a(new Preference.d()
        {
            @Override
            public boolean a(Preference preference)
            {
                ((MainActivity)SettingsFragment.this.l()).showPlaces();
                return true;
            }
        });

        editTextPref = this.a(this.a(R.string.prefs_key_o_aplikacji));
        editTextPref.a(new Preference.d()
        {
            @Override
            public boolean a(Preference preference)
            {
                Intent intent = new Intent(SettingsFragment.this.l(), CDialogInfo.class);
                SettingsFragment.this.a(intent, 0);
                return true;
            }
        });

        editTextPref = this.a(this.a(R.string.prefs_key_ocen_aplikacje));
        editTextPref.a(new Preference.d()
        {
            @Override
            public boolean a(Preference preference)
            {
                openAppRating();
                return true;
            }
        });
    }

    public void openAppRating()
    {
        // The rating flag is stored before either intent is launched.
        AppData.setIntPref(AppData.rateAppKey, 1);

        Uri uri = Uri.parse("market://details?id=" + AppData.appContext.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        // The market: URI targets the store app. When no activity handles it, the http store page
        // is opened instead, without the extra flags.
        try
        {
            this.a(goToMarket);
        }
        catch (ActivityNotFoundException e)
        {
            this.a(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + AppData.appContext.getPackageName())));
        }
    }  // openAppRating()

    /**
     * Splits AppData.retryCount into its set bits, lowest first. For example, 37 (0b100101) gives
     * [1, 4, 32], and 0 gives an empty list. The loop stops once every set bit is cleared, so it
     * runs at most 32 times, even when bit 31 is set.
     */
    public List<Integer> getSelectedLanguageFlags()
    {
        List<Integer> list = new ArrayList<>();
        int bitMask = AppData.retryCount;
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

    public void showLanguageDialog()
    {
        int currLangIndex = -1;
        List<Integer> langFlags = getSelectedLanguageFlags();
        // Entries follow the order of the flags. Only the flags 1, 2, 4, 8, 16 and 32 get a label
        // here.
        CharSequence[] langsToDisplay = new CharSequence[langFlags.size()];
        for (int i = 0; i < langFlags.size(); i++)
        {
            int flag = langFlags.get(i);
            if ((flag == 0) || (flag == 1))
                langsToDisplay[i] = m().getText(R.string.lang_pl);
            else if (flag == 2)
                langsToDisplay[i] = m().getText(R.string.lang_en);
            else if (flag == 4)
                langsToDisplay[i] = m().getText(R.string.lang_de);
            else if (flag == 8)
                langsToDisplay[i] = m().getText(R.string.lang_fr);
            else if (flag == 16)
                langsToDisplay[i] = m().getText(R.string.lang_it);
            else if (flag == 32)
                langsToDisplay[i] = m().getText(R.string.lang_ru);
        }
        // currLangIndex stays -1 when AppData.languageIndex matches none of the available flags.
        for (int i = 0; i < langFlags.size(); i++)
        {
            if (langFlags.get(i) == AppData.languageIndex)
            {
                currLangIndex = i;
                break;
            }
        }

        android.support.v7.app.b_2.a_2 builder = new android.support.v7.app.b_2.a_2(this.l());
        builder.a(langsToDisplay, currLangIndex, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Stores the flag value rather than the list position, which matches the values
                // updateLanguagePreferenceSummary checks. The refreshes below run after
                // applyLanguage, so they read texts after the switch.
                AppData.languageIndex = langFlags.get(which);
                AppData.setIntPref(AppData.languageKey, AppData.languageIndex);
                AppData.applyLanguage();
                ((MainActivity)SettingsFragment.this.l()).updateMenuTexts();
                SettingsFragment.this.updateLanguagePreferenceSummary();
                SettingsFragment.this.updatePreferenceSummaries();

                // The field was assigned before show(), so it refers to this dialog when an item
                // is clicked.
                SettingsFragment.this.dialog.dismiss();
            }
        });
        dialog = builder.b();
        dialog.show();
    }

    void updateLanguagePreferenceSummary()
    {
        Preference editTextPref = this.a(this.a(R.string.prefs_key_jezyk_aplikacji));
        // Both 0 and 1 show Polish, matching the labels in showLanguageDialog.
        if ((AppData.languageIndex == 0) || (AppData.languageIndex == 1))
            editTextPref.a(m().getText(R.string.lang_pl));
        else if (AppData.languageIndex == 2)
            editTextPref.a(m().getText(R.string.lang_en));
        else if (AppData.languageIndex == 4)
            editTextPref.a(m().getText(R.string.lang_de));
        else if (AppData.languageIndex == 8)
            editTextPref.a(m().getText(R.string.lang_fr));
        else if (AppData.languageIndex == 16)
            editTextPref.a(m().getText(R.string.lang_it));
        else if (AppData.languageIndex == 32)
            editTextPref.a(m().getText(R.string.lang_ru));
    }

    /**
     * Re-reads every row's title and summary from resources. After a language change, each row
     * then shows text read after the switch.
     */
    public void updatePreferenceSummaries()
    {
        Preference pref = this.a(this.a(R.string.prefs_key_nr_telefonu));
        pref.b(m().getText(R.string.ustawienia_twoj_numer_telefonu));
        pref = this.a(this.a(R.string.prefs_key_dzwiek));
        pref.b(m().getText(R.string.ustawienia_dzwiek));
        pref.a(m().getText(R.string.ustawienia_dzwiek_opis));
        pref = this.a(this.a(R.string.prefs_key_wibracja));
        pref.b(m().getText(R.string.ustawienia_wibracja));
        pref.a(m().getText(R.string.ustawienia_wibracja_opis));
        pref = this.a(this.a(R.string.prefs_key_czas_dojazdu));
        pref.b(m().getText(R.string.ustawienia_czas_dojazdu));
        pref.a(m().getText(R.string.ustawienia_czas_dojazdu_opis));
        pref = this.a(this.a(R.string.prefs_key_twoje_miejsca));
        pref.b(m().getText(R.string.ustawienia_twoje_miejsca));
        pref.a(m().getText(R.string.ustawienia_twoje_miejsca_opis));
        pref = this.a(this.a(R.string.prefs_key_ocena));
        pref.b(m().getText(R.string.ustawienia_ocena_opis));
        pref.a(m().getText(R.string.ustawienia_ocena));
        pref = this.a(this.a(R.string.prefs_key_jezyk_aplikacji));
        pref.b(m().getText(R.string.ustawienia_jezyk_aplikacji));
        pref = this.a(this.a(R.string.prefs_key_ocen_aplikacje));
        pref.b(m().getText(R.string.ustawienia_ocen_aplikacje));
        pref.a(m().getText(R.string.ustawienia_ocen_aplikacje_opis));
        pref = this.a(this.a(R.string.prefs_key_o_aplikacji));
        pref.b(m().getText(R.string.ustawienia_o_aplikacji));
        pref.a(m().getText(R.string.ustawienia_o_aplikacji_opis));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        // Each handled key copies the checkbox state into an AppData flag. Any other key is
        // ignored.
        if (key.equals(AppData.soundKey))
        {
            Preference preference = this.a(key);
            if (preference instanceof CheckBoxPreference)
            {
                CheckBoxPreference ckPref = (CheckBoxPreference) preference;
                if (ckPref != null)
                    if (ckPref.a())
                        AppData.soundEnabled = true;
                    else
                        AppData.soundEnabled = false;
            }
        }
        else if (key.equals(AppData.vibrationKey))
        {
            Preference preference = this.a(key);
            if (preference instanceof CheckBoxPreference)
            {
                CheckBoxPreference ckPref = (CheckBoxPreference) preference;
                if (ckPref != null)
                    if (ckPref.a())
                        AppData.vibrationEnabled = true;
                    else
                        AppData.vibrationEnabled = false;
            }
        }
        else if (key.equals(AppData.rateTripKey))
        {
            Preference preference = this.a(key);
            if (preference instanceof CheckBoxPreference)
            {
                CheckBoxPreference ckPref = (CheckBoxPreference) preference;
                if (ckPref != null)
                    if (ckPref.a())
                    {
                        AppData.ratingEnabled = true;
                        // Turning trip rating on also writes a fixed value under rateTripTimeKey.
                        // Turning it off leaves that value unchanged.
                        AppData.setLongPref(AppData.rateTripTimeKey, 12345678L);
                    }
                    else
                        AppData.ratingEnabled = false;
            }
        }
        else if (key.equals(AppData.arrivalTimeKey))
        {
            Preference preference = this.a(key);
            if (preference instanceof CheckBoxPreference)
            {
                CheckBoxPreference ckPref = (CheckBoxPreference) preference;
                if (ckPref != null)
                    if (ckPref.a())
                    {
                        // The info dialog appears only when the box is checked, not when it is
                        // cleared.
                        AppData.debugMode = true;
                        showTravelTimeInfoDialog();
                    }
                    else
                        AppData.debugMode = false;
            }
        }
    }

    @Override
    public void r()
    {
        super.r();
        // Registered here and unregistered in s(), so changes made while the fragment is paused
        // are not mirrored.
        this.b().I().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void s()
    {
        super.s();
        this.b().I().unregisterOnSharedPreferenceChangeListener(this);
        // Dismisses whichever dialog was created last, so it does not outlive the fragment's
        // visible state.
        if (dialog != null)
            dialog.dismiss();
    }
}
