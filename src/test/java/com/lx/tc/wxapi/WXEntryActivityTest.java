/*
 * Checks that the manifest exports WXEntryActivity of package com.lx.tc, so another app may start
 * it, and that it is already finishing after setup().
 */
package com.lx.tc.wxapi;

import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void weChatStartsItAndItCloses() throws Exception {
        ComponentName name = new ComponentName("com.lx.tc", "com.lx.tc.wxapi.WXEntryActivity");
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(name, 0).exported);
        // setup() runs create, start and resume, so isFinishing is true only if one of them called
        // finish().
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, new Intent().setComponent(name)).setup().get().isFinishing());
    }
}
