/*
 * One vehicle type from the XML config, with a passenger limit and names and descriptions keyed by
 * language code. The no-argument getters return the "pl" entry, and a missing language yields an
 * empty string. maxPassengers stays 0 when the maxp attribute is absent or not a number.
 */
package pl.pridatro.mojetaxi;

import java.util.HashMap;

public class Vehicle {
    private HashMap<String, String> names = new HashMap<String, String>();
    private HashMap<String, String> descriptions = new HashMap<String, String>();
    private int maxPassengers = 0;

    public int getMaxPassengers(){
        return maxPassengers;
    }
    public String getName(String key){
        String s = names.get(key);
        if(s == null)
            s = "";
        return s;
    }
    public void setMaxPassengers(int maxPassengers){
        this.maxPassengers = maxPassengers;
    }

    public void putName(String language, String name){
        names.put(language, name);
    }
    public String getName(){
        return getName("pl");
    }

    public String getDescription(String key){
        String s = descriptions.get(key);
        if(s == null)
            s = "";
        return s;
    }
    public void putDescription(String language, String description){
        descriptions.put(language, description);
    }
    public String getDescription(){
        return getDescription("pl");
    }
}
