package info.dorvinex.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The start: the bridge to the web layer, with the app's three plug-ins. */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(WrestlingPushPlugin.class);
        registerPlugin(WrestlingAdsPlugin.class);
        registerPlugin(WrestlingDownloadsPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
