/*
 * Persists one saved place per index in the default SharedPreferences, storing an enabled flag, a
 * place and an address under keys suffixed with that index. setIndex selects the slot and loads
 * it. savePlace and clear write the slot back at once with commit.
 */
package pl.pridatro.mojetaxi;

import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

public class SavedPlace implements Cloneable{
    private int index = 0;
    public boolean enabled = false;
    public String place = "";
    public String address = "";

    /**
     * Keys get "_" plus the index, so slot 2 uses KEY_TWOJE_MIEJSCE_ON_2, KEY_TWOJE_MIEJSCE_M_2
     * and KEY_TWOJE_MIEJSCE_U_2.
     */
    String keyEnabled = "KEY_TWOJE_MIEJSCE_ON";
    String keyPlace = "KEY_TWOJE_MIEJSCE_M";
    String keyAddress = "KEY_TWOJE_MIEJSCE_U";
    private void loadPreferences(){
        String postfix = "_" + index;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppConfig.appContext);
        // With no preferences available, the fields keep their current values.
        if(null == sharedPref)
            return;


        synchronized (AppConfig.stateLock){
            enabled = sharedPref.getBoolean(keyEnabled + postfix, false);
            place = sharedPref.getString(keyPlace + postfix, "");
            address = sharedPref.getString(keyAddress + postfix, "");
        }

    }
    private void savePreferences(){
        String postfix = "_" + index;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppConfig.appContext);
        SharedPreferences.Editor ed = sharedPref.edit();

        synchronized (AppConfig.stateLock){
            ed.putBoolean(keyEnabled + postfix, enabled);
            ed.putString(keyPlace + postfix, place);
            ed.putString(keyAddress + postfix, address);
        }
        ed.commit();

    }

    /**
     * Only the flag is cleared; the stored place and address text stay in preferences.
     */
    public void clear(){
        enabled = false;
        savePreferences();

    }

    public void setIndex(int index){
        this.index = index;
        loadPreferences();
    }

    /**
     * The parameters shadow the fields, so the trims change the local copies. When both are blank,
     * only enabled is set to false and the old texts stay.
     */
    public void savePlace(String place, String address){

        synchronized (AppConfig.stateLock){
            place = place.trim();
            address = address.trim();
            if(place.length() <= 0 && address.length() <= 0)
                this.enabled = false;
            else{
                this.enabled = true;
                this.place = place;
                this.address = address;

            }
        }
        savePreferences();

    }
}
