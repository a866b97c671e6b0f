/*
 * Launches the Audio487432 screen under Robolectric and waits through AppHost until its list
 * adapter reports at least one row. It then lays the window out and prints each visible, non-empty
 * text view with its resource entry name. The test passes only if the first title of the
 * track_titles array appears in that printout, so it fails when the list stays empty or its rows
 * are never created.
 */
package com.zenrelor.el.jaylani.sonlikaer;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the audio screen in Robolectric and prints what it shows, the title, the
 * listed tracks and the control bar. `mvn -q test -Dtest=AppStart`
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void start() {
        AppHost.install();
        Audio487432 activity = Robolectric.buildActivity(Audio487432.class).setup().get();
        AppHost.run(() -> activity.recyclerView.getAdapter() != null && activity.recyclerView.getAdapter().getItemCount() > 0);
        View root = activity.getWindow().getDecorView();
        // Robolectric does not size the window on its own; measuring and laying out at 480x800
        // makes the list create its row views so they can be printed.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        StringBuilder screen = new StringBuilder();
        print(root, screen);
        System.out.println("=== " + activity.getTitle() + " ===\n" + screen);
        assertTrue(screen.toString().contains(activity.getResources().getStringArray(R.array.Audio487432_track_titles)[0]));
    }

    private static void print(View view, StringBuilder out) {
        // A GONE or INVISIBLE view ends the walk for its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Views without an id are labelled "text" in the printout.
            String id = view.getId() != View.NO_ID ? view.getResources().getResourceEntryName(view.getId()) : "text";
            out.append(id).append(": ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), out);
            }
        }
    }
}
