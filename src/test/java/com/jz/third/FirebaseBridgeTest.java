/*
 * Checks that FirebaseBridge.logError hands Crashlytics exactly one throwable whose message joins
 * the file, line, message and error type as four labelled lines separated by newlines.
 */
package com.jz.third;

import static org.junit.Assert.assertEquals;

import com.crashlytics.android.Crashlytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirebaseBridgeTest {
    @Test
    public void logsOneThrowableWithTheFourLines() {
        // The count is taken first, so entries logged by earlier tests in the same run don't upset
        // the before + 1 check.
        int before = Crashlytics.logged().size();
        FirebaseBridge.logError("game.js", "42", "bad move", "TypeError");

        List<Throwable> logged = Crashlytics.logged();
        assertEquals(before + 1, logged.size());
        assertEquals("file:game.js\nline:42\nmsg:bad move\nerror:TypeError", logged.get(before).getMessage());
    }
}
