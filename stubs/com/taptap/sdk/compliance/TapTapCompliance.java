// Stands in for TapTap's SDK, which no registry here serves: a plain local replacement.
package com.taptap.sdk.compliance;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

public class TapTapCompliance {
    private static TapTapComplianceCallback callback;

    public static void registerComplianceCallback(TapTapComplianceCallback complianceCallback) {
        callback = complianceCallback;
    }

    /** Every account may play now: the registered callback hears 500 on the main thread. */
    public static void startup(Activity activity, String userId) {
        TapTapComplianceCallback answered = callback;
        new Handler(Looper.getMainLooper()).post(() -> answered.onComplianceResult(500, Collections.emptyMap()));
    }
}
