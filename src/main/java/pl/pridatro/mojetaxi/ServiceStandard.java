/*
 * Holds one service standard from the XML config: names and descriptions keyed by language code,
 * plus a passenger limit set by the parser. The no-argument getters read the "pl" entry, and a
 * missing language gives an empty string instead of null.
 */
package pl.pridatro.mojetaxi;

import java.util.HashMap;

public class ServiceStandard {
    private HashMap<String, String> names = new HashMap<String, String>();
    private HashMap<String, String> descriptions = new HashMap<String, String>();
    private int maxPassengers = 0;
    public String getName(){
        return getName("pl");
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

    public String getDescription(){
        return getDescription("pl");
    }
    public String getDescription(String key){
        String s = descriptions.get(key);
        if(s == null)
            s = "";
        return s;
    }
    /**
     * ConfigParser fills this from the attributes of a cena element.
     */
    public void putDescription(String language, String description){
        descriptions.put(language, description);
    }
}
