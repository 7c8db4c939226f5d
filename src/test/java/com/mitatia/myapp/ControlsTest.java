/*
 * Checks, under Robolectric, that the grid layout manager refits its span count to the width it is
 * laid out at, that a stored preference turns that fitting off, and that the checkbox preference's
 * bound row shows a wrapping title and the checked state. Both grid tests go through layOutGrid,
 * which places a RecyclerView of a fixed width in a live Activity and idles the main looper so the
 * first layout has run before the span count is read.
 */
package com.mitatia.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    // Lays out a RecyclerView with the manager (span count 3) at the given width in an Activity.
    private static ColumnGridLayoutManager layOutGrid(int width) {
        // setup() drives the Activity through create, start and resume, so setContentView attaches
        // the views to a real window and a layout pass can be scheduled.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        FrameLayout root = new FrameLayout(activity);
        // The width is in pixels and fixed, so the fitted column count depends only on the
        // argument.
        root.addView(recyclerView, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(root);
        // Attached with a width of 0, the manager waits for the first layout.
        assertEquals(3, layoutManager.getSpanCount());
        // Idling runs the pending layout; only after it does the RecyclerView report the requested
        // width, which the next assertion confirms.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(width, recyclerView.getWidth());
        return layoutManager;
    }

    @Test
    public void gridFitsItsColumnsToTheWidthAfterTheFirstLayout() {
        // Target 1200 at span count 3 aims for columns of 400: a 1700-wide grid gets 4.
        ColumnGridLayoutManager layoutManager = layOutGrid(1700);
        assertEquals(4, layoutManager.getSpanCount());

        // Attached again, as on a return to the screen, it fits from the asked-for 3 again.
        RecyclerView recyclerView = layoutManager.recyclerViewRef.get();
        ViewGroup root = (ViewGroup) recyclerView.getParent();
        // Removing and re-adding the view detaches it and attaches it again, which is how the test
        // imitates leaving the screen and coming back.
        root.removeView(recyclerView);
        root.addView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        // Were the refit to start from the current 4, the 1200 target would give columns of 300
        // and 5 spans, so checking for 4 catches that.
        assertEquals(4, layoutManager.getSpanCount());
    }

    @Test
    public void gridKeepsItsSpanCountWithColumnFittingOff() {
        // commit() writes synchronously, so the flag is stored before the grid is built and laid
        // out.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(LayoutUtils.PREF_COLUMN_FITTING, false).commit();
        // At the same 1700 width that gives 4 with fitting on, the span count stays at the
        // asked-for 3.
        assertEquals(3, layOutGrid(1700).getSpanCount());
    }

    @Test
    public void checkboxPreferenceTitleWrapsAndShowsTheCheckedState() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager preferenceManager = new PreferenceManager(context);
        // The screen is built in code rather than inflated, so the single preference sits at
        // adapter position 0.
        PreferenceScreen screen = preferenceManager.createPreferenceScreen(context);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setKey("wrapping");
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        screen.addPreference(preference);
        preference.setChecked(true);

        // The adapter creates and binds the row the way a preference list would, using the view
        // type of position 0 so the checkbox layout is the one inflated.
        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        FrameLayout parent = new FrameLayout(context);
        PreferenceViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);

        TextView title = (TextView) holder.findViewById(android.R.id.title);
        assertEquals("A title long enough to need a second line on a narrow screen", title.getText().toString());
        // A title that is not single-line may wrap onto further lines.
        assertFalse(title.isSingleLine());
        assertTrue(((CheckBox) holder.findViewById(android.R.id.checkbox)).isChecked());
    }
}
