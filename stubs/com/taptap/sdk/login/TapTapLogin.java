// Stands in for TapTap's SDK, which no registry here serves: a plain local replacement.
package com.taptap.sdk.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.kit.internal.callback.TapTapCallback;

import java.util.UUID;

public class TapTapLogin {
    private static TapTapAccount current;

    public static TapTapAccount getCurrentTapAccount() {
        return current;
    }

    /** Every login succeeds with a new account, which stays current until logout. */
    public static void loginWithScopes(Activity activity, String[] scopes, TapTapCallback<TapTapAccount> callback) {
        current = new TapTapAccount(UUID.randomUUID().toString());
        TapTapAccount account = current;
        // TapTap's SDK instead opens its login flow, which may end in cancel or failure.
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(account));
    }

    public static void logout() {
        current = null;
    }
}
