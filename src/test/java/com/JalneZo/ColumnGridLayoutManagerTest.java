/*
 * Robolectric tests checking that ColumnGridLayoutManager changes its span count to fit the
 * laid-out width only when the adaptive-columns preference is on. spanCountAfterLayout stores the
 * preference, attaches a RecyclerView four reference widths wide, and runs layout. It then
 * detaches and reattaches the view to check that the count stays the same.
 */
package com.JalneZo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    int spanCountAfterLayout(boolean adaptive) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // commit writes synchronously, so the preference is stored before the manager is created
        // and laid out.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(GridSettings.ADAPTIVE_COLUMNS, adaptive).commit();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        // Four reference widths: columns of half a reference width fit eight times.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(4 * GridSettings.getReferenceWidth(activity), 100);
        activity.setContentView(view, params);
        // Idling the main looper runs the pending layout pass; without it the width would still be
        // zero and no span count would be derived.
        shadowOf(Looper.getMainLooper()).idle();
        // Checking the real width first means the span count assertions rest on the laid-out size,
        // not just the requested params.
        assertEquals(4 * GridSettings.getReferenceWidth(activity), view.getWidth());
        int spanCount = manager.getSpanCount();
        // Attached again, the grid starts from the same base count.
        activity.setContentView(new View(activity));
        activity.setContentView(view, params);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(spanCount, manager.getSpanCount());
        return spanCount;
    }

    @Test public void theSpanCountFollowsTheLaidOutWidth() {
        assertEquals(8, spanCountAfterLayout(true));
    }

    @Test public void withoutAdaptiveColumnsTheSpanCountStays() {
        // With adaptive columns off, the count passed to the constructor is kept whatever the
        // width.
        assertEquals(2, spanCountAfterLayout(false));
    }
}
