/*
 * Exercises the command classes on Robolectric's paused main looper, whose clock idle moves
 * forward by a given number of milliseconds. Each test records callbacks as strings in log and
 * compares the whole list, so both order and count are checked. The tests cover a delay timer, a
 * worker-thread command, event dispatch by type, and an activity's tagged timers.
 */
package com.qualavik.appframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.peltazo.blackbox.Fixtures;
import com.peltazo.blackbox.ui.timeline.IntroActivity;
import com.qualavik.appframework.activity.BaseActivity;
import com.qualavik.appframework.command.Command;
import com.qualavik.appframework.command.CommandDispatcher;
import com.qualavik.appframework.command.DelayedCommand;
import com.qualavik.appframework.command.ThreadCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {
    ArrayList<String> log = new ArrayList<>();

    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void delayedCommandFiresAfterItsDelayUnlessCancelled() {
        // Both commands wait 300 ms, and cancelled is cancelled only after it has started, so it
        // never reports.
        DelayedCommand fired = new DelayedCommand(300);
        fired.setOnCommandResult(cmd -> log.add("fired"));
        DelayedCommand cancelled = new DelayedCommand(300);
        cancelled.setOnCommandResult(cmd -> log.add("cancelled"));
        fired.execute();
        cancelled.execute();
        cancelled.cancel();

        // At 299 ms nothing has fired, and the final millisecond brings fired alone.
        idle(299);
        assertTrue(log.isEmpty());
        idle(1);
        assertEquals("[fired]", log.toString());
    }

    @Test
    public void threadCommandWorksOffTheMainThreadAndReportsOnIt() throws Exception {
        final Thread main = Thread.currentThread();
        ThreadCommand command = new ThreadCommand() {
            @Override
            public void handleCommand() {
                log.add(Thread.currentThread() == main ? "worked on main" : "worked off main");
                // errorCode is set inside handleCommand, and a non-zero code makes isSucceeded
                // false while the listener reads the same 7.
                errorCode = 7;
            }
        };
        command.setOnCommandResult(cmd -> log.add((Thread.currentThread() == main ? "reported on main " : "reported off main ") + cmd.getErrorCode()));
        command.execute();
        // The work runs on another thread, so the test polls for both log lines instead of only
        // idling the looper.
        Fixtures.waitUntil(() -> log.size() == 2);
        assertEquals("[worked off main, reported on main 7]", log.toString());
        assertFalse(command.isSucceeded());
    }

    @Test
    public void dispatcherReachesObserversOfTheTypeOnly() {
        CommandDispatcher.EventObserver first = new CommandDispatcher.EventObserver() {
            @Override
            public void onEventDispatched(int type, Object data) {
                log.add("first " + type + " " + data);
                // Leaving during a dispatch takes effect from the next event.
                CommandDispatcher.getInstance().unregisterObserver(100, this);
            }
        };
        CommandDispatcher dispatcher = CommandDispatcher.getInstance();
        dispatcher.registerObserver(100, first);
        // second stays registered for both events, and the observer on 101 hears nothing of type
        // 100.
        dispatcher.registerObserver(100, (type, data) -> log.add("second " + type));
        dispatcher.registerObserver(101, (type, data) -> log.add("other " + type));

        dispatcher.dispatchEvent(100, "a");
        dispatcher.dispatchEvent(100, "b");
        assertEquals("[first 100 a, second 100, second 100]", log.toString());
    }

    @Test
    public void managedTimersAreReplacedByTagAndEndWithTheActivity() {
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class).setup();
        BaseActivity activity = controller.get();
        Command.CommandListener listener = cmd -> log.add("timer " + cmd.getData());

        // Timers with the same non-zero tag replace one another, so "old" never fires, while tag 0
        // is not replaced by anything.
        activity.addManagedTimer(100, 5, "old", listener);
        activity.addManagedTimer(100, 5, "new", listener);
        activity.addManagedTimer(100, 0, "untagged", listener);
        idle(100);
        assertEquals("[timer new, timer untagged]", log.toString());

        activity.addManagedTimer(100, 0, "late", listener);
        // A timer still pending when the activity is destroyed must not fire afterwards.
        controller.pause().stop().destroy();
        idle(100);
        assertNotEquals("timer late", log.get(log.size() - 1));
    }
}
