/*
 * Exposes a TapAccount Capacitor plugin whose switchAccount runs MainActivity.switchTapAccount on
 * the UI thread, then resolves the call.
 */
package com.dalralor.empire;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "TapAccount")
public class TapAccountPlugin extends Plugin {
    @PluginMethod
    public void switchAccount(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            ((MainActivity) getActivity()).switchTapAccount();
            call.resolve();
        });
    }
}
