/*
 * Starts the Capacitor bridge screen with GpsRotaPlugin registered, so the web code can call it as
 * GpsRota.
 */
package com.branotec.motorista;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Deve ficar antes do super, senão o WebView já sobe sem o plugin.
        registerPlugin(GpsRotaPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
