/*
 * Drives ForumView through the Engine shadows and compares Engine.calls, the shared static list of
 * recorded native calls, with the expected sequence. Engine.surfaceChanged and Engine.frame act as
 * the render thread, dispatchTouchEvent gets synthetic events built by touch, and the activity
 * controller from AppTestBase pauses and resumes. Each test clears the list first, so nothing
 * recorded before the test body leaks into its expectations.
 */
package com.talrevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.MotionEvent;

import com.talrevex.engine.Engine;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class ForumViewTest extends AppTestBase
{
    @Before
    public void clearCalls()
    {
        // Drops calls recorded before the test body, such as the JNIInit calls that
        // MainActivityTest expects after start, so each expected list holds only this test's own
        // calls.
        Engine.calls.clear();
    }

    @Test
    public void surfaceLifeReachesTheEngine()
    {
        Engine.surfaceChanged(480, 800);
        Engine.frame();
        Engine.surfaceChanged(800, 480);
        Engine.view.Rotate(90);
        Engine.view.backToMainThread();
        Engine.view.backToMainThread();
        Engine.frame();
        // Two frames run but only one ForumViewDraw is expected: the list ends with FrameClear and
        // Deinit instead.
        assertEquals(Arrays.asList("ForumViewInit 480 800", "ForumViewDraw", "ForumViewDeviceReset", "ForumViewDeviceRestore",
                "ForumViewChangeClientSize 800 480", "ForumViewFrameClear 0", "ForumViewDeinit"), Engine.calls);
    }

    @Test
    public void fingersTakeTheFirstFreeSlotAndACancelFreesThemAll()
    {
        Engine.view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 10, 20));
        Engine.view.dispatchTouchEvent(touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 0, 10, 20, 1, 30, 40));
        Engine.view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 11, 21, 1, 31, 41));
        // POINTER_UP at index 0 ends id 0 at its last position, 11,21, and sends no move for id 1.
        Engine.view.dispatchTouchEvent(touch(pointer(MotionEvent.ACTION_POINTER_UP, 0), 0, 11, 21, 1, 31, 41));
        // Id 0 freed slot 0 in the step before, so new id 2 begins in slot 0 rather than slot 2:
        // the first number passed to the engine is a slot, not the pointer id.
        Engine.view.dispatchTouchEvent(touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 1, 31, 41, 2, 50, 60));
        // A cancel ends every active finger at its cancel position, in the event's pointer order:
        // id 1 in slot 1, then id 2 in slot 0.
        Engine.view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 1, 32, 42, 2, 51, 61));
        // After the cancel, every slot is free, so id 1 now begins in slot 0.
        Engine.view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 70, 80));
        assertEquals(Arrays.asList("ForumViewOnTouchBegin 0 10 20", "ForumViewOnTouchBegin 1 30 40", "ForumViewOnTouchMove 0 11 21",
                "ForumViewOnTouchMove 1 31 41", "ForumViewOnTouchEnd 0 11 21", "ForumViewOnTouchBegin 0 50 60",
                "ForumViewOnTouchEnd 1 32 42", "ForumViewOnTouchEnd 0 51 61", "ForumViewOnTouchBegin 0 70 80"), Engine.calls);
    }

    @Test
    public void activityPauseAndResumeReachTheView()
    {
        assertSame(Engine.view, ForumView.GetSingleton());
        // The shadow's onPause sets the flag that Engine.frame checks, so a frame while paused
        // records nothing; resume clears it and the next frame draws.
        controller.pause();
        Engine.frame();
        assertEquals(Collections.emptyList(), Engine.calls);
        controller.resume();
        Engine.frame();
        assertEquals(Collections.singletonList("ForumViewDraw"), Engine.calls);
    }

    private static int pointer(int action, int index)
    {
        // The pointer index sits in the bits above ACTION_POINTER_INDEX_SHIFT, which is 8:
        // POINTER_DOWN (5) at index 1 gives 5 | 256 = 261.
        return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    /** A touch event with pointers given as id, x, y. */
    private static MotionEvent touch(int action, int... pointers)
    {
        // Integer division drops any trailing values that do not make a full id, x, y triple.
        int count = pointers.length / 3;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; ++i)
        {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = pointers[3 * i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers[3 * i + 1];
            coords[i].y = pointers[3 * i + 2];
        }
        // The pointer at array position i becomes index i of the event, which is the index that
        // pointer() encodes; precision is 1 and the time, meta, button, device, edge, source and
        // flag values are 0.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
