/*
 * Checks what starting AppActivity leaves behind. The content view's last child is a FrameLayout
 * holding the ad view. NativeGame has recorded one onSetupFinished call, with code 0 and success,
 * once billing connects.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.emagssob.tongits.R;

import org.junit.Test;

import java.util.Collections;

public class AppActivityTest extends AppHarness {
    @Test
    public void startAddsTheBannerContainerAndConnectsBilling() {
        AppActivity activity = start();

        ViewGroup content = activity.findViewById(android.R.id.content);
        View banner = content.getChildAt(content.getChildCount() - 1);
        assertTrue(banner instanceof FrameLayout);
        assertTrue(banner.findViewById(R.id.adView) != null);
        assertEquals(Collections.singletonList(call("onSetupFinished", 0, "success")), NativeGame.heard);
    }
}
