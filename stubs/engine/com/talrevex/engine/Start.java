package com.talrevex.engine;

import com.facebook.graph.GraphServer;
import com.talrevex.nighthawk.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;

/**
 * The start command (mvn test -Dtest=Start): MainActivity under Robolectric, the Android host here,
 * with the engine's stand-in playing the engine's side and Facebook's Graph stand-in serving the
 * SDK; prints what reached the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void run() throws IOException
    {
        Engine.reset();
        GraphServer.serve();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Engine.surfaceChanged(Engine.view.getWidth(), Engine.view.getHeight());
        Engine.frame();
        Engine.clipboard.setText("Nighthawk");
        System.out.println("clipboard: " + Engine.clipboard.getText());
        Engine.frame();
        controller.pause().stop();
        Engine.view.backToMainThread();
        controller.destroy();
        for (String call : Engine.calls)
            System.out.println("engine: " + call);
        for (String asked : GraphServer.asked)
            System.out.println("graph: " + asked);
    }
}
