// Stand-in for the game's native engine (libastra_client_production_shell), written for this
// project: the shadows of the two AstraNativeActivity classes report each native call here. A
// run reads what native received, in order, and sets what the engine answers. Each test starts
// with no calls and false answers: the state belongs to the run's application.
package stubs.host;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public final class AstraEngine {
    private static final List<String> CALLS = new ArrayList<>();
    private static boolean shouldRunBackgroundGame;
    private static boolean desktopKeyHandled;
    private static Object run;

    private AstraEngine() {
    }

    /** Every call so far, oldest first, as "name(arg1,arg2)". */
    public static synchronized List<String> calls() {
        forThisRun();
        return new ArrayList<>(CALLS);
    }

    /** The calls of one native method, oldest first. */
    public static synchronized List<String> calls(final String method) {
        forThisRun();
        final List<String> named = new ArrayList<>();
        for (final String call : CALLS) {
            if (call.startsWith(method + "(")) {
                named.add(call);
            }
        }
        return named;
    }

    /** What nativeShouldRunBackgroundGame answers from now on. */
    public static synchronized void setShouldRunBackgroundGame(final boolean value) {
        forThisRun();
        shouldRunBackgroundGame = value;
    }

    /** What nativeOnDesktopKey answers from now on (true: native handled the key). */
    public static synchronized void setDesktopKeyHandled(final boolean value) {
        forThisRun();
        desktopKeyHandled = value;
    }

    /** Forgets the calls and answers false again. */
    public static synchronized void reset() {
        run = RuntimeEnvironment.getApplication();
        CALLS.clear();
        shouldRunBackgroundGame = false;
        desktopKeyHandled = false;
    }

    static synchronized void record(final String method, final Object... args) {
        forThisRun();
        final StringBuilder call = new StringBuilder(method).append('(');
        for (int index = 0; index < args.length; ++index) {
            if (index > 0) {
                call.append(',');
            }
            call.append(args[index]);
        }
        CALLS.add(call.append(')').toString());
    }

    static synchronized boolean shouldRunBackgroundGame() {
        forThisRun();
        return shouldRunBackgroundGame;
    }

    static synchronized boolean desktopKeyHandled() {
        forThisRun();
        return desktopKeyHandled;
    }

    private static void forThisRun() {
        if (run != RuntimeEnvironment.getApplication()) {
            reset();
        }
    }
}
