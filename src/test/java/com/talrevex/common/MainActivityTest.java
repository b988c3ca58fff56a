/*
 * Checks that the activity from AppTestBase shows ForumView as the first child of the content view
 * and initialises the proxies in a fixed order, and that the clipboard proxy gives back what was
 * set.
 */
package com.talrevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.ViewGroup;

import com.talrevex.engine.Engine;

import org.junit.Test;

import java.util.Arrays;

public class MainActivityTest extends AppTestBase
{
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
        // An empty clipboard reads as an empty string, not null.
        assertEquals("", Engine.clipboard.getText());
        Engine.clipboard.setText("hello");
        assertEquals("hello", Engine.clipboard.getText());
    }
}
