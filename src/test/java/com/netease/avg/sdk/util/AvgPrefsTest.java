/*
 * Checks that AvgPrefs writes the channel session id to the "avg_info" preferences under
 * "channel_session_id" in encoded form, that NTAvg.decode turns the stored text back when given
 * the plain text's length, and that an empty id is written unchanged.
 */
package com.netease.avg.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.avg.sdk.NTAvg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AvgPrefsTest {
    @Test
    public void channelSessionIdIsStoredEncodedAndDecodesBack() {
        Context context = RuntimeEnvironment.getApplication();
        AvgPrefs.init(context);
        // The file is read directly so the test sees the raw stored value, not what AvgPrefs would
        // hand back.
        SharedPreferences prefs = context.getSharedPreferences("avg_info", Context.MODE_PRIVATE);

        String session = "sid=3f9a;游客-42";
        AvgPrefs.setChannelSessionId(session);
        String stored = prefs.getString("channel_session_id", null);
        assertNotEquals(session, stored);
        // decode is given the plain length in Java chars, 14 here, as each of the two Chinese
        // characters counts as one char.
        assertEquals(session, NTAvg.decode(stored, session.length()));

        // An empty session is stored as it is.
        AvgPrefs.setChannelSessionId("");
        assertEquals("", prefs.getString("channel_session_id", null));
    }
}
