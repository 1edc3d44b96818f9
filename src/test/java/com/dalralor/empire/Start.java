/*
 * Shared helpers for the activity tests: one launches the activity the way the launcher does, the
 * other turns the gate into comparable text; a printing walk-through of consent and login uses
 * both.
 */
package com.dalralor.empire;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start here (see README): Robolectric stands in for the device and launches the activity
 * of the manifest's launcher intent; a user agrees to the privacy dialog and logs in, and what the
 * screen shows is printed after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** Launches the launcher activity as Android does, on a device whose WebView is installed. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() throws ClassNotFoundException {
        // Sets what WebView.getCurrentWebViewPackage returns under Robolectric, so code that
        // inspects the installed WebView's package and version finds one.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.43";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Context context = RuntimeEnvironment.getApplication();
        // Without a launcher entry in the manifest the intent is null and getComponent throws, so
        // every test fails at launch.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<MainActivity> activity = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible, so the returned activity is
        // already resumed and shown.
        return Robolectric.buildActivity(activity, intent).setup();
    }

    /** The gate's message and shown buttons, or the game when the gate is gone. */
    static String screen(MainActivity activity) {
        // With the gate hidden, the result is game when the WebView shows and empty text
        // otherwise, which the tests read as a pending check.
        if (ReflectionHelpers.<View>getField(activity, "gate").getVisibility() != View.VISIBLE) {
            return activity.getBridge().getWebView().getVisibility() == View.VISIBLE ? "game" : "";
        }
        // Otherwise the message text is followed by each visible button, action first, as [label]
        // or [label, disabled], for example the login prompt plus [使用 TapTap 登录, disabled] while a
        // login is pending.
        StringBuilder screen = new StringBuilder(ReflectionHelpers.<TextView>getField(activity, "message").getText());
        for (String button : new String[] {"action", "switchAction"}) {
            TextView view = ReflectionHelpers.getField(activity, button);
            if (view.getVisibility() == View.VISIBLE) {
                screen.append(" [").append(view.getText()).append(view.isEnabled() ? "]" : ", disabled]");
            }
        }
        return screen.toString();
    }

    /**
     * Prints instead of asserting: the dialog's title and message, then the screen before
     * agreeing, after agreeing and after the login click.
     */
    @Test
    public void start() throws Exception {
        MainActivity activity = launch().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
        System.out.println("screen: " + screen(activity) + "\ntap: 同意");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the click, including the login and compliance answers in
        // the login step.
        shadowOf(getMainLooper()).idle();
        System.out.println("screen: " + screen(activity) + "\ntap: 使用 TapTap 登录");
        ReflectionHelpers.<View>getField(activity, "action").performClick();
        shadowOf(getMainLooper()).idle();
        System.out.println("screen: " + screen(activity));
    }
}
