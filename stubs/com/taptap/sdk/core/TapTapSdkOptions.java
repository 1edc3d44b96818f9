// Stands in for TapTap's SDK, which no registry here serves: a plain local replacement.
package com.taptap.sdk.core;

public class TapTapSdkOptions {
    /**
     * Ignores its arguments, unlike TapTap's options, which keep them for init.
     */
    public TapTapSdkOptions(String clientId, String clientToken, int region) {
    }

    public void setScreenOrientation(int screenOrientation) {
    }

    public void setEnableLog(boolean enableLog) {
    }
}
