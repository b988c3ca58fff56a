package com.talrevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.ViewGroup;

import com.talrevex.engine.Engine;
import com.talrevex.nighthawk.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private Activity activity;

    @Before
    public void start()
    {
        Engine.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startShowsTheForumViewAndInitialisesEachProxy()
    {
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(Engine.view, content.getChildAt(0));
        assertEquals(Arrays.asList("JNIInit ForumView", "JNIInit ClipBoardProxy", "JNIInit AudioPlayerProxy",
                "JNIInit AudioRecorderProxy", "JNIInit CameraDialogProxy", "JNIInit FBFriendFetcherProxy"), Engine.calls);
    }

    @Test
    public void clipboardGivesBackTheTextSet()
    {
        assertEquals("", Engine.clipboard.getText());
        Engine.clipboard.setText("hello");
        assertEquals("hello", Engine.clipboard.getText());
    }
}
