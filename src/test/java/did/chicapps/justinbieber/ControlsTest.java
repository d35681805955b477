/*
 * Checks two UI controls under Robolectric by building real views and reading them back. For the
 * grid layout manager, each test gives an activity a 2000 px RecyclerView as its content. It runs
 * layout by idling the main looper and attaches the manager either after that layout or before it,
 * then reads the span count; the screen comes from the qualifiers in each test's configuration.
 * For the checkbox preference, the test inflates the preference's own layouts by hand, binds them
 * through a test view holder and inspects the title and checkbox.
 */
package did.chicapps.justinbieber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The two UI controls: the span count of ColumnGridLayoutManager (the class comment's example:
 * screen 1600 px, base 4, view 2000 px wide gives 5 columns) and the wrapping title of
 * CustomCheckboxPreference.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * At mdpi one dp is one pixel, so these qualifiers give a screen 1600 px wide; the large size
     * class is what the span rule depends on, as the normal-screen test shows.
     */
    private static final String LARGE = "w1600dp-h1000dp-large-land-mdpi";

    /** A RecyclerView 2000 px wide with a few plain TextView items, set as the activity's content. */
    private static RecyclerView showRecyclerView(Activity activity) {
        RecyclerView view = new RecyclerView(activity);
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("Item " + position);
            }

            @Override
            public int getItemCount() {
                // Six items are enough to give the grid something to lay out; the count plays no
                // part in the span numbers.
                return 6;
            }
        });
        // Fixed layout params give the view its 2000 px width once a layout pass runs; before that
        // its width is still 0.
        activity.setContentView(view, new ViewGroup.LayoutParams(2000, 500));
        return view;
    }

    /** Lays the view out first, then attaches the layout manager: the width is known at attach. */
    private static ColumnGridLayoutManager attachAfterLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = showRecyclerView(activity);
        // Setting the content only requests layout; idling the main looper runs the measure and
        // layout pass that gives the view its width.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, view.getWidth());
        // The base count 4 is the span count expected while no width is known, or when the screen
        // is not large.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 4);
        view.setLayoutManager(manager);
        return manager;
    }

    @Test
    @Config(qualifiers = LARGE)
    public void largeScreenChoosesColumnsClosestToScreenSplit() {
        // Guards the premise of the expected value: with a 1600 px screen split into 4, a column
        // is 400 px, and 2000 / 400 = 5.
        assertEquals(1600, ScreenUtils.getScreenWidthPixels(RuntimeEnvironment.getApplication()));
        ColumnGridLayoutManager manager = attachAfterLayout();
        assertEquals(5, manager.getSpanCount());
        RecyclerView view = manager.recyclerView.get();
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        parent.addView(view);   // attached again: the same count, not one more
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1600dp-h1000dp-normal-land-mdpi")
    public void normalScreenKeepsBaseCount() {
        // Same 1600 px screen and 2000 px view, but with the normal size class the manager keeps
        // its base count.
        assertEquals(4, attachAfterLayout().getSpanCount());
    }

    @Test
    @Config(qualifiers = LARGE)
    public void zeroWidthAtAttachIsRecomputedAfterLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 4);
        RecyclerView view = showRecyclerView(activity);
        // Order matters here: the manager is attached before the first layout pass, so it sees
        // width 0 at attach.
        view.setLayoutManager(manager);   // attached, not yet laid out
        assertEquals(0, view.getWidth());
        // With no width to divide, the count stays at the base value instead of becoming 0.
        assertEquals(4, manager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        // The layout pass that gives the view its width must lead the manager to recompute,
        // reaching the same 5 as attaching after layout.
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    public void checkboxPreferenceTitleWrapsAndCheckboxIsChecked() {
        Context context = RuntimeEnvironment.getApplication();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A rather long title that does not fit on one line of a phone screen");
        preference.setChecked(true);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, then the widget layout goes into the widget frame, building the
        // row the way a preference list would.
        View view = inflater.inflate(preference.getLayoutResource(), null);
        inflater.inflate(preference.getWidgetLayoutResource(),
            (ViewGroup) view.findViewById(android.R.id.widget_frame));
        // Binding applies the title and checked state to the hand-built views, and whatever the
        // preference changes on them.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        TextView title = view.findViewById(android.R.id.title);
        assertEquals(preference.getTitle(), title.getText().toString());
        // More than one allowed line is what lets the long title wrap; the message is printed only
        // when the check fails.
        assertTrue("title is single-line", title.getMaxLines() > 1);
        assertTrue(((CheckBox) view.findViewById(android.R.id.checkbox)).isChecked());
    }
}
