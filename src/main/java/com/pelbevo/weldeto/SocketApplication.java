package com.pelbevo.weldeto;

import android.app.Application;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;

/**
 * Holds what the screens share for the whole process: one socket.io connection to the backend and
 * the Maps key the Places widgets are initialized with.
 */
public class SocketApplication extends Application {

    private Socket mSocket;
    private String mapsApiKey;

    @Override
    public void onCreate() {

        super.onCreate();

        // Created unconnected and without the session: SocketFragment adds the Cookie header to
        // each transport itself, then closes and connects this socket once the user is signed in.
        try {
            mSocket = IO.socket("https://www.appserver.example");
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

        // The key shipped with the build; MainActivity replaces it when remote config has one.
        mapsApiKey = getString(R.string.maps_api_key);
    }

    public Socket getSocket() {
        return mSocket;
    }

    public String getMapsApiKey() {
        return mapsApiKey;
    }

    public void setMapsApiKey(String mapsApiKey) {
        this.mapsApiKey = mapsApiKey;
    }
}
