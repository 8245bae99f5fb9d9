/*
 * Checks the launcher list and the timetable loader against the bundled data. It also provides
 * follow, which the other screen tests use to step from one activity to the next one it started.
 */
package com.telrarex.argabus;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.telrarex.argabus.models.Linea;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Opens the activity that the last one started, as the host does. */
    static <T extends Activity> T follow(Class<T> activity) {
        // getNextStartedActivity takes the recorded start off Robolectric's list, so each started
        // activity can be followed only once. If nothing was started, the intent is null and the
        // next line fails.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        // setup drives the activity through to resumed and visible, so the returned activity is
        // laid out as it would be on screen.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    @Test
    public void launcherListsEachLineOnceAndOpensTheTappedOne() throws Exception {
        Activity activity = Start.launch();
        ListView listView = Start.lines(activity);
        // Six timetables collapse into two rows, one per line number, in the order the lines first
        // appear.
        assertEquals(2, listView.getCount());
        assertEquals("Line 1: Plaza Mayor - Hospital", listView.getItemAtPosition(0));
        assertEquals("Line 2: Estación - Playa", listView.getItemAtPosition(1));

        shadowOf(listView).performItemClick(1);
        // The slide animation is recorded on the launcher, since that is the activity that started
        // the next one.
        assertEquals(R.anim.push_left_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        LineaActivity linea = follow(LineaActivity.class);
        assertEquals("2", linea.getIntent().getStringExtra(LineaActivity.LINEA));
        assertEquals("Estación", linea.getIntent().getStringExtra(LineaActivity.FROM));
        assertEquals("Playa", linea.getIntent().getStringExtra(LineaActivity.TO));
    }

    @Test
    public void getLineasReadsEveryTimetableOfTheDataFile() {
        List<Linea> lineas = Linea.getLineas(RuntimeEnvironment.getApplication());
        assertEquals(6, lineas.size());
        Linea workingDays = lineas.get(1);
        assertEquals("1", workingDays.getId());
        assertEquals("1", workingDays.getLinea());
        assertEquals("Plaza Mayor", workingDays.getOrigen());
        assertEquals("Hospital", workingDays.getDestino());
        assertEquals(Arrays.asList("1", "2", "3", "4", "5"), workingDays.getDias());
        assertEquals(Arrays.asList("Plaza Mayor", "Mercado", "Estación", "Hospital"), workingDays.getParadas());
        assertEquals(10, workingDays.getHorario().size());
        assertEquals(Arrays.asList("06:00", "06:05", "-", "06:15"), workingDays.getHorario().get(1));
        assertEquals(Arrays.asList("-2"), lineas.get(4).getDias());
        assertEquals("Playa", lineas.get(5).getDestino());
    }
}
