/*
 * Sends GET and POST requests over HttpsURLConnection and returns the response body as a string,
 * or null for an invalid URL or any I/O or runtime failure. Both request methods go through
 * openConnection, which stores the connection in a field, then readResponse drains it, and the
 * finally block disconnects. cancel disconnects the stored connection and raises the cancelled
 * flag that readResponse checks between reads. Because the connection lives in a field, calls on
 * one instance must not overlap.
 */
package com.raltatia;

import android.webkit.URLUtil;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

/**
 * Minimal HTTPS client for GET and POST requests.
 */
public final class HttpClient {
    /**
     * Assigned by openConnection and set to null only by cancel. get and post disconnect it but
     * leave the reference in place.
     */
    public HttpsURLConnection connection = null;
    /**
     * cancel raises it only while disconnecting and resets it to false before returning.
     * readResponse stops reading when it sees true.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean(false);

    // Method to send a GET request
    public String get(String url, Map<String, String> requestProps){
        // Runs outside the try block, so a null map throws NullPointerException to the caller
        // instead of producing a null result.
        requestProps.toString();
        if (!URLUtil.isValidUrl(url))
            return null;

        String output = null;

        // Release resources proprly
        try {
            openConnection(url,requestProps,"GET");
            connection.connect();
            output = readResponse();
        } catch (IOException | RuntimeException ex) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return output;
    }


    // Method to send a POST request
    public String post(String url, Map<String, String> requestProps, String body){
        requestProps.toString();
        if (!URLUtil.isValidUrl(url))
            return null;

        String output = null;

        // Release resources proprly
        try {
            openConnection(url,requestProps,"POST");

            // Output must be enabled before connect and before getOutputStream, or writing the
            // body fails.
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.connect();

            // Writes with the default charset. The writer is closed before readResponse so that
            // the whole body is sent first.
            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
            writer.write(body);
            writer.flush();
            writer.close();

            output = readResponse();
        } catch (IOException | RuntimeException ex) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return output;
    }


    /**
     * Only configures the request and does not connect. Connect and read timeouts are 1000 ms
     * each. Every map entry becomes a request header.
     */
    public void openConnection(String url, Map<String,String> requestProps, String httpMethod) throws IOException {
        URL urlObject = new URL(url);
        connection = (HttpsURLConnection) urlObject.openConnection();
        connection.setConnectTimeout(1000);
        connection.setReadTimeout(1000);
        connection.setRequestMethod(httpMethod);

        for(String key: requestProps.keySet()) {
            connection.addRequestProperty(key,requestProps.get(key));
        }
    }


    // Method to close connection
    public void cancel(){
        // With no stored connection, the flag is only reset. With a stored connection, the flag is
        // true only while disconnect runs.
        if (connection != null) {
            cancelled.set(true);
            connection.disconnect();
            connection = null;
        }
        cancelled.set(false);
    }


    @NonNull
    public String readResponse() throws IOException {

        ByteArrayOutputStream bos1 = new ByteArrayOutputStream();
        byte[] bufBytes = new byte[2048];

        // HttpURLConnection throws IOException here for error status codes, so get and post then
        // return null.
        InputStream inputStream = connection.getInputStream();

        while(true) {
            // read returns -1 at end of stream. A zero-byte read is skipped but does not end the
            // loop.
            int read = inputStream.read(bufBytes);
            if (read > 0)
                bos1.write(bufBytes, 0, read);

            // The cancel flag is checked after each chunk, so a cancelled read can still return
            // the bytes gathered so far.
            if (read == -1 || cancelled.get())
                break;

        }

        // Decodes the collected bytes with the default charset.
        return bos1.toString();
    }
}
