/*
 * Sends a crash report to a fixed web address as a URL-encoded form POST. The constructor stores
 * the report text, and run() calls sendReport() while discarding any exception, so the class can
 * serve as a thread body. sendReport() collects app details from AppConfig and device details from
 * Build, encodes them with encodeForm, and writes them to the connection. It then reads the reply
 * line by line. Failures print a stack trace and end the send, and nothing is returned to the
 * caller.
 */
package pl.pridatro.mojetaxi;

import android.os.Build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

class CrashReportSender implements Runnable {
    String report;

    public CrashReportSender(String report) {
        this.report = report;
    }

    /**
     * Builds key=value pairs joined by '&', with each key and value URL-encoded as UTF-8, in the
     * HashMap's unspecified order; {a=1, b=x y} gives a=1&b=x+y in either order. An empty map
     * gives an empty string.
     */
    private String encodeForm(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    public void sendReport() {
        HashMap<String, String> params = new HashMap<>();
        params.put("licencja", AppConfig.appName);
        params.put("wersja", AppConfig.appVersion);
        params.put("api", "" + Build.VERSION.SDK_INT);
        params.put("os", Build.VERSION.RELEASE);
        params.put("urzadzenie", AppConfig.deviceInfo);
        params.put("ekran_x", "" + AppConfig.screenWidth);
        params.put("ekran_y", "" + AppConfig.screenHeight);
        // Concatenating with "" turns a null report into the text "null" before encoding.
        params.put("raport", "" + report);
        params.put("app", "1");

        /*
         * build the URL
         */
        String urlString = null;
        try {
            // Joins the literal pieces in order, putting '_' between the sixth and seventh and 'p'
            // after the last; a bad pattern throws IllegalFormatException, which ends the send
            // before any network call.
            urlString = String.format("%s%s%s%s%s%s_%s%c%sp",
                    "https://", "www", ".crashhost.", "example", "/nc/", "crash", "log", '.', "ph");
        } catch (IllegalFormatException e) {
            e.printStackTrace();
            return;
        }

        /*
         * submit report
         */
        HttpURLConnection urlConnection;
        StringBuilder response = new StringBuilder();
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();

            /*
             * setup connection
             */
            urlConnection.setRequestProperty("User-Agent", "ExampleCabs Moje Taxi");
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            // Timeouts are in milliseconds: 10 s for reads and 15 s for connecting.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            try {
                urlConnection.connect();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(encodeForm(params));
            // The body must be written and flushed before getInputStream, which finishes the
            // request and waits for the reply.
            writer.flush();

            /*
             * fetch the response
             */
            InputStream responseStream = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
            String line;
            // Lines are joined without separators.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }

            /*
             * close everything off
             */
            writer.close();
            reader.close();
            responseStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {

        // Any exception that escapes sendReport is dropped silently.
        try {
            this.sendReport();
        } catch (Exception e) {

        }
    }
}
