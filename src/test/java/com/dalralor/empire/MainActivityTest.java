/*
 * Drives the launcher activity under Robolectric and checks each stage of its privacy-consent and
 * TapTap login and certification gate by comparing the text that Start.screen renders. Every test
 * builds fresh activities through launch(), but the TapTap classes keep static state, so setUp
 * clears the SDK's init callbacks and the current account first. Where a test needs a reply other
 * than an immediate success, it mocks a TapTap class statically, captures the callback the
 * activity passed in and calls it by hand. Timeouts are reached by idling the paused main looper
 * for a span of virtual time.
 */
package com.dalralor.empire;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static com.dalralor.empire.Start.launch;
import static com.dalralor.empire.Start.screen;
import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.initializer.api.TapInitCallback;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected screen with the login prompt and an enabled login button, in the bracket format
     * screen() uses.
     */
    private static final String LOGIN = "登录 TapTap 后完成实名认证，才能进入游戏。 [使用 TapTap 登录]";
    /**
     * Expected screen after an account switch; it offers the same login button, so a switch ends
     * like a logout with its own message.
     */
    private static final String SWITCHED =
            "已退出游戏中的 TapTap 账号。请先在 TapTap 客户端切换到测试账号，再返回这里登录。 [使用 TapTap 登录]";

    /**
     * The same preference file the activity writes its consent flag to, so tests can read that
     * flag or preset it.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("privacy", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        // The stand-in's state outlives a test; activities of earlier tests are never destroyed.
        ReflectionHelpers.<java.util.List<?>>getStaticField(TapTapSdk.class, "callbacks").clear();
        // Clearing the static current account keeps a login from an earlier test from skipping
        // this test's login step.
        TapTapLogin.logout();
    }

    /**
     * Stores the flag that agreeing would store; commit writes synchronously, so the next launch
     * sees it and goes straight to the login step.
     */
    private void consent() {
        prefs.edit().putBoolean("tap_consent_v1", true).commit();
    }

    /**
     * Looks up a private view field by name (action or switchAction), clicks it, then runs posted
     * main-looper work so replies such as a login success are handled before the caller asserts.
     */
    private static void click(MainActivity activity, String button) {
        ReflectionHelpers.<View>getField(activity, button).performClick();
        idle();
    }

    /**
     * Runs only tasks already due on the paused main looper; the clock does not move, so timeouts
     * stay pending.
     */
    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The activity may register more than once, hence atLeastOnce; getValue returns the latest
     * registered callback.
     */
    private static TapTapComplianceCallback complianceCallback(MockedStatic<TapTapCompliance> compliance) {
        ArgumentCaptor<TapTapComplianceCallback> callback = ArgumentCaptor.forClass(TapTapComplianceCallback.class);
        compliance.verify(() -> TapTapCompliance.registerComplianceCallback(callback.capture()), atLeastOnce());
        return callback.getValue();
    }

    @Test
    public void consentIsAskedOnceThenTapSdkStarts() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity first = controller.get();
        WebView webView = first.getBridge().getWebView();
        // The game's WebView stays hidden while the gate is shown.
        assertEquals(View.INVISIBLE, webView.getVisibility());
        // Capacitor resumes the WebView with the activity; the locked game must end up paused.
        ReflectionHelpers.setField(shadowOf(webView), "onPauseCalled", false);
        controller.pause().resume();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        assertEquals("请阅读隐私说明并选择是否同意。", screen(first));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog cannot be dismissed, so the user must choose one of its two buttons.
        assertFalse(shadowOf(dialog).isCancelable());
        // Declining finishes the activity instead of showing the gate.
        dialog.getButton(BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(first.isFinishing());

        // A new launch asks again; agreeing stores the flag and moves on to the login prompt.
        MainActivity second = launch().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs.getBoolean("tap_consent_v1", false));
        assertEquals(LOGIN, screen(second));

        // After the reset, a null dialog proves that the third launch, with consent stored, shows
        // no dialog at all.
        ShadowAlertDialog.reset();
        MainActivity third = launch().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(LOGIN, screen(third));
    }

    @Test
    public void keptAccountIsCertifiedAtOnce() throws Exception {
        consent();
        // Logging in leaves a current account behind, since nothing logs out between these
        // launches.
        click(launch().get(), "action");
        // With that account kept, the next launch reaches the game without another click.
        MainActivity later = launch().get();
        assertEquals("game", screen(later));
        // Twenty virtual seconds pass with no timeout closing the game again.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("game", screen(later));
    }

    @Test
    public void initFailureAndTimeoutAreShown() throws Exception {
        consent();
        // With TapTapSdk mocked, init and addInitCallback do nothing, so no init answer ever
        // arrives.
        try (MockedStatic<TapTapSdk> sdk = mockStatic(TapTapSdk.class)) {
            MainActivity activity = launch().get();
            // Twenty virtual seconds let the activity's connection timeout fire.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
            assertEquals("TapTap 服务连接超时。请检查网络后重新打开游戏。", screen(activity));
            ArgumentCaptor<TapInitCallback> callback = ArgumentCaptor.forClass(TapInitCallback.class);
            sdk.verify(() -> TapTapSdk.addInitCallback(callback.capture()));
            // A failure arriving after the timeout still replaces the message and shows the code
            // given, here 7.
            callback.getValue().onInitFail(7, "failed");
            assertEquals("TapTap 初始化失败（错误码 7）。请检查网络、包名及签名配置。", screen(activity));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void loginOutcomes() throws Exception {
        consent();
        MainActivity activity = launch().get();
        ArgumentCaptor<TapTapCallback<TapTapAccount>> callback = ArgumentCaptor.forClass(TapTapCallback.class);
        // Login is mocked only around the click, so no success is posted; the button stays
        // disabled while the login is pending and the captured callback can be driven by hand.
        try (MockedStatic<TapTapLogin> login = mockStatic(TapTapLogin.class)) {
            click(activity, "action");
            assertEquals("正在连接 TapTap… [使用 TapTap 登录, disabled]", screen(activity));
            login.verify(() -> TapTapLogin.loginWithScopes(any(), any(), callback.capture()));
        }
        // The same callback is reused for every outcome; each one replaces the message and enables
        // the login button again.
        callback.getValue().onFail(new TapTapException());
        assertEquals("登录失败，请检查网络或 TapTap 应用后重试。 [使用 TapTap 登录]", screen(activity));
        callback.getValue().onCancel();
        assertEquals("登录已取消，完成认证后才能进入游戏。 [使用 TapTap 登录]", screen(activity));
        // An empty openId never reaches compliance, whose stand-in would let the game run.
        callback.getValue().onSuccess(new TapTapAccount(""));
        // Runs whatever the success handler posted before the screen is read.
        idle();
        assertEquals("TapTap 账号标识为空，无法开始实名核验。请重新登录。 [使用 TapTap 登录]", screen(activity));
        // A non-empty openId goes on to TapTapCompliance, which is not mocked here and posts 500
        // on the next idle, opening the game.
        callback.getValue().onSuccess(new TapTapAccount("player"));
        idle();
        assertEquals("game", screen(activity));
    }

    @Test
    public void complianceCodes() throws Exception {
        consent();
        try (MockedStatic<TapTapCompliance> compliance = mockStatic(TapTapCompliance.class)) {
            MainActivity activity = launch().get();
            click(activity, "action");
            // An empty screen means gate and game are both hidden, that is, a certification is
            // pending.
            assertEquals("", screen(activity));
            // A later init answer starts no second certification while one is pending.
            TapTapSdk.init(activity, null, null);
            // Twenty virtual seconds let the certification timeout fire; startup must still have
            // been called only once.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
            compliance.verify(() -> TapTapCompliance.startup(any(), any()), times(1));
            assertEquals("实名核验超时。请检查网络后重新打开游戏。 [切换 TapTap 账号]", screen(activity));

            TapTapComplianceCallback callback = complianceCallback(compliance);
            // Resetting the flag proves that the 500 result itself resumes the WebView.
            ReflectionHelpers.setField(shadowOf(activity.getBridge().getWebView()), "onResumeCalled", false);
            callback.onComplianceResult(500, null);
            assertEquals("game", screen(activity));
            assertTrue(shadowOf(activity.getBridge().getWebView()).wasOnResumeCalled());
            // 1030, 1050 and 1100 all give the same restriction message and offer only the switch
            // button.
            for (int code : new int[] {1030, 1050, 1100}) {
                callback.onComplianceResult(code, null);
                assertEquals("当前账号不在允许游玩的时段，或已达到时长／年龄限制。 [切换 TapTap 账号]", screen(activity));
            }
            // 9002 keeps both buttons, so the user can retry the login or switch accounts.
            callback.onComplianceResult(9002, null);
            assertEquals("实名认证尚未完成，请重试。 [使用 TapTap 登录] [切换 TapTap 账号]", screen(activity));
            // Code 1 gives the generic unavailable message with both buttons.
            callback.onComplianceResult(1, null);
            assertEquals("认证暂不可用，请检查网络及应用配置后重试。 [使用 TapTap 登录] [切换 TapTap 账号]", screen(activity));
            // Each round logs in again first, so the null account afterwards shows that this very
            // code logged the player out.
            for (int code : new int[] {1000, 1001}) {
                click(activity, "action");
                callback.onComplianceResult(code, null);
                assertEquals("请重新登录并完成认证。 [使用 TapTap 登录]", screen(activity));
                assertNull(TapTapLogin.getCurrentTapAccount());
            }
        }
    }

    @Test
    public void gateSwitchButtonLogsOut() throws Exception {
        consent();
        try (MockedStatic<TapTapCompliance> compliance = mockStatic(TapTapCompliance.class)) {
            MainActivity activity = launch().get();
            click(activity, "action");
            // The startup never answers; after the switch a new login starts certification again.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
            // After the timeout the switch button is shown; clicking it logs out and shows the
            // switch instructions.
            click(activity, "switchAction");
            assertEquals(SWITCHED, screen(activity));
            assertNull(TapTapLogin.getCurrentTapAccount());
            click(activity, "action");
            // The second startup shows that the check left unanswered does not block a new
            // certification.
            compliance.verify(() -> TapTapCompliance.startup(any(), any()), times(2));
        }
    }

    @Test
    public void gameScriptSwitchesAccount() throws Exception {
        consent();
        MainActivity activity = launch().get();
        click(activity, "action");
        // The page calls the TapAccount plugin's switchAccount the way Capacitor's JavaScript
        // does, posting a JSON message with callback id 42 to the androidBridge interface.
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                "{\"callbackId\":\"42\",\"pluginId\":\"TapAccount\",\"methodName\":\"switchAccount\",\"options\":{}}");
        // Capacitor runs plugin calls on the looper of the bridge's taskHandler; idling it runs
        // the call, and idling the main looper then applies the screen changes it posted.
        shadowOf(ReflectionHelpers.<Handler>getField(activity.getBridge(), "taskHandler").getLooper()).idle();
        idle();
        assertEquals(SWITCHED, screen(activity));
        // The reply goes back as evaluated JavaScript and must carry the same callback id and
        // success true.
        String reply = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(reply, reply.contains("\"callbackId\":\"42\"") && reply.contains("\"success\":true"));
    }

    @Test
    public void foregroundRecertifies() throws Exception {
        consent();
        try (MockedStatic<TapTapCompliance> compliance = mockStatic(TapTapCompliance.class)) {
            ActivityController<MainActivity> controller = launch();
            MainActivity activity = controller.get();
            click(activity, "action");
            // The first certification passes with 500 and opens the game.
            complianceCallback(compliance).onComplianceResult(500, null);
            // Ten seconds now and ten after the resume bring the first check's timer due while the
            // second check is pending.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
            // Returning to the foreground starts a second certification and hides the game.
            controller.pause().resume();
            // The first check's timer, due now, leaves the second check running.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals("", screen(activity));
            compliance.verify(() -> TapTapCompliance.startup(any(), any()), times(2));
            complianceCallback(compliance).onComplianceResult(500, null);
            assertEquals("game", screen(activity));
            // With the account gone, the next resume shows the expired-login message instead of
            // the game.
            TapTapLogin.logout();
            controller.pause().resume();
            assertEquals("登录状态已失效，请重新登录。 [使用 TapTap 登录]", screen(activity));
        }
    }

    @Test
    public void destroyRemovesInitCallback() throws Exception {
        consent();
        try (MockedStatic<TapTapSdk> sdk = mockStatic(TapTapSdk.class)) {
            ActivityController<MainActivity> controller = launch();
            ArgumentCaptor<TapInitCallback> callback = ArgumentCaptor.forClass(TapInitCallback.class);
            sdk.verify(() -> TapTapSdk.addInitCallback(callback.capture()));
            // Destroying must remove exactly the callback object that was added.
            controller.pause().stop().destroy();
            sdk.verify(() -> TapTapSdk.removeInitCallback(callback.getValue()));
            // Even after twenty seconds the connecting message remains, so no timeout message
            // reached the destroyed activity.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
            assertEquals("正在连接 TapTap 认证服务…", screen(controller.get()));
        }
    }
}
