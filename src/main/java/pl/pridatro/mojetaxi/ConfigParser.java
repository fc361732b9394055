/*
 * Rebuilds the shared vehicle and service-standard lists from an XML string while holding
 * AppConfig.stateLock, so code that reads those lists under the same lock never sees them half
 * filled. Parsing is a single pass over pull events. A van or standard start tag creates the
 * current object, maxp, opis and cena fill it, and its end tag appends it to the list and clears
 * it. Parsing stops at the end of the document or at the first exception, keeping whatever was
 * added up to that point.
 */
package pl.pridatro.mojetaxi;

import android.util.Xml;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Fills AppConfig.vehicles with vehicles and AppConfig.serviceStandards with service standards from
 * the XML config.
 */
public class ConfigParser {
    /**
     * The lists are cleared before parsing, so an empty or broken document leaves them empty or
     * partial rather than holding the previous config. Java locks are reentrant, so the list
     * methods that take the same lock inside do not block.
     */
    public static void loadConfig(String xml){
        synchronized (AppConfig.stateLock){
            AppConfig.vehicles.clearVehicles();
            AppConfig.serviceStandards.clearStandards();
            parseXmlConfig(xml);

        }
    }
    /**
     * Any text that Integer.parseInt rejects, including null, becomes 0; "7" gives 7 and "7a"
     * gives 0.
     */
    private static int parseIntOrZero(String string){
        int i;
        try{
            i = Integer.parseInt(string);
        }catch (NumberFormatException nfe){
            i = 0;
        }
        return i;
    }
    //przetwarza listę pojazdów oraz parametry zamówienia z pliku konfiguracyjnego
    private static void parseXmlConfig(String xml) {
        try{
            XmlPullParser parser = Xml.newPullParser();

            parser.setInput(new StringReader(xml));
            // Any exception thrown while reading events is caught by the inner handler and
            // silently ends the parse.
            try{

                Vehicle vehicle = null;
                ServiceStandard standard = null;
                // Each pass reads one event; only END_DOCUMENT leaves the loop normally.
                while (true) {
                    int eventType = parser.next();

                    // jak mamy koniec
                    if (eventType == XmlPullParser.END_DOCUMENT) {
                        return;
                    }

                    //zamknięcie elementu
                    if(eventType == XmlPullParser.END_TAG){
                        String endTag = parser.getName();
                        if(endTag != null)
                            if(endTag.equals("van")){
                                // A van end tag adds whatever vehicle is current, and resetting it
                                // to null lets later opis and cena elements fall through to the
                                // standard branch.
                                AppConfig.vehicles.addVehicle(vehicle);
                                vehicle = null;
                            }else
                                if(endTag.equals("standard")){
                                    AppConfig.serviceStandards.addStandard(standard);
                                    standard = null;
                                }

                    }

                    //otwarcie elementu
                    if(eventType == XmlPullParser.START_TAG){
                        String tagName = parser.getName();
                        if(tagName!=null)
                        {
                            // Only the maxp attribute is read here; any other attribute on van or
                            // standard is ignored.
                            if(tagName.equals("van") || tagName.equals("standard")){
                                //obsługa parametrów auta lub zamówienia
                                if(tagName.equals("van"))
                                    vehicle = new Vehicle();
                                else
                                    standard = new ServiceStandard();
                                int nAttr = parser.getAttributeCount();
                                //przetwarzanie parametrów
                                for(int i=0; i<nAttr; i++){
                                    String attrName = parser.getAttributeName(i);
                                    String attrValue = parser.getAttributeValue(i);
                                    if(attrName != null){
                                        if(attrName.equals("maxp")){
                                            // When both a vehicle and a standard are open, the
                                            // vehicle takes the value; the else branch assumes a
                                            // standard is open.
                                            if(vehicle != null)
                                                vehicle.setMaxPassengers(parseIntOrZero(attrValue));
                                            else
                                                standard.setMaxPassengers(parseIntOrZero(attrValue));
                                        }
                                    }
                                }
                            }

                            if(tagName != null && tagName.equals("opis")){
                                int nAttr = parser.getAttributeCount();
                                //przetwarzanie parametrów
                                for(int i=0; i<nAttr; i++){
                                    String attrName = parser.getAttributeName(i);
                                    String attrValue = parser.getAttributeValue(i);
                                    //opisy pojazdu lub zamówienia w kolejnych językach
                                    if(attrName != null){
                                        // Each attribute name is used as the language key, so an
                                        // opis element with pl and en attributes stores two names,
                                        // and a repeated key overwrites the earlier one.
                                        if(vehicle != null)
                                            vehicle.putName(attrName, attrValue);
                                        else
                                            standard.putName(attrName, attrValue);
                                    }
                                }
                            }
                            if(tagName != null && tagName.equals("cena")){
                                int nAttr = parser.getAttributeCount();
                                //przetwarzanie parametrów
                                for(int i=0; i<nAttr; i++){
                                    String attrName = parser.getAttributeName(i);
                                    String attrValue = parser.getAttributeValue(i);
                                    //ceny pojazdu lub zamówienia w kolejnych językach
                                    if(attrName != null){
                                        // Attributes of cena go into the description map, which
                                        // getDescription later returns.
                                        if(vehicle != null)
                                            vehicle.putDescription(attrName, attrValue);
                                        else
                                            standard.putDescription(attrName, attrValue);
                                    }
                                }
                            }

                        }

                    }

                }
            }catch (Exception e) {
            }

        } catch (XmlPullParserException e) {
            // Only an XmlPullParserException from creating the parser or setting its input reaches
            // this handler.
            e.printStackTrace();
        }
    }

}
