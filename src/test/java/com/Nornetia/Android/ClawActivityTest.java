package com.Nornetia.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.view.ViewGroup;
import enginestub.Engine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ClawActivityTest {
    @Before
    public void resetEngine() {
        Engine.reset();
    }

    @Test
    public void startGivesEngineContextSizesAndFlagsAndFinishesOnce() {
        ActivityController<ClawActivity> controller = Robolectric.buildActivity(ClawActivity.class).create();
        ClawActivity activity = controller.get();

        assertSame(activity, Engine.last("nativeSetContext")[0]);
        // The manifest asks for landscape: the larger side is the width, on a portrait 320x470 screen.
        assertEquals(470, ClawActivityCommon.getPhysicalWidth());
        assertEquals(320, ClawActivityCommon.getPhysicalHeight());
        assertEquals(470, ClawActivity.currentWidth);
        assertEquals(320, ClawActivity.currentHeight);
        assertEquals(Engine.intSetting("appFlags"), ClawActivity.mFlags);
        assertEquals(Engine.intSetting("stencilFlag"), ClawActivity.CLAW_AF_STENCIL);

        GLSurfaceView view = (GLSurfaceView) ClawActivityCommon.mLayout.getChildAt(0);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);

        activity.finish();
        controller.destroy();
        assertEquals(1, Engine.calls("nativeFinish").size());
        assertTrue(activity.mCalledFinish);
    }
}
