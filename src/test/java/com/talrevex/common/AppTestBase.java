package com.talrevex.common;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.graph.GraphServer;
import com.talrevex.engine.Engine;
import com.talrevex.nighthawk.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;

/** Starts MainActivity as the program does, with the engine's and Facebook's stand-ins. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() throws IOException
    {
        Engine.reset();
        GraphServer.serve();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Runs the main looper, and its clock, for this long. */
    protected static void runFor(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
