/*
 * Checks the column count ColumnGridLayoutManager settles on under different screen size
 * qualifiers, and that CustomCheckboxPreference lets a long title wrap.
 */
package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * A fresh, fully set up plain activity hosts the views of each test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * A 1500 px wide grid asking for 4 columns, attached before its first layout, once laid out.
     */
    private RecyclerView laidOutGrid() {
        FrameLayout root = new FrameLayout(activity);
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new ColumnGridLayoutManager(activity, 4));
        // A fixed 1500 px width keeps the column count independent of the screen.
        root.addView(grid, new FrameLayout.LayoutParams(1500, 1000));
        activity.setContentView(root);
        // Runs the pending layout pass so the grid has its width.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, grid.getWidth());
        return grid;
    }

    private static int spanCount(RecyclerView grid) {
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-mdpi")
    public void aLargeScreenGetsColumnsNearTheRequestedShareOfTheScreen() {
        RecyclerView grid = laidOutGrid();
        // On an xlarge screen the requested 4 columns become 5 for this width.
        assertEquals(5, spanCount(grid));
        FrameLayout root = (FrameLayout) grid.getParent();
        // Detaching and attaching again, then laying out, must leave the count at 5 rather than
        // changing it on every attach.
        root.removeView(grid);
        root.addView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, spanCount(grid));
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void otherScreensKeepTheRequestedColumns() {
        // A normal-size screen keeps the 4 columns that were asked for.
        assertEquals(4, spanCount(laidOutGrid()));
    }

    @Test
    public void aLongCheckboxTitleRunsOverSeveralLines() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need more than the one line a preference gives it");
        // With no view to reuse, a new view is built.
        View view = preference.getView(null, new FrameLayout(activity));
        assertFalse(((TextView) view.findViewById(android.R.id.title)).isSingleLine());
    }
}
