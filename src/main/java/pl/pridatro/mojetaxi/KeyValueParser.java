/*
 * Static helpers shared across the app: splitting pipe-separated key=value strings, reading a
 * leading number, replacing Polish letters, checking connectivity, and playing or stopping an
 * alert sound with vibration. playAlarm and stopSound share the static ringtone and media-player
 * fields, and stopSound works on them under the class lock.
 */
package pl.pridatro.mojetaxi;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;

import java.util.HashMap;
import java.util.Map;

public class KeyValueParser {

    public static final Object lock = new Object();
    private static MediaPlayer mediaPlayer = null;
    private static Ringtone ringtone = null;
    public static int defaultIconSize = 16;
    public static int maxDialogWidth = 320;

    static double kmPerDegree = 111.31948333333334;
    static double degreesPerRadian = 57.29577951;
    static double radiansPerDegree = 0.017453292520882225;

    /**
     * "a=1|b=2|c" gives a→1, b→2, c→""; in "a=1=2" only the part before the second = is kept, so
     * a→1, and a repeated key keeps its last value. String.split drops trailing empty fields, and
     * an empty input yields one entry with an empty key.
     */
    public static Map<String, String> parseParams(String params){

        Map<String, String> hm = new HashMap<String, String>();
        String[] fields = params.split("\\|");
        for(int i=0; i<fields.length; i++){
            String key = "";
            String value = "";
            String[] kv = fields[i].split("\\=");
            if(kv.length >= 1)
                key = kv[0];
            if(kv.length >= 2)
                value = kv[1];

            hm.put(key, value);

        }
        return hm;
    }
    /**
     * Sound and vibration are independent, each gated by its own AppConfig flag; a failure to get
     * or play the ringtone is printed and does not stop the vibration.
     */
    static public void playAlarm(){
        if(AppConfig.soundEnabled){
            try {
                Uri notify = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // Kept in the static field so that stopSound can stop it.
                ringtone = RingtoneManager.getRingtone(AppConfig.appContext, notify);
                ringtone.play();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        if(AppConfig.vibrationEnabled){
            Vibrator v = (Vibrator) AppConfig.appContext.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates for 1500 milliseconds.
            v.vibrate(1500);
        }
    }
    /**
     * Reads the run of digits at the start: "12km" gives 12, and "km" or an empty string gives 0.
     * A leading sign is not a digit, so "-5" gives 0, and a run too large for int makes parseInt
     * throw.
     */
    public static int parseLeadingInt(String string){
        int result = 0;
        int i=0;
        for(i=0; i<string.length(); i++){
            char c = string.charAt(i);
            if(!Character.isDigit(c))
                break;
        }
        if(i>0)
            result = Integer.parseInt(string.substring(0, i));
        return result;
    }

    /**
     * Releases the media player and clears the field so a later call skips it; the ringtone is
     * only stopped and stays referenced.
     */
    public static void stopSound(){
        synchronized (lock){
            if(mediaPlayer != null){
                if(mediaPlayer.isPlaying())
                    mediaPlayer.stop();

                mediaPlayer.release();

                mediaPlayer = null;
            }
            if(ringtone != null && ringtone.isPlaying())
                ringtone.stop();
        }
    }


    /**
     * Characters are swapped by position, so both strings must keep the same length and order;
     * "żółw" becomes "zolw".
     */
    public static String removePolishChars(String value){
        String pl = "ąćęłńóśżźĄĆĘŁŃÓŚŻŹ";
        String en = "acelnoszzACELNOSZZ";
        for(int i=0; i < pl.length(); i++){
            value = value.replace(pl.charAt(i), en.charAt(i));
        }
        return value;
    }

    /**
     * Returns false both when there is no active network and when one exists but is not connected.
     */
    public static boolean isNetworkConnected() {

        ConnectivityManager cm = (ConnectivityManager) AppConfig.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnected())
            return true;

        return false;
    }
}
