/*
 * Asks an HTTP JSON web service which UDP server serves the current channel and stores the answer
 * in the shared config and app state. refreshChannel builds a describe URL from the channel and
 * the random id and fetches it with httpGet. For local channels it adopts the returned coordinates
 * and channel number before setting the server address. HeartbeatSender and AudioSendThread
 * address their packets with that server address.
 */
package com.nordador.twoway.android.network2;

import android.util.Log;

import com.nordador.twoway.android.model.Coordinates;
import com.nordador.twoway.android.model.ServerConfig;
import com.nordador.twoway.android.model.UserId;
import com.nordador.twoway.android.state.AppState;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

public class WebServiceClient {

    private AppState state = AppState.getInstance();
    // The web service's base URL; the system property points runs and tests at another server.
    private final String apiBase = System.getProperty("twoway.api.base", "https://api.example");

    private String httpGet(String url) throws IOException {
        InputStream stream = null;
        try {
            // If it's in the format 47,59 replace that with 47.59
            url = url.replace(",", ".");
            URL urlObject = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) urlObject.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Start the query
            conn.connect();
            // Reading the status forces the request; for an error status, getInputStream throws
            // and the catch below returns null.
            conn.getResponseCode();
            stream = conn.getInputStream();

            StringWriter writer = new StringWriter();
            IOUtils.copy(stream, writer, "UTF-8");
            return writer.toString();

        } catch (Exception e) {
            Log.e("WebServiceClient", "Caught exception in doGet(): ", e);
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
        // On any failure the result is null, and the caller's JSON parse then ends in its own
        // catch block.
        return null;
    }

    public void refreshChannel() {
        ServerConfig config = ServerConfig.getInstance();
        UserId channel = state.getChannel().getValue();

        // While the config is disabled, no request is made.
        if (!config.isEnabled()) return;

        Integer id = state.getChannel().getValue().getUserNumber();
        Integer randomId = state.getRandomId();
        String url;
        // A local channel is described by coordinates when known; otherwise only the callsign is
        // sent and the server chooses the location.
        if (channel.isLocal()) {
            Coordinates coordinates = channel.getCoordinates();
            if (coordinates != null) {
                url = String.format(Locale.US, "%s/api/channel/describeLocalChannel?latitude=%f&longitude=%f&callsign=%d", apiBase, coordinates.getLatitude(), coordinates.getLongitude(), randomId);
            } else {
                url = String.format(Locale.US, "%s/api/channel/describeLocalChannel?callsign=%d", apiBase, randomId);
            }
        } else {
            url = String.format(Locale.US, "%s/api/channel/describeChannel?id=%d&callsign=%d", apiBase, id, randomId);
        }

        try {
            String webServerJson = this.httpGet(url);
            JSONObject resultObject = new JSONObject(webServerJson);

            int channelId = resultObject.getInt("channelId");
            String serverIp = resultObject.getString("serverPublicIp");

            // Coordinates from the server are kept only when none were sent. The shared channel
            // object is changed in place, then a copy is posted so that observers see a new value.
            if (channel.isLocal() && channel.getCoordinates() == null) {
                Double latitude = resultObject.getDouble("latitude");
                Double longitude = resultObject.getDouble("longitude");
                Coordinates newCoords = new Coordinates(latitude, longitude);
                channel.setCoordinates(newCoords);
                config.setCoordinates(newCoords);
                state.getChannel().postValue(new UserId(channel));
                state.getLocation().postValue(newCoords);
            }

            int currentChannel = state.getChannel().getValue().getUserNumber();
            InetAddress serverAddress;
            // A local channel adopts whatever channel number the server returns.
            if (channel.isLocal()) {
                if (currentChannel != channelId) {
                    channel.setUserNumber(channelId);
                    state.getChannel().postValue(new UserId(channel));
                }
                serverAddress = InetAddress.getByName(serverIp);
            } else if (id == channelId) {
                serverAddress = InetAddress.getByName(serverIp);
            } else {
                return;
            }
            // Every exception, including a failed host lookup or a missing JSON key, is logged and
            // leaves the previous address in place.
            config.setServerAddress(serverAddress);
        } catch (Exception e) {
            Log.e("WebServiceClient", "Caught exception: ", e);
        }
    }
}
