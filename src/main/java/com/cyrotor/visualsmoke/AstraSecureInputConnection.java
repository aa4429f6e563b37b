/*
 * Mirrors the input method's composing text in a fixed buffer of at most 30 supported code points
 * and turns each change into incremental delete and code-point calls on the view, so the view
 * receives edits rather than whole strings. Text queries from the input method get empty text,
 * null or zero back. Committing, finishing composition, editor actions and closing the connection
 * forget the buffer without sending deletes, so what the view already received stays. Deletes
 * consume buffered code points first and send any remainder to the view capped at 30.
 */
package com.cyrotor.visualsmoke;

import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;

final class AstraSecureInputConnection extends BaseInputConnection {
    /**
     * Caps both the buffer size and the count passed in any single host-side delete beyond the
     * buffer.
     */
    private static final int MAX_COMPOSITION = 30;

    private final AstraSecureImeView mView;
    private final int[] mComposition = new int[MAX_COMPOSITION];
    /**
     * Count of valid entries at the front of mComposition; slots past it are kept zero.
     */
    private int mCompositionLength = 0;

    AstraSecureInputConnection(AstraSecureImeView view) {
        super(view, false);
        mView = view;
    }

    @Override
    public CharSequence getTextBeforeCursor(int n, int flags) {
        return "";
    }

    @Override
    public CharSequence getTextAfterCursor(int n, int flags) {
        return "";
    }

    @Override
    public int getCursorCapsMode(int reqModes) {
        return 0;
    }

    @Override
    public CharSequence getSelectedText(int flags) {
        return null;
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        // Commit reconciles exactly like setComposingText, then drops the buffer, so committed
        // code points stay in the view and the next composition starts from empty.
        reconcileComposition(text);
        clearComposition(false);
        return true;
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        reconcileComposition(text);
        return true;
    }

    @Override
    public boolean finishComposingText() {
        clearComposition(false);
        return true;
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        // Non-positive counts do nothing, and afterLength is never used.
        if (beforeLength <= 0) {
            return true;
        }
        int remaining = beforeLength;
        int deletedCodePoints = 0;
        // beforeLength is in UTF-16 units, so each buffered code point subtracts one or two; with
        // beforeLength 2 and a buffer ending in one supplementary code point, only that entry goes
        // and remaining reaches 0.
        while (remaining > 0 && mCompositionLength > 0) {
            remaining -= Character.charCount(mComposition[mCompositionLength - 1]);
            mComposition[--mCompositionLength] = 0;
            deletedCodePoints++;
        }
        if (deletedCodePoints > 0) {
            mView.dispatchDelete(deletedCodePoints);
        }
        // Units still left once the buffer is empty are passed to the view, capped at 30.
        if (remaining > 0) {
            mView.dispatchDelete(Math.min(remaining, MAX_COMPOSITION));
        }
        return true;
    }

    @Override
    public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
        return deleteCodePoints(beforeLength);
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        // Only key-down events act; every other action is consumed by returning true.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
            return deleteCodePoints(1);
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            mView.dispatchEditorAction();
            return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_TAB) {
            mView.dispatchNextAction();
            return true;
        }
        // Keys that yield a control value or no character fail the check and are still consumed
        // with true.
        int codePoint = event.getUnicodeChar();
        if (isSupportedCodePoint(codePoint)) {
            mView.dispatchCodePoint(codePoint);
            return true;
        }
        return true;
    }

    @Override
    public boolean performEditorAction(int actionCode) {
        if (actionCode == EditorInfo.IME_ACTION_NEXT) {
            // Next sends the next-field action, as the Tab key does in sendKeyEvent.
            clearComposition(false);
            mView.dispatchNextAction();
            return true;
        }
        // Go, Send, Done and unspecified all lead to the same editor action, each after the buffer
        // is dropped.
        if (actionCode == EditorInfo.IME_ACTION_GO
                || actionCode == EditorInfo.IME_ACTION_UNSPECIFIED
                || actionCode == EditorInfo.IME_ACTION_SEND
                || actionCode == EditorInfo.IME_ACTION_DONE) {
            clearComposition(false);
            mView.dispatchEditorAction();
            return true;
        }
        // Any other action code is reported as not handled.
        return false;
    }

    @Override
    public void closeConnection() {
        resetComposition();
        super.closeConnection();
    }

    void resetComposition() {
        clearComposition(false);
    }

    private void reconcileComposition(CharSequence text) {
        // Unsupported code points are skipped and anything past 30 supported ones is ignored.
        int desiredLength = supportedLength(text);
        int commonPrefix = 0;
        // With buffer "abc" and new text "abd" the common prefix is 2, so one delete is sent, then
        // 'd', and the buffer becomes "abd".
        while (commonPrefix < mCompositionLength
                && commonPrefix < desiredLength
                && mComposition[commonPrefix] == supportedCodePointAt(text, commonPrefix)) {
            commonPrefix++;
        }
        if (mCompositionLength > commonPrefix) {
            mView.dispatchDelete(mCompositionLength - commonPrefix);
        }
        for (int i = commonPrefix; i < desiredLength; i++) {
            mView.dispatchCodePoint(supportedCodePointAt(text, i));
        }
        // The buffer is rebuilt from the new text only after the view has been updated.
        clearBufferOnly();
        for (int i = 0; i < desiredLength; i++) {
            mComposition[i] = supportedCodePointAt(text, i);
        }
        mCompositionLength = desiredLength;
    }

    private int supportedLength(CharSequence text) {
        if (text == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < text.length() && count < MAX_COMPOSITION; ) {
            int codePoint = Character.codePointAt(text, i);
            i += Character.charCount(codePoint);
            if (isSupportedCodePoint(codePoint)) {
                count++;
            }
        }
        return count;
    }

    private int supportedCodePointAt(CharSequence text, int targetIndex) {
        int index = 0;
        for (int i = 0; i < text.length(); ) {
            int codePoint = Character.codePointAt(text, i);
            i += Character.charCount(codePoint);
            if (isSupportedCodePoint(codePoint)) {
                if (index == targetIndex) {
                    return codePoint;
                }
                index++;
            }
        }
        // Reached only when targetIndex is not below the supported count; callers stay under
        // supportedLength.
        return 0;
    }

    private void clearComposition(boolean dispatchDeletes) {
        // Every call in this class passes false, so only the buffer is cleared.
        if (dispatchDeletes && mCompositionLength > 0) {
            mView.dispatchDelete(mCompositionLength);
        }
        clearBufferOnly();
    }

    private void clearBufferOnly() {
        for (int i = 0; i < MAX_COMPOSITION; i++) {
            mComposition[i] = 0;
        }
        mCompositionLength = 0;
    }

    private boolean deleteCodePoints(int count) {
        if (count <= 0) {
            return true;
        }
        // With count 5 and three buffered code points, three come from the buffer in one delete
        // and two are sent as a second delete.
        int fromBuffer = Math.min(count, mCompositionLength);
        for (int i = 0; i < fromBuffer; i++) {
            mComposition[--mCompositionLength] = 0;
        }
        if (fromBuffer > 0) {
            mView.dispatchDelete(fromBuffer);
        }
        int fromHost = count - fromBuffer;
        if (fromHost > 0) {
            mView.dispatchDelete(Math.min(fromHost, MAX_COMPOSITION));
        }
        return true;
    }

    private boolean isSupportedCodePoint(int codePoint) {
        // Admits code points from space upward, rejecting control values below 0x20, negative
        // values and lone surrogates.
        return codePoint >= 0x20
                && codePoint <= Character.MAX_CODE_POINT
                && (codePoint < Character.MIN_SURROGATE || codePoint > Character.MAX_SURROGATE);
    }
}
