/*
 * Static helpers for network access: whether a connected network exists, the device's first
 * non-loopback address of a chosen family, and one JSON POST whose reply text is read, trimmed at
 * both ends and passed through Utils_Main.sbToCleanString. The helpers share no state. callServer
 * blocks on network I/O, so it must run off the main thread; the wallet screens call it from
 * AsyncTask.doInBackground.
 */
package com.example.tthomas.profix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Network state of the device, and the app's call to its server.
 */
public final class Utils_Network
{
    /**
     * The class has only static members, and the private constructor keeps it from being
     * instantiated.
     */
    private Utils_Network()
    {
    }

    /**
     * True when the device has a connected network.
     */
    public static boolean isNetworkConnected(Context context)
    {
        // getSystemService may give null, which counts as no network.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
        {
            return false;
        }

        // getActiveNetworkInfo is null when there is no default network, so both that case and a
        // network that is not yet connected give false.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * The first address of the device that isn't a loopback one: IPv4 when useIPv4 is true,
     * otherwise IPv6 (upper case, without the zone suffix). "" when there is none.
     */
    public static String getIPAddress(boolean useIPv4)
    {
        try
        {
            // Interfaces and their addresses are scanned in enumeration order, and the first
            // address of the wanted family wins. Any exception along the way is printed, and the
            // method falls back to "".
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
                {
                    if (address.isLoopbackAddress())
                    {
                        continue;
                    }

                    String hostAddress = address.getHostAddress();
                    // The family is judged from the text: IPv6 forms always contain ':' and dotted
                    // IPv4 forms never do.
                    boolean isIPv4 = hostAddress.indexOf(':') < 0;

                    if (useIPv4 && isIPv4)
                    {
                        return hostAddress;
                    }
                    if (!useIPv4 && !isIPv4)
                    {
                        // Strips a zone suffix, so "fe80::1%wlan0" becomes "fe80::1" and then
                        // "FE80::1".
                        int zone = hostAddress.indexOf('%');
                        return (zone < 0 ? hostAddress : hostAddress.substring(0, zone)).toUpperCase();
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * POSTs {"userDataEncrypted": encryptedData} and gives the reply's payload as JSON text.
     */
    public static String callServer(String urlText, String encryptedData) throws Exception
    {
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlText).openConnection();
        try
        {
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            // The body must be written and its stream closed before getResponseCode, which
            // completes the request and reads the status.
            urlConnection.connect();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userDataEncrypted", encryptedData);
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            try
            {
                wr.writeBytes(jsonObject.toString());
                wr.flush();
            }
            finally
            {
                wr.close();
            }

            StringBuilder response = new StringBuilder();
            // Any status other than 200 reads nothing, which leaves the builder empty for the
            // trimming below.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                try
                {
                    String line;
                    while ((line = br.readLine()) != null)
                    {
                        // Every line, the last one included, ends in "\n". For a one-line reply of
                        // 20 characters the builder holds 21, and the trim below keeps characters
                        // 6 to 17 of the line, dropping the newline and the line's last two
                        // characters.
                        response.append(line + "\n");
                    }
                }
                finally
                {
                    br.close();
                }
            }

            // Strip the wrapper characters around the response (an empty one throws here)
            response.delete(0, 6);
            response.delete(response.length() - 3, response.length());
            return Utils_Main.sbToCleanString(response);
        }
        finally
        {
            // Runs on every path, thrown exceptions included, so the connection is always
            // released.
            urlConnection.disconnect();
        }
    }
}
