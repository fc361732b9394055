/*
 * Fetches a text config from AppConfig.configUrl on a background thread that starts as soon as the
 * object is built. The whole body is passed to ActivationCode.parse. Only when that succeeds and
 * the download itself finished is the content from ActivationCode split on CRLF and handed to
 * applyConfigLines. Each line is routed by its prefix to a setter for operator phones, server
 * addresses, port, SMS number, on/off state, order options or the XML vehicle config, and some of
 * those setters hold AppConfig.stateLock.
 */
package pl.pridatro.mojetaxi;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Downloads the line-based config from the URL in AppConfig.configUrl and applies each line.
 */
public class RemoteConfig {

    /**
     * Constructing the object is enough to start the fetch; the thread is not kept, and any
     * exception from it is dropped.
     */
    public RemoteConfig(){
        Thread appPropertiesFetchTread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    fetchRemoteConfig();
                }catch (Exception e){

                };
            }
        });
        appPropertiesFetchTread.start();

    }
    public void fetchRemoteConfig()
    {


        String response = "";
        StringBuilder sb = new StringBuilder();
        try {
            URL url = new URL(AppConfig.configUrl);

            InputStream inputStream = url.openStream();
            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));

            // recojo las respuestas
            String line;
            // readLine strips line endings and the lines are appended with nothing between them,
            // so the body reaches ActivationCode.parse as one joined string.
            while((line = r.readLine()) != null){
                sb.append(line);
            }
            r.close();
            r = null;
            inputStream.close();
            inputStream = null;

            // Set only when reading and closing finished without an exception; the config lines
            // below are applied only when this flag is true.
            AppConfig.configDownloaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        response = sb.toString();
        boolean activationResult = false;
        // parse still runs after a failed download, on the empty or partial body.
        activationResult = new ActivationCode().parse(response);
        if(activationResult)
        {
            // The content comes from a new ActivationCode instance, not the one that parsed, and
            // is split on CRLF into config lines.
            response = new ActivationCode().getContent();
            String[] configLines = response.split("\r\n");
            if(activationResult){
                if(AppConfig.configDownloaded){
                    applyConfigLines(configLines);
                }

            }

        }
    }
    /**
     * Each prefix includes its trailing =, so the substring taken after a match holds just the
     * value.
     */
    public static String telefonPrefix = "TELEFON=";
    public static String ipPrefix = "IP=";
    public static String portPrefix = "PORT=";
    public static String smsPrefix = "SMS_TEL=";
    public static String appOnOffPrefix = "APP_ON_OFF=";
    public static String zamCheckboxOnPrefix = "ZAM_CHECKBOX_ON=";
    public static String zamCheckboxLabelPrefix = "ZAM_CHECKBOX_LABEL=";
    public static String cfgPrefix = "CFG=";

    /**
     * A prefix counts only at the very start of a line; after the first match the loop moves to
     * the next line, and lines with no known prefix are ignored. For example "PORT=5000" calls
     * setPortValue("5000").
     */
    public void applyConfigLines(String[] l){
        for(int i=0; i<l.length; i++){
            String nextLine = l[i];
            if(nextLine.indexOf (telefonPrefix) == 0){
                loadTriplets(nextLine.substring(telefonPrefix.length()));
                continue;
            }
            if(nextLine.indexOf (ipPrefix) == 0){
                applyPhoneList(nextLine.substring(ipPrefix.length()));
                continue;
            }
            if(nextLine.indexOf (portPrefix) == 0){
                setPortValue(nextLine.substring(portPrefix.length()));
                continue;
            }

            if(nextLine.indexOf (smsPrefix) == 0){
                setSmsNumber(nextLine.substring(smsPrefix.length()));
                continue;
            }


            if(nextLine.indexOf (appOnOffPrefix) == 0){
                setAppEnabled(nextLine.substring(appOnOffPrefix.length()));
                continue;
            }

            if(nextLine.indexOf (zamCheckboxOnPrefix) == 0){
                setShownOptions(nextLine.substring(zamCheckboxOnPrefix.length()));
                continue;
            }

            if(nextLine.indexOf (zamCheckboxLabelPrefix) == 0){
                setExtraOptionTitles(nextLine.substring(zamCheckboxLabelPrefix.length()));
                continue;
            }

            if(nextLine.indexOf (cfgPrefix) == 0){
                setConfigLine(nextLine.substring(cfgPrefix.length()));
                continue;
            }

        }
    }
    /**
     * The list is replaced only when the field count is a positive multiple of three:
     * "a|b|c|d|e|f" gives the entries "a|b|c" and "d|e|f", while four fields leave the old list in
     * place. split drops trailing empty fields, so "a|b|" counts as two.
     */
    public void loadTriplets(String parameter){
        String[] telefony = parameter.split("\\|");
        synchronized (AppConfig.stateLock){
            if(telefony.length > 0 && telefony.length % 3 == 0){
                AppConfig.operatorPhones.clear();
                for(int i=0; i<telefony.length; i+=3){
                    String po = telefony[i] + "|" + telefony[i+1] + "|" + telefony[i+2];
                    AppConfig.operatorPhones.add(po);
                }
            }
        }

    }
    /**
     * Fills three slots: one address goes to all three, two addresses put the second into both
     * slots 1 and 2, three map one to one, and any other count sets nothing.
     */
    public void applyPhoneList(String parameter){
        String[] telefony = parameter.split("\\|");
        synchronized (AppConfig.stateLock){

            ActivationCode activationCode = new ActivationCode();
            if(telefony.length == 1){
                activationCode.setServerIp(0, telefony[0]);
                activationCode.setServerIp(1, telefony[0]);
                activationCode.setServerIp(2, telefony[0]);
            }
            if(telefony.length == 2){
                activationCode.setServerIp(0, telefony[0]);
                activationCode.setServerIp(1, telefony[1]);
                activationCode.setServerIp(2, telefony[1]);
            }
            if(telefony.length == 3) {
                activationCode.setServerIp(0, telefony[0]);
                activationCode.setServerIp(1, telefony[1]);
                activationCode.setServerIp(2, telefony[2]);
            }
        }
    }

    /**
     * Acts only when exactly one field is given and it parses as an int; otherwise nothing is set.
     */
    public void setPortValue(String parameter){
        String[] ports = parameter.split("\\|");
            if(ports.length == 1){
                try{

                    int portNumber = Integer.parseInt(ports[0]);

                    ActivationCode activationCode = new ActivationCode();
                    activationCode.setPort(portNumber);

                }catch (NumberFormatException nfe){
                }
            }
    }

    /**
     * Requires exactly one field, which is passed on unchanged.
     */
    public void setSmsNumber(String parameter){
        String[] smsNumber = parameter.split("\\|");

        synchronized (AppConfig.stateLock){
            if(smsNumber.length == 1){
                try{
                    ActivationCode activationCode = new ActivationCode();
                    activationCode.setSmsNumber(smsNumber[0]);

                }catch (NumberFormatException nfe){
                }
            }
        }
    }

    /**
     * Exactly one field that parses as an int is passed on; anything else is ignored.
     */
    public void setAppEnabled(String parameter){
        String[] smsNumber = parameter.split("\\|");
        if(smsNumber.length == 1){
            try{
                ActivationCode activationCode = new ActivationCode();
                activationCode.setAppOnOff(Integer.parseInt(smsNumber[0]));
            }catch (NumberFormatException nfe){
            }
        }
    }
    /**
     * The shared builder is emptied and refilled in place, so any code holding
     * AppConfig.shownOptions sees the new text.
     */
    public void setShownOptions(String parameter){
        AppConfig.shownOptions.setLength(0);
        AppConfig.shownOptions.append(parameter);
    }

    public void setExtraOptionTitles(String parameter){
        AppConfig.extraOptionTitles.setLength(0);
        AppConfig.extraOptionTitles.append(parameter);
    }
    /**
     * The line is kept in configXml and then parsed as XML, replacing vehicles and standards.
     * The XML must sit on one line because of the CRLF split.
     */
    public void setConfigLine(String parameter){
        // The raw text is stored before parsing, so configXml holds it even if parsing stops
        // early.
        AppConfig.configXml.setLength(0);
        AppConfig.configXml.append(parameter);
        ConfigParser.loadConfig(parameter);
    }
}
