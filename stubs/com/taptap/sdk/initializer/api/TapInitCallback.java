// Stands in for TapTap's SDK, which no registry here serves: a plain local replacement.
package com.taptap.sdk.initializer.api;

public interface TapInitCallback {
    void onInitSuccess();

    void onInitFail(int code, String message);
}
