package com.telrero.dev2;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the player screen under Robolectric, the host here, as Android would start it
 * (its services and looper run) and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        Host.context();
        final Audioplayer_1602111847_341680f2b9 screen =
                Robolectric.buildActivity(Audioplayer_1602111847_341680f2b9.class).setup().get();
        final RecyclerView grid = (RecyclerView) screen.findViewById(R.id.grid);
        Host.await(() -> grid.getChildCount() > 0 && grid.getChildCount() == grid.getAdapter().getItemCount());
        System.out.println(screen.getTitle());
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("  " + ((TextView) grid.getChildAt(i)).getText());
        }
    }
}
