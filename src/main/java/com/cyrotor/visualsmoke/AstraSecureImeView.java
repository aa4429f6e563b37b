/*
 * Invisible focusable view that acts as the text editor the system keyboard attaches to while one
 * of the owner's input fields is being edited. activate and deactivate switch it on and off under
 * a rising generation number, set the window's secure flag for password-like fields, and restart
 * input so onCreateInputConnection supplies the input type and Done or Next action for the current
 * field. run keeps asking for the keyboard until the owner reports it visible. Hardware keys,
 * including dead-key accents, become code points, deletes and actions, and every dispatch to the
 * owner carries the current generation.
 */
package com.cyrotor.visualsmoke;

import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

final class AstraSecureImeView extends View implements Runnable {
    /**
     * Caps showSoftInput calls per activation at 12, spaced 125 ms apart, so roughly 1.4 s of
     * retries beyond any window-focus waits.
     */
    private static final int MAX_SHOW_ATTEMPTS = 12;
    private static final int SHOW_RETRY_DELAY_MS = 125;

    private final AstraNativeActivity mOwner;
    private final InputMethodManager mInputMethodManager;
    private final AstraSecureInputConnection mInputConnection;
    private int mField = AstraNativeActivity.FIELD_USERNAME;
    private int mGeneration = 0;
    private int mShowAttempts = 0;
    /**
     * Accent from a dead key waiting to combine with the next key; 0 means none pending.
     */
    private int mPendingDeadAccent = 0;
    private boolean mActive = false;

    AstraSecureImeView(AstraNativeActivity owner) {
        super(owner);
        mOwner = owner;
        mInputMethodManager = (InputMethodManager) owner.getSystemService(Context.INPUT_METHOD_SERVICE);
        mInputConnection = new AstraSecureInputConnection(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setAlpha(0.0f);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    }

    /**
     * Accepts only a positive generation above the current one, e.g. with mGeneration 3 a call
     * with 3 returns false and 4 proceeds; focus is requested before restartInput so the restarted
     * connection is built for this view with the new field's settings.
     */
    boolean activate(int field, int generation) {
        if (generation <= 0 || generation <= mGeneration) return false;
        mField = field;
        mGeneration = generation;
        mOwner.setCredentialWindowSecure(field != AstraNativeActivity.FIELD_USERNAME
                && field != AstraNativeActivity.FIELD_TEXT_DONE);
        mActive = true;
        mShowAttempts = 0;
        mPendingDeadAccent = 0;
        mInputConnection.resetComposition();
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        mInputMethodManager.restartInput(this);
        // Dropping any queued run before posting leaves a single retry loop per activation.
        removeCallbacks(this);
        post(this);
        return true;
    }

    boolean deactivate(int generation) {
        // A positive generation must be newer, e.g. with mGeneration 5 a call with 5 is refused
        // and 6 proceeds and stores 6; zero or below always proceeds and leaves mGeneration
        // unchanged.
        if (generation > 0 && generation <= mGeneration) return false;
        removeCallbacks(this);
        mActive = false;
        mShowAttempts = 0;
        mPendingDeadAccent = 0;
        mOwner.setCredentialWindowSecure(false);
        if (generation > 0) mGeneration = generation;
        mInputConnection.resetComposition();
        // Restarting after mActive is false makes onCreateInputConnection return null, detaching
        // the keyboard from this view.
        mInputMethodManager.restartInput(this);
        // The keyboard is hidden three ways: the insets controller on API 30 and up, the owner,
        // and the input method manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                getWindowInsetsController() != null) {
            getWindowInsetsController().hide(WindowInsets.Type.ime());
        }
        mOwner.hideImeWindow();
        mInputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
        clearFocus();
        // Staying unfocusable keeps the view from regaining focus until activate turns
        // focusability back on.
        setFocusable(false);
        setFocusableInTouchMode(false);
        return true;
    }

    boolean isActive() { return mActive; }
    int getSecureField() { return mField; }
    int getSecureGeneration() { return mGeneration; }

    void dispatchCodePoint(int codepoint) {
        if (mActive) mOwner.dispatchImeCodePoint(mGeneration, codepoint);
    }

    void dispatchDelete(int beforeCodepoints) {
        if (mActive) mOwner.dispatchImeDelete(mGeneration, beforeCodepoints);
    }

    /** Fields 4 and 5 close the keyboard; field 3 sends action 2, the others action 1. */
    void dispatchEditorAction() {
        if (!mActive) return;
        if (mField == AstraNativeActivity.FIELD_PASSWORD_DONE
                || mField == AstraNativeActivity.FIELD_TEXT_DONE) {
            mOwner.dismissImeWithoutAction(mGeneration);
            return;
        }
        // PIN sends Done; any other field that reaches here sends Next.
        int action = mField == AstraNativeActivity.FIELD_PIN
                ? AstraNativeActivity.IME_ACTION_DONE : AstraNativeActivity.IME_ACTION_NEXT;
        mOwner.dispatchImeAction(mGeneration, action);
    }

    void dispatchNextAction() {
        if (mActive) mOwner.dispatchImeAction(mGeneration, AstraNativeActivity.IME_ACTION_NEXT);
    }

    private void dispatchHardwareAction(int action) {
        if (mActive) mOwner.dispatchImeAction(mGeneration, action);
    }

    @Override
    public void run() {
        // Stops once deactivated, detached, or the owner already sees the keyboard for this
        // generation.
        if (!mActive || !isAttachedToWindow()) return;
        if (mOwner.isImeVisibleForGeneration(mGeneration)) return;
        // Without window focus the view waits 32 ms and tries again; these waits do not count
        // toward mShowAttempts and repeat without limit while active and attached.
        if (!hasWindowFocus()) {
            removeCallbacks(this);
            postDelayed(this, 32);
            return;
        }
        // If focus cannot be obtained the loop ends without rescheduling.
        if (!hasFocus() && !requestFocus()) return;
        mOwner.showImeWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                getWindowInsetsController() != null) {
            getWindowInsetsController().show(WindowInsets.Type.ime());
        }
        mInputMethodManager.showSoftInput(this, InputMethodManager.SHOW_FORCED);
        mShowAttempts++;
        // Retry until the IME reports visible or the attempts run out.
        if (mActive && mShowAttempts < MAX_SHOW_ATTEMPTS &&
                !mOwner.isImeVisibleForGeneration(mGeneration)) {
            removeCallbacks(this);
            postDelayed(this, SHOW_RETRY_DELAY_MS);
        }
    }

    @Override
    public boolean onCheckIsTextEditor() { return mActive; }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Returning null while inactive gives the keyboard no connection to type into.
        if (!mActive) return null;
        outAttrs.inputType = getSecureInputType();
        outAttrs.imeOptions = getSecureImeOptions();
        outAttrs.initialSelStart = 0;
        outAttrs.initialSelEnd = 0;
        // The owner hears the field and generation each time a connection is built, such as after
        // the restartInput in activate.
        mOwner.dispatchImeConfiguration(mGeneration, mField);
        return mInputConnection;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Non-back keys are handled here before the keyboard can act on them; back key-downs fall
        // through and only the key-up is consumed.
        if (mActive && keyCode != KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) return onKeyDown(keyCode, event);
            if (event.getAction() == KeyEvent.ACTION_UP) return onKeyUp(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP &&
                mActive) {
            // Back while active is handed to the owner and consumed here.
            mOwner.onImeBackFromView(mGeneration);
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!mActive) return super.onKeyDown(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            // A pending dead accent is cancelled instead of deleting a character.
            if (mPendingDeadAccent != 0) {
                mPendingDeadAccent = 0;
                return true;
            }
            dispatchDelete(1);
            return true;
        }
        // Enter, numpad Enter and Tab all act as the field's editor action and drop any pending
        // accent.
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
                keyCode == KeyEvent.KEYCODE_TAB) {
            mPendingDeadAccent = 0;
            dispatchEditorAction();
            return true;
        }
        // Zero means the key is not one of the cursor or forward-delete keys.
        int hardwareAction = 0;
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            hardwareAction = AstraNativeActivity.IME_ACTION_MOVE_LEFT;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            hardwareAction = AstraNativeActivity.IME_ACTION_MOVE_RIGHT;
        } else if (keyCode == KeyEvent.KEYCODE_MOVE_HOME) {
            hardwareAction = AstraNativeActivity.IME_ACTION_MOVE_HOME;
        } else if (keyCode == KeyEvent.KEYCODE_MOVE_END) {
            hardwareAction = AstraNativeActivity.IME_ACTION_MOVE_END;
        } else if (keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
            hardwareAction = AstraNativeActivity.IME_ACTION_FORWARD_DELETE;
        }
        if (hardwareAction != 0) {
            mPendingDeadAccent = 0;
            dispatchHardwareAction(hardwareAction);
            return true;
        }
        // Meta state applies Shift and similar modifiers; a dead key returns its accent with the
        // COMBINING_ACCENT bit set, and the mask strips that bit.
        int unicode = event.getUnicodeChar(event.getMetaState());
        if ((unicode & KeyCharacterMap.COMBINING_ACCENT) != 0) {
            mPendingDeadAccent = unicode & KeyCharacterMap.COMBINING_ACCENT_MASK;
            return true;
        }
        // A pending accent merges with the next character, e.g. a dead acute then 'e' yields 'é';
        // when getDeadChar finds no pairing it returns 0, so the bare accent is sent first and the
        // key follows unchanged.
        if (mPendingDeadAccent != 0 && unicode != 0) {
            int composed = KeyCharacterMap.getDeadChar(mPendingDeadAccent, unicode);
            if (composed != 0) unicode = composed;
            else dispatchCodePoint(mPendingDeadAccent);
            mPendingDeadAccent = 0;
        }
        // Only printable code points go out: at least 32, within Unicode, and not a surrogate;
        // anything else, such as 0 from a function key, goes to default handling.
        if (unicode >= 32 && unicode <= Character.MAX_CODE_POINT &&
                (unicode < Character.MIN_SURROGATE || unicode > Character.MAX_SURROGATE)) {
            dispatchCodePoint(unicode);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Swallows the key-up of every key whose key-down this view consumed so the default
        // handler never sees half a keystroke.
        if (mActive && (keyCode == KeyEvent.KEYCODE_DEL ||
                keyCode == KeyEvent.KEYCODE_ENTER ||
                keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
                keyCode == KeyEvent.KEYCODE_TAB ||
                keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                keyCode == KeyEvent.KEYCODE_MOVE_HOME ||
                keyCode == KeyEvent.KEYCODE_MOVE_END ||
                keyCode == KeyEvent.KEYCODE_FORWARD_DEL ||
                event.getUnicodeChar(event.getMetaState()) >= 32)) return true;
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDetachedFromWindow() {
        mInputConnection.resetComposition();
        mActive = false;
        mShowAttempts = 0;
        mPendingDeadAccent = 0;
        mOwner.setCredentialWindowSecure(false);
        // Zeroing the generation lets the next activate accept any positive generation.
        mGeneration = 0;
        super.onDetachedFromWindow();
    }

    private int getSecureInputType() {
        // PIN gets a numeric password keyboard, username and text-done get plain text without
        // suggestions, and every other field gets a text password keyboard.
        if (mField == AstraNativeActivity.FIELD_PIN) {
            return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        }
        if (mField == AstraNativeActivity.FIELD_USERNAME
                || mField == AstraNativeActivity.FIELD_TEXT_DONE) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD |
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    }

    private int getSecureImeOptions() {
        // Done for PIN, password-done and text-done and Next for the rest, combined with flags
        // that turn off extract UI, fullscreen and personalized learning.
        int action = EditorInfo.IME_ACTION_NEXT;
        if (mField == AstraNativeActivity.FIELD_PIN
                || mField == AstraNativeActivity.FIELD_PASSWORD_DONE
                || mField == AstraNativeActivity.FIELD_TEXT_DONE) action = EditorInfo.IME_ACTION_DONE;
        return EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN |
                EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | action;
    }
}
