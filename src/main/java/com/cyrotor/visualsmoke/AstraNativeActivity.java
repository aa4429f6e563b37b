/*
 * Hosts a native renderer in a full-screen, immersive Android window and sits between Android
 * input and native code: key events, a secure on-screen keyboard and clipboard transfers. Native
 * code asks for the keyboard through showSecureKeyboard and hideSecureKeyboard. These drop
 * requests into a mailbox stamped with a command epoch, and run() applies them later on the UI
 * thread. Each keyboard session carries a positive generation number. Callbacks into native code
 * are forwarded only while that generation is still the active one, so events from a closed
 * session are dropped. Window-inset changes feed both the safe-area insets and the pan offset that
 * keeps the focused field above the keyboard. Pause, resume and destroy advance the epoch and tear
 * the session down.
 */
package com.cyrotor.visualsmoke;

import android.app.NativeActivity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.nio.CharBuffer;
import java.util.Locale;

/**
 * Implements Runnable so that this same object can be posted with runOnUiThread to drain the IME
 * command mailbox. It also listens for window insets on the decor view.
 */
public class AstraNativeActivity extends NativeActivity implements Runnable, View.OnApplyWindowInsetsListener {
    private static final byte KEY_ROUTE_NONE = 0;
    private static final byte KEY_ROUTE_DESKTOP_JNI = 1;
    private static final byte KEY_ROUTE_IME = 2;
    private static final byte KEY_ROUTE_DESKTOP_SUPER = 3;
    /**
     * Key codes from 0 to 511 are tracked in mKeyRoutes; any key code outside that range is
     * dispatched without a remembered route.
     */
    private static final int KEY_ROUTE_CAPACITY = 512;
    private static final int LIFECYCLE_PAUSE = 1;
    private static final int LIFECYCLE_DESTROY = 2;
    private static final int CANCEL_REASON_BACK = 1;
    private static final int CANCEL_REASON_ACTION = 2;
    private static final int IME_ANCHOR_MARGIN_DP = 32;
    private static final int MAX_CLIPBOARD_UTF16_UNITS = 2_046;

    private final Rect mVisibleDisplayFrame = new Rect();
    private final AstraImeCommandMailbox mImeCommandMailbox = new AstraImeCommandMailbox();
    // Snapshot layout: kind, field type, cursor Y, generation, epoch.
    private final int[] mImeCommandSnapshot = new int[5];
    /**
     * Remembers, for each key code, where its DOWN event went, so the matching UP goes to the same
     * place even if the keyboard opened or closed in between.
     */
    private final byte[] mKeyRoutes = new byte[KEY_ROUTE_CAPACITY];
    private final int[] mPhysicalSafeAreaInsets = new int[4];
    private AstraSecureImeView mSecureImeView;
    private ClipboardManager mClipboardManager;
    /**
     * A value of 0 means no keyboard session is active. Every native IME callback is filtered
     * against this value.
     */
    private int mActiveImeGeneration;
    private boolean mLastImeVisible;
    private int mImeAnchorBottom;
    private int mImeTop;
    private int mImeAnchorMarginPixels;
    /**
     * Together with mLastImePanGeneration, records the last pan sent to native, so nativeOnImePan
     * fires only when the offset or the session changes.
     */
    private int mLastImePanOffset;
    private int mLastImePanGeneration;
    private LinearLayout mImeActionBar;
    private Button mImeCancelButton;
    private Button mImeDoneButton;
    /**
     * Read and written from different threads, hence volatile. Commands carry the epoch they were
     * queued under, and run() drops any command whose epoch no longer matches.
     */
    private volatile int mImeCommandEpoch = 1;
    /**
     * Cleared for the whole of each lifecycle reset, so show requests made during a reset are
     * rejected.
     */
    private volatile boolean mImeCommandsEnabled;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Loaded before super.onCreate so that the static native methods below can be resolved by
        // the time any callback uses them.
        System.loadLibrary(getAstraNativeLibraryName());
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Converts the 32dp margin to pixels, with a minimum of 1. For example, a density of 2.625
        // gives round(84.0) = 84 px.
        mImeAnchorMarginPixels = Math.max(1, Math.round(IME_ANCHOR_MARGIN_DP
                * getResources().getDisplayMetrics().density));
        mSecureImeView = new AstraSecureImeView(this);
        mClipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // A 2×2 px view pinned to the top-left corner. It exists only to own keyboard input focus
        // and stays essentially invisible.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(2, 2);
        params.gravity = Gravity.TOP | Gravity.START;
        addContentView(mSecureImeView, params);
        createImeActionBar();
        getWindow().getDecorView().setOnApplyWindowInsetsListener(this);
        applyImmersiveMode();
        requestPhysicalSafeAreaInsets();
    }

    protected String getAstraNativeLibraryName() {
        return "astra_visual_smoke";
    }

    /**
     * Returns a copy in left, top, right, bottom order. Holding the lock means a caller never sees
     * a half-updated set from setPhysicalSafeAreaInsets.
     */
    public synchronized int[] getAstraPhysicalSafeAreaInsets() {
        return new int[] {
                mPhysicalSafeAreaInsets[0],
                mPhysicalSafeAreaInsets[1],
                mPhysicalSafeAreaInsets[2],
                mPhysicalSafeAreaInsets[3]
        };
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        final int action = event.getAction();
        final int keyCode = event.getKeyCode();
        // Negative key codes, and key codes at or above 512, get no route; their UP events are
        // then handled by the live checks below.
        final boolean hasKeyRoute = keyCode >= 0 && keyCode < mKeyRoutes.length;
        final byte keyRoute = hasKeyRoute ? mKeyRoutes[keyCode] : KEY_ROUTE_NONE;
        // A key whose DOWN native code consumed sends its UP to native as well, even if the
        // keyboard opened after the press. The UP also clears the route.
        if (keyRoute == KEY_ROUTE_DESKTOP_JNI
                && (action == KeyEvent.ACTION_DOWN || action == KeyEvent.ACTION_UP)) {
            if (action == KeyEvent.ACTION_UP) {
                mKeyRoutes[keyCode] = KEY_ROUTE_NONE;
            }
            nativeOnDesktopKey(keyCode, action == KeyEvent.ACTION_DOWN);
            return true;
        }
        if (keyRoute == KEY_ROUTE_DESKTOP_SUPER
                && (action == KeyEvent.ACTION_DOWN || action == KeyEvent.ACTION_UP)) {
            if (action == KeyEvent.ACTION_UP) {
                mKeyRoutes[keyCode] = KEY_ROUTE_NONE;
            }
            return super.dispatchKeyEvent(event);
        }
        // If the IME view took the DOWN but has since closed, the UP is swallowed rather than
        // leaking to native code as an unpaired release.
        if (keyRoute == KEY_ROUTE_IME && action == KeyEvent.ACTION_UP) {
            mKeyRoutes[keyCode] = KEY_ROUTE_NONE;
            if (mSecureImeView != null && mSecureImeView.isActive()) {
                return mSecureImeView.onKeyUp(keyCode, event);
            }
            return true;
        }
        if (mSecureImeView != null && mSecureImeView.isActive()) {
            // Back is consumed on both DOWN and UP; only the UP cancels the session. The current
            // generation is passed, so the check in onImeBackFromView always matches.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (action == KeyEvent.ACTION_UP) {
                    onImeBackFromView(mActiveImeGeneration);
                }
                return true;
            }
            if (shouldRouteToDesktopWhileImeActive(event)) {
                return dispatchNewDesktopKey(event, hasKeyRoute);
            }
            if (action == KeyEvent.ACTION_DOWN) {
                // The route records whether the IME view accepted the DOWN, so that its UP is sent
                // to the same handler.
                if (mSecureImeView.onKeyDown(event.getKeyCode(), event)) {
                    if (hasKeyRoute) {
                        mKeyRoutes[keyCode] = KEY_ROUTE_IME;
                    }
                    return true;
                }
                if (hasKeyRoute) {
                    mKeyRoutes[keyCode] = KEY_ROUTE_DESKTOP_SUPER;
                }
                return super.dispatchKeyEvent(event);
            }
            if (action == KeyEvent.ACTION_UP) {
                return mSecureImeView.onKeyUp(event.getKeyCode(), event) || super.dispatchKeyEvent(event);
            }
            // Multi-character events deliver committed text one code point at a time. Code points
            // below 0x20 and lone surrogate values are dropped. For example, "a\n" sends only 'a'.
            if (action == KeyEvent.ACTION_MULTIPLE && event.getCharacters() != null) {
                final String characters = event.getCharacters();
                int index = 0;
                while (index < characters.length()) {
                    final int codePoint = Character.codePointAt(characters, index);
                    index += Character.charCount(codePoint);
                    if (codePoint >= 0x20
                            && codePoint <= Character.MAX_CODE_POINT
                            && (codePoint < Character.MIN_SURROGATE || codePoint > Character.MAX_SURROGATE)) {
                        mSecureImeView.dispatchCodePoint(codePoint);
                    }
                }
            }
            return true;
        }
        return dispatchNewDesktopKey(event, hasKeyRoute);
    }

    /**
     * Sends DOWN and UP to native code, except for Back, which always falls through to the
     * framework so that onBackPressed can run. On DOWN, the route records whether native code
     * consumed the key. Any other action bypasses native code entirely.
     */
    private boolean dispatchNewDesktopKey(final KeyEvent event, final boolean hasKeyRoute) {
        final int action = event.getAction();
        if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) {
            return super.dispatchKeyEvent(event);
        }
        final boolean desktopHandled = event.getKeyCode() != KeyEvent.KEYCODE_BACK
                && nativeOnDesktopKey(event.getKeyCode(), action == KeyEvent.ACTION_DOWN);
        if (hasKeyRoute && action == KeyEvent.ACTION_DOWN) {
            mKeyRoutes[event.getKeyCode()] = desktopHandled
                    ? KEY_ROUTE_DESKTOP_JNI
                    : KEY_ROUTE_DESKTOP_SUPER;
        } else if (hasKeyRoute) {
            mKeyRoutes[event.getKeyCode()] = KEY_ROUTE_NONE;
        }
        return desktopHandled || super.dispatchKeyEvent(event);
    }

    /**
     * Ctrl together with Alt (for example AltGr) stays with the keyboard for character
     * composition. Ctrl or Alt alone, Meta and modifier keys go to native code as shortcuts. DPAD
     * left and right are not listed, so they stay with the IME view.
     */
    private boolean shouldRouteToDesktopWhileImeActive(final KeyEvent event) {
        final int keyCode = event.getKeyCode();
        if (KeyEvent.isModifierKey(keyCode)
                || event.isMetaPressed()
                || (event.isCtrlPressed() && !event.isAltPressed())
                || (event.isAltPressed() && !event.isCtrlPressed())) {
            return true;
        }
        if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12) {
            return true;
        }
        return keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_MENU
                || keyCode == KeyEvent.KEYCODE_ESCAPE
                || keyCode == KeyEvent.KEYCODE_INSERT
                || keyCode == KeyEvent.KEYCODE_NUM_LOCK
                || keyCode == KeyEvent.KEYCODE_PAGE_UP
                || keyCode == KeyEvent.KEYCODE_PAGE_DOWN
                || keyCode == KeyEvent.KEYCODE_CAPS_LOCK
                || keyCode == KeyEvent.KEYCODE_SCROLL_LOCK
                || keyCode == KeyEvent.KEYCODE_SYSRQ
                || keyCode == KeyEvent.KEYCODE_BREAK;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Invalidate pending commands before resetting the IME state.
        mImeCommandsEnabled = false;
        // Advancing the epoch here makes run() discard commands queued before the pause, even
        // though they are still in the mailbox.
        advanceImeCommandEpoch();
        clearKeyRoutes();
        if (mSecureImeView != null) {
            mSecureImeView.deactivate(0);
        }
        hideImeActionBar();
        mActiveImeGeneration = 0;
        mLastImeVisible = false;
        // Generation 0 resets local pan state without calling native code, since no session
        // survives a pause.
        resetImePan(0);
        applyImmersiveMode();
        requestPhysicalSafeAreaInsets();
        // Show commands are accepted again only once the reset is complete.
        mImeCommandsEnabled = true;
    }

    @Override
    protected void onPause() {
        mImeCommandsEnabled = false;
        advanceImeCommandEpoch();
        clearKeyRoutes();
        // Native code is told that the session ended because of a pause, before the framework
        // pauses the activity.
        cancelImeForLifecycle(LIFECYCLE_PAUSE);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mImeCommandsEnabled = false;
        advanceImeCommandEpoch();
        clearKeyRoutes();
        cancelImeForLifecycle(LIFECYCLE_DESTROY);
        getWindow().getDecorView().setOnApplyWindowInsetsListener(null);
        // Zeroing the insets fires onPhysicalSafeAreaInsetsChanged if they were non-zero.
        setPhysicalSafeAreaInsets(0, 0, 0, 0);
        resetImePan(0);
        // Later UI-thread runnables check these fields for null and then do nothing.
        mSecureImeView = null;
        mImeActionBar = null;
        mImeCancelButton = null;
        mImeDoneButton = null;
        mClipboardManager = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (mSecureImeView != null && mSecureImeView.isActive()) {
            cancelImeFromUi(CANCEL_REASON_BACK);
            return;
        }
        // With no keyboard open, Back closes the task instead of only finishing the activity.
        finishAndRemoveTask();
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applyImmersiveMode();
            requestPhysicalSafeAreaInsets();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyImmersiveMode();
        requestPhysicalSafeAreaInsets();
    }

    /** Validates a show request and enqueues it for the UI thread. */
    public void showSecureKeyboard(
            final int fieldType,
            final int cursorPixelY,
            final int generation
    ) {
        // The epoch is read before the checks and compared again afterwards, so a lifecycle change
        // that lands during validation rejects the request. The value read first goes into the
        // mailbox, so that run() can detect any later change.
        final int observedEpoch = mImeCommandEpoch;
        // fieldType must lie within FIELD_USERNAME..FIELD_TEXT_DONE, which is 1 to 5.
        if (generation <= 0
                || fieldType < FIELD_USERNAME
                || fieldType > FIELD_TEXT_DONE
                || cursorPixelY < 0
                || !mImeCommandsEnabled
                || observedEpoch != mImeCommandEpoch
                || !mImeCommandsEnabled) {
            return;
        }
        mImeCommandMailbox.offerShow(fieldType, cursorPixelY, generation, observedEpoch);
        runOnUiThread(this);
    }

    /**
     * Unlike showSecureKeyboard, this does not check mImeCommandsEnabled. Whether the hide is
     * applied depends on the epoch check in run().
     */
    public void hideSecureKeyboard(final int generation) {
        if (generation <= 0) {
            return;
        }
        mImeCommandMailbox.offerHide(generation, mImeCommandEpoch);
        runOnUiThread(this);
    }

    /**
     * Reads up to MAX_CLIPBOARD_UTF16_UNITS of clipboard text on the UI thread
     * and hands it to native only if the same IME generation is still active.
     */
    public void requestSecureClipboardPaste(final int generation) {
        if (generation <= 0) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The generation check runs on the UI thread at paste time, so a paste requested
                // for a session that has since closed is dropped.
                if (generation != mActiveImeGeneration
                        || mClipboardManager == null
                        || !mClipboardManager.hasPrimaryClip()) {
                    return;
                }
                final ClipData clip = mClipboardManager.getPrimaryClip();
                if (clip == null || clip.getItemCount() == 0) {
                    return;
                }
                final CharSequence text = clip.getItemAt(0).coerceToText(AstraNativeActivity.this);
                if (text == null || text.length() == 0) {
                    return;
                }
                // Longer clipboard text is cut to its first 2046 UTF-16 units. A 5000-char clip
                // sends chars 0 to 2045.
                final int units = Math.min(text.length(), MAX_CLIPBOARD_UTF16_UNITS);
                final char[] buffer = new char[units];
                try {
                    for (int index = 0; index < units; ++index) {
                        buffer[index] = text.charAt(index);
                    }
                    nativeOnImeClipboardText(generation, buffer);
                } finally {
                    // The scratch copy is zeroed even if the native call throws.
                    wipe(buffer);
                }
            }
        });
    }

    /**
     * Copies the value to the clipboard on the UI thread while a username field
     * of the same generation is active; the value is always wiped afterwards.
     */
    public void writeSecureClipboard(final char[] value, final int generation) {
        if (value == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Text is written only from an active username field of the same generation.
                    // Empty values and values over 2046 units are refused.
                    if (generation != mActiveImeGeneration
                            || mSecureImeView == null
                            || !mSecureImeView.isActive()
                            || mSecureImeView.getSecureField() != FIELD_USERNAME
                            || mClipboardManager == null
                            || value.length == 0
                            || value.length > MAX_CLIPBOARD_UTF16_UNITS) {
                        return;
                    }
                    mClipboardManager.setPrimaryClip(
                            ClipData.newPlainText("", CharBuffer.wrap(value)));
                } finally {
                    // The caller's array is zeroed in every case, whether the write happened or
                    // was refused, so the caller must not reuse it.
                    wipe(value);
                }
            }
        });
    }

    @Override
    public void run() {
        // Each posted run() takes at most one command; when poll reports nothing, it returns.
        if (!mImeCommandMailbox.poll(mImeCommandSnapshot)) {
            return;
        }
        final int kind = mImeCommandSnapshot[0];
        final int fieldType = mImeCommandSnapshot[1];
        final int cursorPixelY = mImeCommandSnapshot[2];
        final int generation = mImeCommandSnapshot[3];
        final int epoch = mImeCommandSnapshot[4];
        if (mSecureImeView == null
                || generation <= 0
                || epoch != mImeCommandEpoch) {
            return;
        }
        // Kind 1 shows the keyboard, kind 2 hides it.
        if (kind == AstraImeCommandMailbox.COMMAND_SHOW) {
            // mActiveImeGeneration is taken over only if the IME view accepts the activation. A
            // rejected show leaves the previous session untouched.
            if (!mImeCommandsEnabled || !mSecureImeView.activate(fieldType, generation)) {
                return;
            }
            mActiveImeGeneration = generation;
            updateImeActionBar(fieldType);
            mImeAnchorBottom = cursorPixelY;
            // Stores the cursor Y as the anchor, then calls updateImePan. Native code gets a pan
            // only once the inset listener has also reported a keyboard top.
            updateImePan();
        } else if (kind == AstraImeCommandMailbox.COMMAND_HIDE
                && mSecureImeView.deactivate(generation)) {
            mActiveImeGeneration = 0;
            mLastImeVisible = false;
            resetImePan(generation);
        }
    }

    @Override
    public WindowInsets onApplyWindowInsets(final View view, final WindowInsets insets) {
        publishPhysicalSafeAreaInsets(insets);
        final boolean imeVisible;
        final int imeTop;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            imeVisible = insets.isVisible(WindowInsets.Type.ime());
            // On API 30 and above, the keyboard top is the view height minus the IME bottom inset.
            // For example, 2400 − 900 gives 1500.
            imeTop = imeVisible
                    ? Math.max(0, view.getHeight() - insets.getInsets(WindowInsets.Type.ime()).bottom)
                    : 0;
        } else {
            final View decorView = view.getRootView();
            decorView.getWindowVisibleDisplayFrame(mVisibleDisplayFrame);
            // On older APIs, the keyboard counts as visible when more than a quarter of the window
            // lies below the visible frame. With height 2400 and frame bottom 1500, 900 is greater
            // than 600, so it is visible and imeTop is 1500.
            imeVisible = decorView.getHeight() - mVisibleDisplayFrame.bottom
                    > decorView.getHeight() / 4;
            imeTop = imeVisible ? Math.max(0, mVisibleDisplayFrame.bottom) : 0;
        }
        final boolean visibilityChanged = imeVisible != mLastImeVisible;
        mLastImeVisible = imeVisible;
        mImeTop = imeVisible ? imeTop : 0;
        updateImePan();
        final int generation = mActiveImeGeneration;
        // Native code is told only about changes in visibility, and only while a session is
        // active.
        if (generation > 0 && visibilityChanged) {
            nativeOnImeVisibility(generation, imeVisible);
        }
        // The insets are returned unconsumed, so child views still receive them.
        return insets;
    }

    private void publishPhysicalSafeAreaInsets(final WindowInsets insets) {
        int left;
        int top;
        int right;
        int bottom;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Insets are read ignoring visibility, so the safe area stays the same whether the
            // immersive bars are currently hidden or swiped in.
            final Insets systemSafe = insets.getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            left = Math.max(0, systemSafe.left);
            top = Math.max(0, systemSafe.top);
            right = Math.max(0, systemSafe.right);
            bottom = Math.max(0, systemSafe.bottom);
        } else {
            left = Math.max(0, insets.getStableInsetLeft());
            top = Math.max(0, insets.getStableInsetTop());
            right = Math.max(0, insets.getStableInsetRight());
            bottom = Math.max(0, insets.getStableInsetBottom());
        }
        // Treat the display cutout's safe insets as an additional lower bound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && insets.getDisplayCutout() != null) {
            left = Math.max(left, insets.getDisplayCutout().getSafeInsetLeft());
            top = Math.max(top, insets.getDisplayCutout().getSafeInsetTop());
            right = Math.max(right, insets.getDisplayCutout().getSafeInsetRight());
            bottom = Math.max(bottom, insets.getDisplayCutout().getSafeInsetBottom());
        }
        setPhysicalSafeAreaInsets(left, top, right, bottom);
    }

    private void setPhysicalSafeAreaInsets(final int left, final int top, final int right,
            final int bottom) {
        final boolean changed;
        // Compares and stores under the same lock that the getter uses. The callback runs outside
        // the lock, and only when at least one value changed.
        synchronized (this) {
            changed = mPhysicalSafeAreaInsets[0] != left
                    || mPhysicalSafeAreaInsets[1] != top
                    || mPhysicalSafeAreaInsets[2] != right
                    || mPhysicalSafeAreaInsets[3] != bottom;
            if (changed) {
                mPhysicalSafeAreaInsets[0] = left;
                mPhysicalSafeAreaInsets[1] = top;
                mPhysicalSafeAreaInsets[2] = right;
                mPhysicalSafeAreaInsets[3] = bottom;
            }
        }
        if (changed) {
            onPhysicalSafeAreaInsetsChanged(left, top, right, bottom);
        }
    }

    private void requestPhysicalSafeAreaInsets() {
        final View decorView = getWindow().getDecorView();
        if (decorView != null) {
            decorView.requestApplyInsets();
        }
    }

    /**
     * A hook for subclasses that does nothing here. It runs on whichever thread called
     * setPhysicalSafeAreaInsets: the insets listener or onDestroy.
     */
    protected void onPhysicalSafeAreaInsetsChanged(final int left, final int top, final int right,
            final int bottom) {
    }

    /**
     * These dispatch methods relay IME view events to native code only for the current session. An
     * event stamped with an older generation is dropped.
     */
    void dispatchImeCodePoint(final int generation, final int codePoint) {
        if (generation == mActiveImeGeneration) {
            nativeOnImeCodePoint(generation, codePoint);
        }
    }

    void dispatchImeDelete(final int generation, final int value) {
        // Delete counts of zero or below are not forwarded.
        if (generation == mActiveImeGeneration && value > 0) {
            nativeOnImeDelete(generation, value);
        }
    }

    void dispatchImeAction(final int generation, final int action) {
        if (generation == mActiveImeGeneration) {
            nativeOnImeAction(generation, action);
        }
    }

    void dispatchImeConfiguration(final int generation, final int value) {
        if (generation == mActiveImeGeneration) {
            nativeOnImeConfiguration(generation, value);
        }
    }

    boolean isImeVisibleForGeneration(final int generation) {
        return generation > 0
                && generation == mActiveImeGeneration
                && mLastImeVisible;
    }

    void onImeBackFromView(final int generation) {
        if (generation == mActiveImeGeneration) {
            cancelImeFromUi(CANCEL_REASON_BACK);
        }
    }

    /**
     * Ends the session without sending nativeOnImeCancel; native code sees only the pan reset to 0
     * for this generation. Used by both action-bar buttons.
     */
    void dismissImeWithoutAction(final int expectedGeneration) {
        if (expectedGeneration <= 0
                || expectedGeneration != mActiveImeGeneration) {
            // Ignore requests for a generation that is no longer active.
            return;
        }
        if (mSecureImeView != null) {
            mSecureImeView.deactivate(0);
        }
        mActiveImeGeneration = 0;
        mLastImeVisible = false;
        hideImeActionBar();
        resetImePan(expectedGeneration);
    }

    void setCredentialWindowSecure(final boolean enabled) {
        if (enabled) {
            // FLAG_SECURE keeps the window's content out of screenshots and off non-secure
            // displays while credentials are on screen.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    void showImeWindow() {
        final Window window = getWindow();
        // Keeps ADJUST_NOTHING, so the window is not resized by the keyboard; the pan offset
        // handles placement instead. Below API 30, only the soft-input state requests the
        // keyboard.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.show(WindowInsets.Type.ime());
            }
        }
    }

    void hideImeWindow() {
        hideImeActionBar();
        final Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.ime());
            }
        }
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    private void createImeActionBar() {
        final float density = getResources().getDisplayMetrics().density;
        // Padding is 6dp, but never less than 6 px.
        final int padding = Math.max(6, Math.round(6.0f * density));
        // Button labels switch when the default locale's language is "tr"; every other language
        // gets the English labels.
        final boolean tr = "tr".equals(Locale.getDefault().getLanguage());
        mImeActionBar = new LinearLayout(this);
        mImeActionBar.setOrientation(LinearLayout.HORIZONTAL);
        mImeActionBar.setGravity(Gravity.CENTER);
        mImeActionBar.setPadding(padding, padding, padding, padding);
        mImeActionBar.setBackgroundColor(0xDD151515);
        mImeCancelButton = new Button(this);
        mImeCancelButton.setText(tr ? "Iptal" : "Cancel");
        mImeDoneButton = new Button(this);
        mImeDoneButton.setText(tr ? "Tamam" : "Done");
        final LinearLayout.LayoutParams buttonParams =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        mImeActionBar.addView(mImeCancelButton, buttonParams);
        mImeActionBar.addView(mImeDoneButton, buttonParams);
        // Cancel and Done share this listener; neither one sends an IME action to native code.
        final View.OnClickListener dismiss = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Read the active generation at click time.
                dismissImeWithoutAction(mActiveImeGeneration);
            }
        };
        mImeCancelButton.setOnClickListener(dismiss);
        mImeDoneButton.setOnClickListener(dismiss);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        addContentView(mImeActionBar, params);
        mImeActionBar.setElevation(16.0f * density);
        // The bar starts hidden and is shown only by updateImeActionBar.
        mImeActionBar.setVisibility(View.GONE);
    }

    private void updateImeActionBar(final int fieldType) {
        if (mImeActionBar == null) {
            return;
        }
        // The action bar appears only for the two field types that end with Done. Any other field
        // hides it.
        if (fieldType != FIELD_PASSWORD_DONE && fieldType != FIELD_TEXT_DONE) {
            hideImeActionBar();
            return;
        }
        mImeActionBar.setVisibility(View.VISIBLE);
        mImeActionBar.bringToFront();
        updateImeActionBarPosition();
    }

    private void updateImeActionBarPosition() {
        if (mImeActionBar == null || mImeActionBar.getVisibility() != View.VISIBLE) {
            return;
        }
        final View decorView = getWindow().getDecorView();
        // Lifts the bar by the height of the window that the keyboard covers. With height 2400 and
        // imeTop 1500, translationY is −900, which puts the bar on top of the keyboard.
        final int covered = mLastImeVisible && mImeTop > 0
                ? Math.max(0, decorView.getHeight() - mImeTop) : 0;
        mImeActionBar.setTranslationY(-covered);
    }

    private void hideImeActionBar() {
        if (mImeActionBar == null) {
            return;
        }
        mImeActionBar.setTranslationY(0.0f);
        mImeActionBar.setVisibility(View.GONE);
    }

    private void advanceImeCommandEpoch() {
        // Wraps from Integer.MAX_VALUE to 1, so the epoch stays positive and never becomes 0.
        mImeCommandEpoch = mImeCommandEpoch == Integer.MAX_VALUE ? 1 : mImeCommandEpoch + 1;
    }

    private void clearKeyRoutes() {
        for (int index = 0; index < mKeyRoutes.length; ++index) {
            mKeyRoutes[index] = KEY_ROUTE_NONE;
        }
    }

    /**
     * The generation is captured before the state is cleared, so that native code gets the cancel
     * and the pan reset for the session being closed.
     */
    private void cancelImeFromUi(final int reason) {
        final int generation = mActiveImeGeneration;
        if (generation > 0) {
            nativeOnImeCancel(generation, reason);
        }
        if (mSecureImeView != null) {
            mSecureImeView.deactivate(0);
        }
        mActiveImeGeneration = 0;
        mLastImeVisible = false;
        hideImeActionBar();
        resetImePan(generation);
    }

    /**
     * Matches cancelImeFromUi except that it reports a lifecycle reason through
     * nativeOnImeLifecycle.
     */
    private void cancelImeForLifecycle(final int reason) {
        final int generation = mActiveImeGeneration;
        if (generation > 0) {
            nativeOnImeLifecycle(generation, reason);
        }
        if (mSecureImeView != null) {
            mSecureImeView.deactivate(0);
        }
        mActiveImeGeneration = 0;
        mLastImeVisible = false;
        hideImeActionBar();
        resetImePan(generation);
    }

    private void updateImePan() {
        int offset = 0;
        if (mActiveImeGeneration > 0
                && mLastImeVisible
                && mImeAnchorBottom > 0
                && mImeTop > 0) {
            // Pan just enough to keep the anchor plus margin above the IME top,
            // clamped to the window height.
            final long protectedBottom = (long) mImeAnchorBottom + mImeAnchorMarginPixels;
            offset = (int) Math.min(
                    Math.max(0L, protectedBottom - mImeTop),
                    Math.max(0, getWindow().getDecorView().getHeight() - 1));
        }
        // A hidden keyboard gives offset 0, which is still sent once to undo an earlier pan.
        if (mActiveImeGeneration > 0
                && (offset != mLastImePanOffset || mActiveImeGeneration != mLastImePanGeneration)) {
            nativeOnImePan(mActiveImeGeneration, offset);
            mLastImePanOffset = offset;
            mLastImePanGeneration = mActiveImeGeneration;
        }
        updateImeActionBarPosition();
    }

    /**
     * Records offset 0 for this generation, so a later updateImePan that also computes 0 does not
     * send it again.
     */
    private void resetImePan(final int generation) {
        mImeAnchorBottom = 0;
        mImeTop = 0;
        if (generation > 0) {
            nativeOnImePan(generation, 0);
        }
        mLastImePanOffset = 0;
        mLastImePanGeneration = generation;
    }

    /**
     * Zeroes the array in place; null is ignored.
     */
    private static void wipe(final char[] value) {
        if (value == null) {
            return;
        }
        for (int index = 0; index < value.length; ++index) {
            value[index] = 0;
        }
    }

    private void applyImmersiveMode() {
        final Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowManager.LayoutParams attributes = window.getAttributes();
            // From API 30, content is drawn into the cutout area and behind the system bars. The
            // bars are hidden but can be swiped in briefly.
            attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            window.setAttributes(attributes);
            window.setDecorFitsSystemWindows(false);
            final WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            window.getDecorView().setSystemUiVisibility(0x00001706);
        }
    }

    private static native void nativeOnImeCodePoint(int generation, int codePoint);
    private static native void nativeOnImeDelete(int generation, int value);
    private static native void nativeOnImeAction(int generation, int action);
    private static native void nativeOnImeConfiguration(int generation, int value);
    private static native void nativeOnImePan(int generation, int offset);
    private static native void nativeOnImeVisibility(int generation, boolean visible);
    private static native void nativeOnImeCancel(int generation, int reason);
    private static native void nativeOnImeLifecycle(int generation, int reason);
    private static native void nativeOnImeClipboardText(int generation, char[] text);
    /**
     * The only native call whose result matters: true means native code consumed the key, and the
     * framework does not see it.
     */
    private static native boolean nativeOnDesktopKey(int keyCode, boolean pressed);

    /**
     * showSecureKeyboard accepts only the contiguous range FIELD_USERNAME..FIELD_TEXT_DONE. A new
     * field kind outside it would be rejected unless that bounds check changes.
     */
    static final int FIELD_USERNAME = 1;
    static final int FIELD_PASSWORD = 2;
    static final int FIELD_PIN = 3;
    static final int FIELD_PASSWORD_DONE = 4;
    static final int FIELD_TEXT_DONE = 5;
    static final int IME_ACTION_NEXT = 1;
    static final int IME_ACTION_DONE = 2;
    static final int IME_ACTION_MOVE_LEFT = 5;
    static final int IME_ACTION_MOVE_RIGHT = 6;
    static final int IME_ACTION_MOVE_HOME = 7;
    static final int IME_ACTION_MOVE_END = 8;
    static final int IME_ACTION_FORWARD_DELETE = 9;
}
