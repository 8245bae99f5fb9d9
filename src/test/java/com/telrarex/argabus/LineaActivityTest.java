/*
 * Drives LineaActivity through Robolectric from the real launcher, the way a user reaches it:
 * Start launches the app, row 0 is tapped and follow builds the activity that was started. The
 * tests check the rows per direction, which day buttons show and which timetable id each tap or
 * button sends to LineaDetailActivity. They also cover the ad banner and Up and Back.
 * LineaDetailActivityTest reuses openLineOne, row and button to reach the timetable screen.
 */
package com.telrarex.argabus;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static com.telrarex.argabus.MainActivityTest.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LineaActivityTest {

    private LineaActivity activity;
    private ListView listView;

    /** From the launcher, taps line 1, whose two directions share no timetable. */
    static LineaActivity openLineOne() throws Exception {
        shadowOf(Start.lines(Start.launch())).performItemClick(0);
        return follow(LineaActivity.class);
    }

    /** The position of the row that leaves from origen. */
    static int row(ListView listView, String origen) {
        // Each row is built fresh through the adapter, with no recycled view, so the search does
        // not depend on which rows are laid out. When nothing matches, the AssertionError carries
        // the missing origin.
        for (int i = 0; i < listView.getCount(); i++) {
            if (((TextView) listView.getAdapter().getView(i, null, listView).findViewById(R.id.itemLineaSource)).getText().equals(origen))
                return i;
        }
        throw new AssertionError(origen);
    }

    static View button(ListView listView, String origen, int id) {
        return listView.getAdapter().getView(row(listView, origen), null, listView).findViewById(id);
    }

    @Before
    public void setUp() throws Exception {
        activity = openLineOne();
        listView = (ListView) activity.findViewById(R.id.listView);
    }

    @Test
    public void showsOneRowPerDirectionWithItsDayButtons() {
        assertEquals("Line 1: Plaza Mayor - Hospital", activity.getSupportActionBar().getTitle());
        assertEquals(2, listView.getCount());
        View row = listView.getAdapter().getView(row(listView, "Hospital"), null, listView);
        assertEquals("Plaza Mayor", ((TextView) row.findViewById(R.id.itemLineaDestiny)).getText());

        // "1".."5", "6" and "-1" land on their buttons; "3" alone matches none; "-2" on its own
        assertEquals(View.VISIBLE, button(listView, "Plaza Mayor", R.id.itemLineaLaborables).getVisibility());
        assertEquals(View.VISIBLE, button(listView, "Plaza Mayor", R.id.itemLineaSabado).getVisibility());
        assertEquals(View.VISIBLE, button(listView, "Plaza Mayor", R.id.itemLineaFestivos).getVisibility());
        assertEquals(View.GONE, button(listView, "Plaza Mayor", R.id.itemLineaSabadosFestivos).getVisibility());
        assertEquals(View.GONE, button(listView, "Hospital", R.id.itemLineaLaborables).getVisibility());
        assertEquals(View.GONE, button(listView, "Hospital", R.id.itemLineaSabado).getVisibility());
        assertEquals(View.GONE, button(listView, "Hospital", R.id.itemLineaFestivos).getVisibility());
        assertEquals(View.VISIBLE, button(listView, "Hospital", R.id.itemLineaSabadosFestivos).getVisibility());
    }

    /**
     * follow takes the next started intent, so each click must be followed by exactly one call.
     * The enter animation is read from the list activity, because the click started from there.
     */
    private void assertOpens(String id, String days) {
        LineaDetailActivity detail = follow(LineaDetailActivity.class);
        assertEquals(id, detail.getIntent().getStringExtra(LineaDetailActivity.ID));
        assertEquals("Line 1, " + days, detail.getSupportActionBar().getTitle());
        assertEquals(R.anim.push_left_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void tappingARowOpensTodaysTimetable() {
        // The expected ids depend on the weekday the test runs. For Plaza Mayor, Saturday gives id
        // 2, Sunday id 3 and any other day id 1. For Hospital, Saturday gives id 5 and any other
        // day id 4.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        shadowOf(listView).performItemClick(row(listView, "Plaza Mayor"));
        assertOpens(today == Calendar.SATURDAY ? "2" : today == Calendar.SUNDAY ? "3" : "1", "today");
        // the other direction has a "3" and a "-2" timetable: but on Saturday none fits today's
        // rule, so the group's first is taken
        shadowOf(listView).performItemClick(row(listView, "Hospital"));
        assertOpens(today == Calendar.SATURDAY ? "5" : "4", "today");
    }

    @Test
    public void eachDayButtonOpensItsTimetable() {
        button(listView, "Plaza Mayor", R.id.itemLineaLaborables).performClick();
        assertOpens("1", "Working days");
        button(listView, "Plaza Mayor", R.id.itemLineaSabado).performClick();
        assertOpens("2", "Saturday");
        button(listView, "Plaza Mayor", R.id.itemLineaFestivos).performClick();
        assertOpens("3", "Holidays");
        button(listView, "Hospital", R.id.itemLineaSabadosFestivos).performClick();
        assertOpens("5", "Saturdays and holidays");
    }

    @Test
    public void adBannerSlidesInWhenLoadedAndHidesWhenClosed() {
        // Loading the ad makes the banner visible. A click reports the ad opened, the user leaving
        // and the ad closed, and after that the activity hides the banner with GONE.
        View adView = activity.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, adView.getVisibility());
        adView.performClick();
        assertEquals(View.GONE, adView.getVisibility());
    }

    @Test
    public void upOpensTheLinesListAndBackSlidesRight() {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        follow(MainActivity.class);
        assertEquals(R.anim.push_right_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());

        // A fresh instance built from the same intent, so Back is checked apart from the Up press
        // on the first instance. Back must finish it and use push_right_in.
        LineaActivity other = Robolectric.buildActivity(LineaActivity.class, activity.getIntent()).setup().get();
        other.onBackPressed();
        assertTrue(other.isFinishing());
        assertEquals(R.anim.push_right_in, shadowOf(other).getPendingTransitionEnterAnimationResourceId());
    }
}
