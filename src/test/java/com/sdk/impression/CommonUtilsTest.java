package com.sdk.impression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {
    /**
     * Returns the message of whatever the parse throws; assertThrows fails the test if nothing is
     * thrown.
     */
    private static String failure(String uri) {
        return assertThrows(Exception.class, () -> CommonUtils.parseNavigateIntent(Uri.parse(uri))).getMessage();
    }

    @Test
    public void parseNavigateIntentOpensTheUrlParameterOrSaysWhatIsMissing() throws Exception {
        Intent intent = CommonUtils.parseNavigateIntent(Uri.parse("mobnativebrowser://navigate?url=http%3A%2F%2F127.0.0.1%2Fa"));
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1/a", intent.getDataString());

        // Each case breaks one part of the link, so each message shows which check it reached.
        assertEquals("URL does not have mobnativebrowser:// scheme.", failure("http://navigate?url=x"));
        assertEquals("URL missing 'navigate' host parameter.", failure("mobnativebrowser://open?url=x"));
        assertEquals("URL missing 'url' query parameter.", failure("mobnativebrowser://navigate?link=x"));
    }
}
