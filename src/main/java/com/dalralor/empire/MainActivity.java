/*
 * Keeps the game behind a native overlay until the player accepts the privacy notice, signs in
 * with TapTap and passes the compliance check. onCreate locks the game, then initializes the SDK
 * at once if consent is already stored, or asks for consent first. On successful init, the
 * activity registers the compliance listener and either starts certification for a signed-in
 * account or offers the login button. Every compliance result reaches handleCompliance, which
 * unlocks the WebView only for code 500 and otherwise shows the gate again. These steps share the
 * flags sdkReady, allowed and certificationPending, and the main-thread handler runs both
 * 20-second timeouts.
 */
package com.dalralor.empire;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.getcapacitor.BridgeActivity;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.initializer.api.TapInitCallback;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.util.Map;

public class MainActivity extends BridgeActivity {
    /**
     * One tag for every diagnostic line, so the whole init, login and compliance sequence can be
     * filtered together.
     */
    private static final String DIAGNOSTIC_TAG = "DalralorTapAuth";

    /**
     * Bound to the main looper so both timeout runnables touch views on the UI thread; onDestroy
     * clears everything posted here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private FrameLayout gate;
    private TextView message;
    private Button action;
    private Button switchAction;

    /**
     * Kept so onDestroy can unregister it from the SDK.
     */
    private TapInitCallback initCallback;
    /**
     * Latest certification timeout; startCertification cancels it before posting a new one.
     */
    private Runnable certificationTimeout;
    /**
     * Set only in onInitSuccess; login, the switch button and the init timeout all depend on it.
     */
    private boolean sdkReady;
    /**
     * True only between unlockGame and the next lockGame; onResume uses it to keep a locked
     * WebView paused and to decide whether to recheck.
     */
    private boolean allowed;
    /**
     * True from compliance startup until handleCompliance or switchTapAccount clears it, so only
     * one check runs at a time.
     */
    private boolean certificationPending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, where the Capacitor bridge is built, so the web side
        // can reach the TapAccount plugin.
        registerPlugin(TapAccountPlugin.class);
        super.onCreate(savedInstanceState);
        // createGate has to run first because lockGame sets the overlay's visibility.
        createGate();
        lockGame();

        // Consent lives in the "privacy" preferences; once stored, later launches skip the dialog
        // and go straight to SDK init.
        SharedPreferences prefs = getSharedPreferences("privacy", MODE_PRIVATE);
        if (prefs.getBoolean("tap_consent_v1", false)) {
            initializeTapSdk();
            return;
        }

        // The login button is hidden while the dialog, which can't be cancelled, is up; declining
        // finishes the activity.
        showGate("请阅读隐私说明并选择是否同意。", false);
        new AlertDialog.Builder(this)
                .setTitle("《运力帝国》隐私说明")
                .setMessage("游戏使用 TapTap 提供账号登录、实名认证和防沉迷服务。经你同意后，游戏才会启动 TapSDK。TapSDK 在初始化或授权时可能读取 Android ID 等设备信息，用于设备兼容和故障排查。登录及合规核验由易玩（上海）网络科技有限公司提供，涉及 TapTap 账号标识和实名核验结果。游戏进度保存在本机。\n\nTapSDK 数据处理说明：https://developer.taptap.cn/docs/sdk/start/compliance/\n\n如不同意，游戏将退出。")
                .setCancelable(false)
                .setNegativeButton("不同意并退出", (dialog, which) -> finish())
                .setPositiveButton("同意", (dialog, which) -> {
                    // Stored before init so the next launch skips the dialog.
                    prefs.edit().putBoolean("tap_consent_v1", true).apply();
                    initializeTapSdk();
                })
                .show();
    }

    private void initializeTapSdk() {
        // With an empty client token the SDK is never initialized and the gate stays up with no
        // login button.
        if (BuildConfig.TAPTAP_CLIENT_TOKEN.isEmpty()) {
            showGate("此安装包尚未配置 TapTap 认证，暂不能进入游戏。", false);
            return;
        }
        showGate("正在连接 TapTap 认证服务…", false);
        initCallback = new TapInitCallback() {
            @Override
            public void onInitSuccess() {
                Log.i(DIAGNOSTIC_TAG, "TapSDK init callback: success");
                // Moved to the UI thread because it changes views and the flags that UI-thread
                // code reads.
                runOnUiThread(() -> {
                    sdkReady = true;
                    // The compliance listener exists only after a successful init, and each result
                    // is handed to handleCompliance on the UI thread.
                    TapTapCompliance.registerComplianceCallback(new TapTapComplianceCallback() {
                        @Override
                        public void onComplianceResult(int code, Map<String, ?> extra) {
                            Log.i(DIAGNOSTIC_TAG, "compliance callback code=" + code);
                            runOnUiThread(() -> handleCompliance(code));
                        }
                    });
                    Log.i(DIAGNOSTIC_TAG, "compliance callback registered");
                    // An account from an earlier session goes straight to certification; without
                    // one the login button is offered.
                    TapTapAccount account = TapTapLogin.getCurrentTapAccount();
                    if (account != null) {
                        startCertification(account);
                    } else {
                        showGate("登录 TapTap 后完成实名认证，才能进入游戏。", true);
                    }
                });
            }

            @Override
            public void onInitFail(int code, String message) {
                Log.e(DIAGNOSTIC_TAG, "TapSDK init callback: failure code=" + code);
                // No login button here, since login does nothing while sdkReady is false; the
                // error code is shown to the player.
                runOnUiThread(() -> showGate("TapTap 初始化失败（错误码 " + code + "）。请检查网络、包名及签名配置。", false));
            }
        };

        TapTapSdkOptions options = new TapTapSdkOptions(
                BuildConfig.TAPTAP_CLIENT_ID,
                BuildConfig.TAPTAP_CLIENT_TOKEN,
                0);
        options.setScreenOrientation(0);
        options.setEnableLog(BuildConfig.DEBUG);
        TapTapSdk.init(
                getApplicationContext(),
                options,
                new TapTapComplianceOptions(true, false));
        Log.i(DIAGNOSTIC_TAG, "TapSDK init invoked");
        TapTapSdk.addInitCallback(initCallback);
        // After 20000 ms, if onInitSuccess still hasn't set sdkReady, a timeout message replaces
        // the gate text with no login button.
        handler.postDelayed(() -> {
            if (!sdkReady) {
                showGate("TapTap 服务连接超时。请检查网络后重新打开游戏。", false);
            }
        }, 20000);
    }

    /**
     * Builds the overlay in code: a vertical panel with title, message, login button and switch
     * button, centered in a full-screen frame laid over the Capacitor content.
     */
    private void createGate() {
        gate = new FrameLayout(this);
        gate.setBackgroundColor(Color.rgb(13, 27, 22));
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(40, 40, 40, 40);
        TextView title = new TextView(this);
        title.setText("运力帝国");
        title.setTextSize(28);
        title.setTextColor(Color.WHITE);
        panel.addView(title);
        message = new TextView(this);
        message.setTextSize(16);
        message.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams messageLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageLayout.topMargin = 24;
        panel.addView(message, messageLayout);
        action = new Button(this);
        action.setText("使用 TapTap 登录");
        action.setOnClickListener(v -> login());
        LinearLayout.LayoutParams actionLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionLayout.topMargin = 24;
        panel.addView(action, actionLayout);
        switchAction = new Button(this);
        switchAction.setText("切换 TapTap 账号");
        switchAction.setOnClickListener(v -> switchTapAccount());
        LinearLayout.LayoutParams switchLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        switchLayout.topMargin = 12;
        panel.addView(switchAction, switchLayout);
        gate.addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addContentView(gate, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Hides and pauses the WebView so the game neither shows nor runs while gated; the null checks
     * cover a bridge or WebView not yet created.
     */
    private void lockGame() {
        allowed = false;
        gate.setVisibility(View.VISIBLE);
        if (bridge != null && bridge.getWebView() != null) {
            bridge.getWebView().setVisibility(View.INVISIBLE);
            bridge.getWebView().onPause();
        }
    }

    /**
     * Resumes the WebView before making it visible, the reverse order of lockGame.
     */
    private void unlockGame() {
        allowed = true;
        if (bridge != null && bridge.getWebView() != null) {
            bridge.getWebView().onResume();
            bridge.getWebView().setVisibility(View.VISIBLE);
        }
        gate.setVisibility(View.GONE);
    }

    /**
     * Every gate message goes through here, so each one also relocks the game.
     */
    private void showGate(String text, boolean showAction) {
        lockGame();
        message.setText(text);
        action.setVisibility(showAction ? View.VISIBLE : View.GONE);
        // The switch button depends only on SDK readiness and a current account, not on
        // showAction.
        switchAction.setVisibility(sdkReady && TapTapLogin.getCurrentTapAccount() != null ? View.VISIBLE : View.GONE);
    }

    private void login() {
        // Taps before onInitSuccess are ignored.
        if (!sdkReady) return;
        // Disabled while the login flow runs so a second tap can't start another; each of the
        // three outcomes re-enables it on the UI thread.
        action.setEnabled(false);
        message.setText("正在连接 TapTap…");
        TapTapLogin.loginWithScopes(this, new String[]{"basic_info"},
                new TapTapCallback<TapTapAccount>() {
                    @Override
                    public void onSuccess(TapTapAccount account) {
                        runOnUiThread(() -> {
                            action.setEnabled(true);
                            startCertification(account);
                        });
                    }

                    @Override
                    public void onFail(TapTapException exception) {
                        runOnUiThread(() -> {
                            action.setEnabled(true);
                            showGate("登录失败，请检查网络或 TapTap 应用后重试。", true);
                        });
                    }

                    @Override
                    public void onCancel() {
                        runOnUiThread(() -> {
                            action.setEnabled(true);
                            showGate("登录已取消，完成认证后才能进入游戏。", true);
                        });
                    }
                });
    }

    private void startCertification(TapTapAccount account) {
        // Login success, onInitSuccess and onResume can all call this, so a check already running
        // makes later calls return at once.
        if (certificationPending) return;
        // A null or empty openId shows the login button instead of calling startup.
        if (account == null || account.getOpenId() == null || account.getOpenId().isEmpty()) {
            showGate("TapTap 账号标识为空，无法开始实名核验。请重新登录。", true);
            return;
        }
        certificationPending = true;
        Log.i(DIAGNOSTIC_TAG, "compliance startup invoked");
        showGate("正在核验实名认证与可玩时间…", false);
        // The overlay is hidden during startup, but the WebView stays hidden and paused from
        // lockGame until handleCompliance decides.
        gate.setVisibility(View.GONE);
        TapTapCompliance.startup(this, account.getOpenId());
        // Acts only if no compliance callback has cleared the pending flag within 20 s. An earlier
        // check's timer is removed, so it can't time out this one.
        handler.removeCallbacks(certificationTimeout);
        certificationTimeout = () -> {
            if (certificationPending) {
                Log.e(DIAGNOSTIC_TAG, "compliance timeout without callback");
                showGate("实名核验超时。请检查网络后重新打开游戏。", false);
            }
        };
        handler.postDelayed(certificationTimeout, 20000);
    }

    private void handleCompliance(int code) {
        // Cleared first so any result, even an unknown code, lets a new check start and turns a
        // still-queued timeout into a no-op.
        certificationPending = false;
        // 500: the account may play now
        if (code == 500) {
            unlockGame();
            return;
        }
        // play time, duration or age restrictions
        if (code == 1030
                || code == 1050
                || code == 1100) {
            showGate("当前账号不在允许游玩的时段，或已达到时长／年龄限制。", false);
            return;
        }
        // the account has to log in again
        if (code == 1000
                || code == 1001) {
            // Logging out before showGate means the switch button's account check sees the state
            // after logout.
            TapTapLogin.logout();
            showGate("请重新登录并完成认证。", true);
            return;
        }
        // real-name verification not finished
        if (code == 9002) {
            showGate("实名认证尚未完成，请重试。", true);
            return;
        }
        // Any other code gets a generic message with the login button.
        showGate("认证暂不可用，请检查网络及应用配置后重试。", true);
    }

    /**
     * Public so TapAccountPlugin can call it. Clearing the pending flag lets the next login start
     * certification and makes a queued certification timeout do nothing.
     */
    public void switchTapAccount() {
        certificationPending = false;
        TapTapLogin.logout();
        showGate("已退出游戏中的 TapTap 账号。请先在 TapTap 客户端切换到测试账号，再返回这里登录。", true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Capacitor resumes the WebView with the activity, so a locked game is paused again.
        if (!allowed && bridge != null && bridge.getWebView() != null) bridge.getWebView().onPause();
        // Only an unlocked session is rechecked: each return to a running game starts a fresh
        // compliance startup, and a vanished account relocks the game with the login button.
        if (gate == null || !sdkReady || !allowed || certificationPending) return;
        TapTapAccount account = TapTapLogin.getCurrentTapAccount();
        if (account != null) {
            startCertification(account);
        } else {
            showGate("登录状态已失效，请重新登录。", true);
        }
    }

    @Override
    public void onDestroy() {
        // Keeps the SDK and the pending timers from calling into a destroyed activity.
        if (initCallback != null) TapTapSdk.removeInitCallback(initCallback);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
