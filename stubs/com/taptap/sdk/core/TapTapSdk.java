// Stands in for TapTap's SDK, which no registry here serves: a plain local replacement.
package com.taptap.sdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.initializer.api.TapInitCallback;

import java.util.ArrayList;
import java.util.List;

public class TapTapSdk {
    private static final List<TapInitCallback> callbacks = new ArrayList<>();
    private static boolean initialized;

    /** Init always succeeds; each added callback hears it on the main thread. */
    public static void init(Context context, TapTapSdkOptions options, TapTapComplianceOptions complianceOptions) {
        initialized = true;
        for (TapInitCallback callback : new ArrayList<>(callbacks)) answer(callback);
    }

    public static void addInitCallback(TapInitCallback callback) {
        callbacks.add(callback);
        if (initialized) answer(callback);
    }

    public static void removeInitCallback(TapInitCallback callback) {
        callbacks.remove(callback);
    }

    private static void answer(TapInitCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callbacks.contains(callback)) callback.onInitSuccess();
        });
    }
}
