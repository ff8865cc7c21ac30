/*
 * Opens the launcher screen and the simple screen with their real resources. The web screen must
 * have loaded WebActivity.HOME, and the simple screen must read Ready with version 1.3.
 */
package io.github.valvavo.directionassistant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void launcherAndSimpleScreenOpenWithTheirResources() {
        WebGuidanceTest.noServiceYet();
        WebActivity web = Robolectric.setupActivity(WebActivity.class);
        assertEquals(WebActivity.HOME, shadowOf(web.webView()).getLastLoadedUrl());
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Ready", ((TextView) main.findViewById(R.id.status_main)).getText().toString());
        assertEquals("Version 1.3", ((TextView) main.findViewById(R.id.version)).getText().toString());
    }
}
