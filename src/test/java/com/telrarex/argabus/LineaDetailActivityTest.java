package com.telrarex.argabus;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import static com.telrarex.argabus.MainActivityTest.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LineaDetailActivityTest {

    /**
     * Holds the clock at setUp as zero-padded 24-hour "HH:mm", so plain string comparison orders
     * times: "06:05" sorts before "23:55".
     */
    private String now;
    private LineaDetailActivity activity;
    private TableLayout table;
    private AlarmManager alarmManager;

    /** From the launcher, line 1, then the working days button of its Plaza Mayor row. */
    @Before
    public void openWorkingDays() throws Exception {
        now = new SimpleDateFormat("HH:mm").format(new Date());
        ListView listView = (ListView) LineaActivityTest.openLineOne().findViewById(R.id.listView);
        LineaActivityTest.button(listView, "Plaza Mayor", R.id.itemLineaLaborables).performClick();
        activity = follow(LineaDetailActivity.class);
        table = (TableLayout) activity.findViewById(R.id.tableLayout);
        alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Rows are trips and columns are stops. Row 0 column 0 holds "00:05" and row 9 column 3 holds
     * "23:55".
     */
    private TextView cell(int row, int column) {
        return (TextView) ((TableRow) table.getChildAt(row)).getChildAt(column);
    }

    /**
     * Searches the view tree depth first. isShown also needs every ancestor to be visible, so text
     * inside a hidden container does not count.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text))
            return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text))
                return true;
        }
        return false;
    }

    private boolean shows(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        return shows(activity.getWindow().getDecorView(), text);
    }

    /** A tap on a cell after the alarm action, and the dialog that it opens, its seek bar at minutes. */
    private AlertDialog tapTime(int row, int column, int minutes) {
        // Takes the latest dialog to be the one this tap opened. Setting the seek bar also updates
        // the dialog's label, as the 15-minute case shows.
        cell(row, column).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(minutes);
        return dialog;
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ScheduledAlarm setAlarm(int row, int column, int minutes) {
        shadowOf(activity).clickMenuItem(R.id.action_alarm);
        press(tapTime(row, column, minutes), DialogInterface.BUTTON_POSITIVE);
        return shadowOf(alarmManager).getNextScheduledAlarm();
    }

    @Test
    public void showsStopsAndTripsWithPastTimesDisabledScrolledToTheNext() {
        assertEquals("Line 1, Working days", activity.getSupportActionBar().getTitle());
        TableRow stops = (TableRow) ((TableLayout) activity.findViewById(R.id.tableLayoutAux)).getChildAt(0);
        assertEquals(4, stops.getChildCount());
        assertEquals("Mercado", ((TextView) stops.getChildAt(1)).getText());
        // Ten trips of four stops each; cell(1, 2) holds "-" instead of a time.
        assertEquals(10, table.getChildCount());
        assertEquals("-", cell(1, 2).getText());
        TextView next = null;
        for (int i = 0; i < table.getChildCount(); i++) {
            for (int j = 0; j < 4; j++) {
                TextView cell = cell(i, j);
                // Odd columns get the light grey drawable and even columns get white, so the stop
                // columns alternate.
                int background = j % 2 == 1 ? R.drawable.ligt_grey_button : R.drawable.white_button;
                assertEquals(background, shadowOf(cell.getBackground()).getCreatedFromResId());
                String time = cell.getText().toString();
                boolean ahead = time.compareTo(now) >= 0; // false for "-", which sorts before digits
                // A cell is enabled only when its time is not before now; "-" cells also stay
                // enabled. For example, at now "12:00", "06:00" is disabled and "23:55" is
                // enabled.
                assertEquals(time, time.equals("-") || ahead, cell.isEnabled());
                // next ends as the first time that is not before now, in row-major order; the
                // scroll must bring this cell into view.
                if (next == null && ahead)
                    next = cell;
            }
        }
        // the scroll is posted 250 ms after start; a device's next frame moves the view
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ScrollView scrollView = (ScrollView) activity.findViewById(R.id.scrollView);
        scrollView.computeScroll();
        // When every time has passed, next stays null and the scroll is not checked. Otherwise the
        // two checks below mean the row overlaps the visible band from scrollY to scrollY plus
        // height.
        if (next != null) {
            View row = (View) next.getParent();
            assertTrue(row.getBottom() > scrollView.getScrollY());
            assertTrue(row.getTop() < scrollView.getScrollY() + scrollView.getHeight());
        }
    }

    @Test
    public void alarmActionAsksHowLongBeforeATimeAndSetsTheAlarm() {
        shadowOf(activity).clickMenuItem(R.id.action_alarm);
        assertTrue(shows("Tap the time of the bus you want to be told about"));
        // In alarm mode every first-column cell is enabled and clickable, past times included.
        for (int i = 0; i < table.getChildCount(); i++) {
            assertTrue(cell(i, 0).isEnabled());
            assertTrue(cell(i, 0).hasOnClickListeners());
        }
        // Row 9 column 3 holds 23:55, so 15 minutes before gives the 23:40 in the message checked
        // below.
        AlertDialog dialog = tapTime(9, 3, 15);
        assertEquals("Notify me before the bus", shadowOf(dialog).getTitle());
        assertEquals("15 minutes before", ((TextView) dialog.findViewById(R.id.textView)).getText());
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(alarmManager).getNextScheduledAlarm());

        ScheduledAlarm alarm = setAlarm(9, 3, 15);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ArgabusReceiver.class.getName(), intent.getComponent().getClassName());
        // The alarm intent carries ID as the int 1, while the activity intents carry it as the
        // string "1".
        assertEquals(1, intent.getIntExtra(LineaDetailActivity.ID, 0));
        assertTrue(shows("We will notify you at 23:40"));
    }

    /** Where the alarm must ring: the bus less the minutes, today if that is after now, else tomorrow. */
    private static long expectedAlarm(String time, int minutes, String now) {
        // Starts from today's midnight in the default time zone; minute offsets are added to it.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // Worked example: with time "23:55", 15 minutes and now "10:00", alarm = 1435 - 15 = 1420
        // and current = 600. Since 1420 > 600, it rings 1420 minutes after midnight, at 23:40
        // today. With "00:05" and 0 minutes, 5 is not after 600, so 1440 is added and it rings at
        // 00:05 tomorrow. An alarm equal to now also moves to tomorrow.
        int alarm = Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3)) - minutes;
        int current = Integer.parseInt(now.substring(0, 2)) * 60 + Integer.parseInt(now.substring(3));
        return midnight.getTimeInMillis() + (alarm + (alarm > current ? 0 : 24 * 60)) * 60000L;
    }

    @Test
    public void alarmRingsTheChosenMinutesBeforeTheBusTodayOrElseTomorrow() {
        // the alarm keeps the seconds of the moment it was set
        long ahead = setAlarm(9, 3, 15).triggerAtTime - expectedAlarm("23:55", 15, now);
        // expectedAlarm counts from whole minutes, so the difference is never negative and stays
        // under one minute.
        assertTrue(ahead >= 0 && ahead < 60000);
        long past = setAlarm(0, 0, 0).triggerAtTime - expectedAlarm("00:05", 0, now);
        assertTrue(past >= 0 && past < 60000);
    }

    @Test
    public void aCellThatIsNotATimeShowsAnErrorAndSetsNothing() {
        shadowOf(activity).clickMenuItem(R.id.action_alarm);
        // In alarm mode, the "-" cell yields the error message and opens no dialog and sets no
        // alarm.
        cell(1, 2).performClick();
        assertTrue(shows("Something bad happened: that is not a time"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
    }

    @Test
    public void theAlarmPostsANotificationThatOpensTheTimetable() throws Exception {
        // Sending the alarm's PendingIntent and idling the looper lets the receiver post its
        // notification, which is read back under id 1.
        setAlarm(9, 3, 15).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notificationManager).getNotification(1);
        assertEquals("Your bus is coming", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Line 1 to Hospital", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_argabusito, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());

        notification.contentIntent.send();
        LineaDetailActivity opened = follow(LineaDetailActivity.class);
        assertEquals("1", opened.getIntent().getStringExtra(LineaDetailActivity.ID));
        assertEquals(10, ((TableLayout) opened.findViewById(R.id.tableLayout)).getChildCount());
    }

    @Test
    public void upOpensTheLineScreenAndBackSlidesRight() {
        // Up lands on the line screen with the full line title and slides in with push_right_in.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        LineaActivity up = follow(LineaActivity.class);
        assertEquals("Line 1: Plaza Mayor - Hospital", up.getSupportActionBar().getTitle());
        assertEquals(R.anim.push_right_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());

        // A separate instance built from the same intent checks Back apart from Up: it must finish
        // and use push_right_in.
        Activity other = Robolectric.buildActivity(LineaDetailActivity.class, activity.getIntent()).setup().get();
        other.onBackPressed();
        assertTrue(other.isFinishing());
        assertEquals(R.anim.push_right_in, shadowOf(other).getPendingTransitionEnterAnimationResourceId());
    }
}
