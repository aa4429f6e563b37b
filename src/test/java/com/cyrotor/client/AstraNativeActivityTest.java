/*
 * Runs AstraNativeActivity under Robolectric and checks which native calls it makes, by reading
 * the log that AstraEngine keeps of each call's name and arguments as a string. Each test starts
 * from one game that startGame builds and resumes. It then drives that game through lifecycle
 * steps, key events, the IME view's input connection and engine-facing methods such as
 * showSecureKeyboard, and compares the logged calls. The helpers find the IME view as the first
 * child of the content frame. fromEngineThread makes its calls from a second thread and then idles
 * the main looper so any posted work is delivered.
 */
package com.cyrotor.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Insets;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import stubs.host.AstraEngine;

@RunWith(RobolectricTestRunner.class)
public class AstraNativeActivityTest {
    /**
     * Shared by every test; setup() runs create, start and resume, so each test begins with a
     * resumed, visible game.
     */
    private ActivityController<AstraNativeActivity> controller;
    private AstraNativeActivity game;

    @Before
    public void startGame() {
        controller = Robolectric.buildActivity(AstraNativeActivity.class).setup();
        game = controller.get();
    }

    @Test
    public void lifecycleConfiguresNativeLogLandscapeOnceAndEndsSessionFiveSecondsAfterFinish()
            throws Exception {
        // The expected log entry embeds this File's toString, so the canonical form must match the
        // path the activity configured.
        final File diagnostics =
                new File(game.getFilesDir(), ".astra-diagnostics-v1").getCanonicalFile();
        assertEquals(Collections.singletonList("nativeConfigureDiagnosticLog(" + diagnostics + ")"),
                AstraEngine.calls("nativeConfigureDiagnosticLog"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                game.getRequestedOrientation());
        // Overriding the orientation and then cycling through restart and resume checks that the
        // landscape request is made only at creation and not again on a later start.
        game.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, game.getRequestedOrientation());

        game.finish();
        controller.pause().stop().destroy();
        final File session = new File(diagnostics, "session-state.txt");
        // 4,999 ms after destruction the session must not yet read as ended, and one more
        // millisecond (5,000 in all) must end it, which pins the delay exactly.
        ShadowLooper.idleMainLooper(4_999L, TimeUnit.MILLISECONDS);
        assertFalse(read(session).contains("state=ended"));
        ShadowLooper.idleMainLooper(1L, TimeUnit.MILLISECONDS);
        assertTrue(read(session).contains("state=ended"));
    }

    // The registry rule: only the newest live instance counts.
    @Test
    public void tryResumeLiveGameBringsTheNewestRunningGameToFront() {
        // A plain Activity is the caller; while a game is live the call returns true and starts it
        // with single-top and reorder-to-front, so the running instance comes forward.
        final Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(AstraNativeActivity.tryResumeLiveGame(launcher));
        final Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(AstraNativeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                intent.getFlags());

        // The newer game is created before the first is destroyed, so the call still succeeds;
        // once the newer one is destroyed too, no live game remains and it returns false.
        final ActivityController<AstraNativeActivity> newer =
                Robolectric.buildActivity(AstraNativeActivity.class).setup();
        controller.pause().stop().destroy();
        assertTrue(AstraNativeActivity.tryResumeLiveGame(launcher));
        newer.pause().stop().destroy();
        assertFalse(AstraNativeActivity.tryResumeLiveGame(launcher));
    }

    @Test
    public void secureKeyboardSendsImeTextToNativeAsCodePointsOfItsGeneration() {
        // The third argument is the generation; every code point is reported with it, 'a' as 97
        // and 'b' as 98, and the window carries FLAG_SECURE at this point.
        game.showSecureKeyboard(2, 500, 1);
        keyboard().commitText("ab", 1);
        assertEquals(Arrays.asList("nativeOnImeCodePoint(1,97)", "nativeOnImeCodePoint(1,98)"),
                AstraEngine.calls("nativeOnImeCodePoint"));
        assertTrue((game.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void imeEditsDeletesAndActionsReachNative() {
        game.showSecureKeyboard(2, 500, 1);
        final InputConnection connection = keyboard();
        // Clears what showing the keyboard logged, so the list below holds only the edits.
        AstraEngine.reset();
        // Trace: composing "ab" sends 97 and 98; recomposing to "ac" deletes one and sends 99
        // (only the changed tail); committing the same "ac" sends nothing; the surrounding delete
        // and the DEL key each send one delete; Next becomes action 1, and DPAD_LEFT with the
        // keyboard open becomes action 5.
        connection.setComposingText("ab", 1);
        connection.setComposingText("ac", 1);
        connection.commitText("ac", 1);
        connection.deleteSurroundingText(1, 0);
        connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        connection.performEditorAction(EditorInfo.IME_ACTION_NEXT);
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(Arrays.asList("nativeOnImeCodePoint(1,97)", "nativeOnImeCodePoint(1,98)",
                "nativeOnImeDelete(1,1)", "nativeOnImeCodePoint(1,99)", "nativeOnImeDelete(1,1)",
                "nativeOnImeDelete(1,1)", "nativeOnImeAction(1,1)", "nativeOnImeAction(1,5)"),
                AstraEngine.calls());
    }

    // A PIN's editor action is Done (2), its Next action 1, as Tab sends; Done fields close the
    // keyboard without an action.
    @Test
    public void editorActionDependsOnTheField() {
        game.showSecureKeyboard(3, 500, 1);
        keyboard().performEditorAction(EditorInfo.IME_ACTION_DONE);
        keyboard().performEditorAction(EditorInfo.IME_ACTION_NEXT);
        // Kind 5 under generation 2 is a Done field: Done logs no action, the view stops being a
        // text editor, and a pan of 0 is reported for generation 2.
        game.showSecureKeyboard(5, 500, 2);
        keyboard().performEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Arrays.asList("nativeOnImeAction(1,2)", "nativeOnImeAction(1,1)"),
                AstraEngine.calls("nativeOnImeAction"));
        assertFalse(imeView().onCheckIsTextEditor());
        assertTrue(AstraEngine.calls().contains("nativeOnImePan(2,0)"));
    }

    @Test
    public void cancelAndDoneBarShowsForDoneFieldsAndClosesWithoutTellingNative() {
        // The bar is the content frame's second child; field kind 2 keeps it hidden and kind 4
        // shows it.
        final ViewGroup bar = (ViewGroup) content().getChildAt(1);
        game.showSecureKeyboard(2, 500, 1);
        assertEquals(View.GONE, bar.getVisibility());
        game.showSecureKeyboard(4, 500, 2);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Cleared so that the click's only logged effect is the pan reset; no cancel call reaches
        // native.
        AstraEngine.reset();
        bar.getChildAt(0).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(imeView().onCheckIsTextEditor());
        assertEquals(Collections.singletonList("nativeOnImePan(2,0)"), AstraEngine.calls());
    }

    // Back cancels an open keyboard once (reason 1); with it closed, Back never reaches native
    // and the framework closes the game.
    @Test
    public void backCancelsTheKeyboardOnceAndOtherwiseClosesTheGame() {
        game.showSecureKeyboard(1, 500, 1);
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(Collections.singletonList("nativeOnImeCancel(1,1)"),
                AstraEngine.calls("nativeOnImeCancel"));
        assertFalse(imeView().onCheckIsTextEditor());
        assertFalse(game.isFinishing());

        // Native would claim any desktop key now, yet Back with the keyboard closed is not offered
        // to it and finishes the game.
        AstraEngine.setDesktopKeyHandled(true);
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(Collections.emptyList(), AstraEngine.calls("nativeOnDesktopKey"));
        assertTrue(game.isFinishing());
    }

    @Test
    public void keyWithKeyboardClosedGoesToNativeOrElseToTheFramework() {
        AstraEngine.setDesktopKeyHandled(true);
        // 29 and 30 are the platform key codes for A and B; the true in each entry marks a
        // key-down, and dispatchKeyEvent returns whatever native answered.
        assertTrue(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        AstraEngine.setDesktopKeyHandled(false);
        assertFalse(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B)));
        assertEquals(Arrays.asList("nativeOnDesktopKey(29,true)", "nativeOnDesktopKey(30,true)"),
                AstraEngine.calls("nativeOnDesktopKey"));
    }

    // Keyboard open: text goes to the IME, function keys and shortcuts still to native.
    @Test
    public void keyWithKeyboardOpenTypesButShortcutsStillReachNative() {
        AstraEngine.setDesktopKeyHandled(true);
        game.showSecureKeyboard(1, 500, 1);
        // With kind 1 open, A down becomes code point 97 and its up adds nothing; F1 (131) and
        // Ctrl+C (31) still reach native as desktop keys.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1));
        // Ctrl is set both as the general flag and as left Ctrl, the meta state a real left-Ctrl
        // press carries.
        game.dispatchKeyEvent(new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C, 0,
                KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON));
        assertEquals(Collections.singletonList("nativeOnImeCodePoint(1,97)"),
                AstraEngine.calls("nativeOnImeCodePoint"));
        assertEquals(Arrays.asList("nativeOnDesktopKey(131,true)", "nativeOnDesktopKey(31,true)"),
                AstraEngine.calls("nativeOnDesktopKey"));
    }

    // A key's up goes where its down went, whatever the keyboard or native answer did since.
    @Test
    public void keyUpFollowsItsDown() {
        AstraEngine.setDesktopKeyHandled(true);
        // Trace: A goes down to native before the keyboard opens, so its up after opening goes to
        // native as (29,false); B goes down into generation 2's field as 98, so its up after the
        // hide is not sent to native.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        game.showSecureKeyboard(1, 500, 1);
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        game.showSecureKeyboard(1, 500, 2);
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
        game.hideSecureKeyboard(3);
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_B));
        assertEquals(Arrays.asList("nativeOnDesktopKey(29,true)", "nativeOnDesktopKey(29,false)"),
                AstraEngine.calls("nativeOnDesktopKey"));
        assertEquals(Arrays.asList("nativeOnImeCodePoint(2,98)"),
                AstraEngine.calls("nativeOnImeCodePoint"));
    }

    // Show and hide commands from the engine's thread: an older generation is dropped, a newer
    // command replaces one not yet delivered, and a command queued before a pause is dropped.
    @Test
    public void imeMailboxDeliversOnlyTheNewestCommandOfTheCurrentEpoch() throws Exception {
        fromEngineThread(new Runnable() {
            @Override
            public void run() {
                // Generation 2 arrives after 3 and is older, so it is dropped; the commit of 'x'
                // (120) is reported under 3.
                game.showSecureKeyboard(2, 500, 3);
                game.showSecureKeyboard(2, 500, 2);
            }
        });
        keyboard().commitText("x", 1);
        assertEquals(Collections.singletonList("nativeOnImeCodePoint(3,120)"),
                AstraEngine.calls("nativeOnImeCodePoint"));
        fromEngineThread(new Runnable() {
            @Override
            public void run() {
                // The hide replaces the show that was not yet delivered, so generation 4 never
                // opens and never logs a pan.
                game.showSecureKeyboard(1, 500, 4);
                game.hideSecureKeyboard(5);
            }
        });
        assertFalse(imeView().onCheckIsTextEditor());
        assertFalse(AstraEngine.calls().contains("nativeOnImePan(4,0)"));

        // Called on the test's main thread, this show takes effect at once; the first pause then
        // reports a single lifecycle call for generation 6 with reason 1 and closes the keyboard.
        game.showSecureKeyboard(1, 500, 6);
        controller.pause().resume();
        // Generation 7 is queued from another thread without idling, so the next pause drops it
        // before the looper runs and the keyboard stays closed.
        final Thread engine = new Thread(new Runnable() {
            @Override
            public void run() {
                game.showSecureKeyboard(1, 500, 7);
            }
        });
        engine.start();
        engine.join();
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("nativeOnImeLifecycle(6,1)"),
                AstraEngine.calls("nativeOnImeLifecycle"));
        assertFalse(imeView().onCheckIsTextEditor());
    }

    // A paste reaches native only for the active field; a copy only from a username field.
    @Test
    public void clipboardPasteAndCopyFollowTheActiveField() {
        final ClipboardManager clipboard =
                (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "pass word"));
        game.showSecureKeyboard(2, 500, 1);
        // Only the request for generation 1, the active field, delivers the clip's text.
        game.requestSecureClipboardPaste(2);
        game.requestSecureClipboardPaste(1);
        assertEquals(Collections.singletonList("nativeOnImeClipboardText(1,pass word)"),
                AstraEngine.calls("nativeOnImeClipboardText"));

        final char[] secret = "secret".toCharArray();
        // The caller's array is cleared to zero chars even here, where field kind 2 makes the copy
        // be refused and the clip is left as it was.
        game.writeSecureClipboard(secret, 1);
        assertArrayEquals(new char[6], secret);
        assertEquals("pass word", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        game.showSecureKeyboard(1, 500, 2);
        game.writeSecureClipboard("hunter_1".toCharArray(), 2);
        // Robolectric's clipboard keeps the clip itself, which wraps the wiped array (a device
        // copies it first), so only its length shows the copy.
        assertEquals(8, clipboard.getPrimaryClip().getItemAt(0).getText().length());
    }

    // The safe area is published to native when it changes, the cutout as a lower bound.
    @Test
    public void safeAreaInsetsAndImmersiveModeArePublishedToNative() {
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
                game.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                game.getWindow().getInsetsController().getSystemBarsBehavior());
        // System bars give 10, 20, 30, 40 and the cutout gives a top of 50; each side takes the
        // larger value, so the top becomes 50 and the rest stay.
        final WindowInsets insets = new WindowInsets.Builder()
                .setInsetsIgnoringVisibility(WindowInsets.Type.systemBars(),
                        Insets.of(10, 20, 30, 40))
                .setDisplayCutout(new DisplayCutout(Insets.of(0, 50, 0, 0), null, null, null, null))
                .build();
        AstraEngine.reset();
        game.getWindow().getDecorView().dispatchApplyWindowInsets(insets);
        // The same insets sent twice log a single call, since only a change is published;
        // destroying the game then publishes zeros.
        game.getWindow().getDecorView().dispatchApplyWindowInsets(insets);
        assertArrayEquals(new int[] {10, 50, 30, 40}, game.getAstraPhysicalSafeAreaInsets());
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("nativeOnPhysicalSafeAreaInsets(10,50,30,40)",
                "nativeOnPhysicalSafeAreaInsets(0,0,0,0)"),
                AstraEngine.calls("nativeOnPhysicalSafeAreaInsets"));
    }

    // The pan keeps the cursor plus a 32 dp margin above the IME top and is sent on change only.
    @Test
    public void imePanKeepsTheCursorAboveTheKeyboard() {
        final View decor = game.getWindow().getDecorView();
        // 32 dp converted to pixels for this display's density and rounded, as the pan is expected
        // to be.
        final int margin = Math.round(32 * game.getResources().getDisplayMetrics().density);
        // The cursor sits at height minus 200, exactly where a 200 px IME's top lands, so the pan
        // is 0 + margin = margin.
        game.showSecureKeyboard(2, decor.getHeight() - 200, 1);
        final WindowInsets ime = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 200))
                .setVisible(WindowInsets.Type.ime(), true)
                .build();
        AstraEngine.reset();
        decor.dispatchApplyWindowInsets(ime);
        decor.dispatchApplyWindowInsets(ime);
        // Empty insets hide the IME, so the pan returns to 0; in each change the pan is logged
        // before the visibility.
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        assertEquals(Arrays.asList("nativeOnImePan(1," + margin + ")",
                "nativeOnImeVisibility(1,true)", "nativeOnImePan(1,0)",
                "nativeOnImeVisibility(1,false)"), AstraEngine.calls());
    }

    private ViewGroup content() {
        return (ViewGroup) game.findViewById(android.R.id.content);
    }

    private View imeView() {
        return content().getChildAt(0);
    }

    /**
     * Each call builds a new connection from a blank EditorInfo, so tests that keep one hold on to
     * it.
     */
    private InputConnection keyboard() {
        return imeView().onCreateInputConnection(new EditorInfo());
    }

    /**
     * Joining before idling makes sure every command the thread posted is queued before the main
     * looper runs it.
     */
    private static void fromEngineThread(final Runnable calls) throws InterruptedException {
        final Thread engine = new Thread(calls);
        engine.start();
        engine.join();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads "" for a file that does not exist yet, so a check made before the session file is
     * written reads as not ended.
     */
    private static String read(final File file) throws Exception {
        return file.isFile()
                ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }
}
