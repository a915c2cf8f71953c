/*
 * Registers the Google sign-in plugin before super.onCreate builds the Capacitor bridge, so
 * JavaScript can reach it.
 */
package caldanor.app.online.com;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(GoogleNativeAuthPlugin.class);
        super.onCreate(savedInstanceState);
    }

}
