/*
 * Shows the timetable of one Linea chosen by the ID extra. A header table lists its stops
 * (paradas), and a second table holds one row per trip with one time per stop. Times earlier than
 * the current time of day are disabled, and the first upcoming time is scrolled into view once.
 * Choosing the alarm menu item re-enables every time cell and makes it tappable. Tapping a cell
 * opens a seekbar dialog for how many minutes of warning to give, then schedules an AlarmManager
 * broadcast to ArgabusReceiver. onCreate must set dateFormat and nowDate before addHorarios runs,
 * because the grid compares every cell against them.
 */
package com.telrarex.argabus;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.devspark.appmsg.AppMsg;
import com.telrarex.argabus.models.Linea;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LineaDetailActivity extends ActionBarActivity {

    /**
     * Extra keys: DAYS is only shown in the title, LINEA is the line number for the title, and ID
     * is the String id used to find the Linea.
     */
    public static final String DAYS = "days";
    public static final String LINEA = "linea";
    public static final String ID = "id";
    private Linea linea;
    /**
     * Cell sizes are derived from the screen so about four columns and eight rows fit: e.g. a
     * 1080x1920 screen gives columnWidth 1080/4.4 = 245 and rowHeight 1920/8 = 240 pixels.
     */
    private int columnWidth;
    private int rowHeight;
    /**
     * Set after the first upcoming cell schedules its scroll, so later upcoming cells do not
     * scroll again.
     */
    private boolean scrolled;
    private SimpleDateFormat dateFormat;
    /**
     * Holds only the hour and minute of now, so it can be compared with cell times that are parsed
     * the same way.
     */
    private Date nowDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_linea_detail);

        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int h = metrics.heightPixels;
        int w = metrics.widthPixels;

        columnWidth = (int) (w / 4.4);
        rowHeight = h / 8;

        this.getSupportActionBar().setTitle(getString(R.string.linea) + " " + getIntent().getStringExtra(LINEA) + ", " + getIntent().getStringExtra(DAYS));
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        scrolled = false;

        // Formatting the current time as HH:mm and parsing it back drops the date and seconds, so
        // nowDate and parsed cell times differ only by time of day.
        dateFormat = new SimpleDateFormat("HH:mm");
        try {
            nowDate = dateFormat.parse(dateFormat.format(Calendar.getInstance().getTime()));
        } catch (ParseException e) {
            // Fallback if parsing fails: copies the current hour and minute onto a fresh calendar.
            Calendar c = Calendar.getInstance();
            Calendar start = new GregorianCalendar();
            start.set(Calendar.MINUTE, c.get(Calendar.MINUTE));
            start.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
            nowDate = start.getTime();
            e.printStackTrace();
        }

        // Falls back to an empty Linea when no id matches the ID extra.
        linea = getlinea();

        List<String> list = new ArrayList<String>();
        // Flattens the schedule lists into one list that addHorarios reads as consecutive rows of
        // paradas.size() times each.
        for (List<String> aux : linea.getHorario())
            list.addAll(aux);

        TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayout);
        TableLayout tableLayoutAux = (TableLayout) findViewById(R.id.tableLayoutAux);
        addParadas(linea.getParadas(), tableLayoutAux);
        addHorarios(list, linea.getParadas(), tableLayout);
    }

    private void addHorarios(List<String> list, List<String> paradas, TableLayout tableLayout) {

        // The row count uses integer division, e.g. 26 times over 6 stops gives 4 rows and the 2
        // leftover times are not shown; an empty stop list throws ArithmeticException here.
        for (int i = 0; i < list.size() / paradas.size(); i++) {
            final TableRow row = new TableRow(this);
            row.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            for (int j = 0; j < paradas.size(); j++) {
                TextView tv = new TextView(this);
                tv.setMaxLines(2);
                tv.setLines(2);
                tv.setMinLines(2);
                tv.setTextColor(Color.BLACK);
                tv.setGravity(Gravity.CENTER);
                // Row i and column j map to flat index paradas.size()*i + j, e.g. 6 stops, i=2,
                // j=3 reads element 15.
                String dateString = list.get(paradas.size() * i + j);
                try {
                    Date date = dateFormat.parse(dateString);
                    // A time equal to now is not before it, so it counts as upcoming and can be
                    // the scroll target.
                    if (date.before(nowDate)) {
                        tv.setEnabled(false);
                    } else if (!scrolled) {

                        final ScrollView sv = (ScrollView) findViewById(R.id.scrollView);
                        final View child = tv;
                        // The scroll is delayed 250 ms so the table has been laid out and view
                        // offsets are real. It scrolls to the cell's offset inside the ScrollView,
                        // moved up by two cell heights so the rows just before it stay visible.
                        sv.postDelayed(new Runnable() {
                            public void run() {
                                sv.smoothScrollTo(getRelativeLeft(child) - getRelativeLeft(sv), getRelativeTop(child) - getRelativeTop(sv) - (child.getHeight() * 2));
                            }
                        }, 250);

                        scrolled = true;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                tv.setText(dateString);
                tv.setMinWidth(columnWidth);
                tv.setMinHeight(rowHeight);
                tv.setClickable(true);

                // Odd columns get the grey background and even ones white, the same rule
                // addParadas uses, so each stop's header and its times share a colour.
                if (j % 2 == 1)
                    tv.setBackgroundResource(R.drawable.ligt_grey_button);
                else
                    tv.setBackgroundResource(R.drawable.white_button);

                row.addView(tv, params);
            }
            tableLayout.addView(row);
        }
    }

    /**
     * Adds getLeft up the parent chain until the parent is the root view, giving the view's x
     * offset in the root; subtracting two such values gives one view's position inside another.
     */
    private int getRelativeLeft(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getLeft();
        else
            return myView.getLeft() + getRelativeLeft((View) myView.getParent());
    }

    /**
     * Same as getRelativeLeft but sums getTop, giving the vertical offset used for the scroll
     * target.
     */
    private int getRelativeTop(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }

    private void addParadas(List<String> paradas, TableLayout tableLayout) {

        TableRow row = new TableRow(this);
        row.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        //parameterize according to screen dimensions
        params.width = columnWidth;
        params.height = rowHeight;
        params.setMargins(0, 0, 0, 15);

        for (int j = 0; j < paradas.size(); j++) {
            TextView tv = new TextView(this);
            tv.setMaxLines(2);
            tv.setLines(2);
            tv.setMinLines(2);
            tv.setSingleLine(false);
            tv.setTextColor(Color.BLACK);
            tv.setGravity(Gravity.CENTER);
            tv.setText(paradas.get(j));
            tv.setHeight(rowHeight);
            tv.setWidth(columnWidth);
            tv.setClickable(true);

            if (j % 2 == 1)
                tv.setBackgroundResource(R.drawable.ligt_grey_button);
            else
                tv.setBackgroundResource(R.drawable.white_button);

            row.setBaselineAligned(false);
            row.addView(tv, params);
        }
        tableLayout.addView(row);

    }

    /**
     * Builds a rows by cols grid of padded 24sp cells with placeholder text; both loops start at
     * 1, so exactly rows and cols items are made.
     */
    private void buildTable(TableLayout tableLayout, int rows, int cols) {
        for (int i = 1; i <= rows; i++) {
            TableRow row = new TableRow(this);
            row.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            for (int j = 1; j <= cols; j++) {
                TextView tv = new TextView(this);
                tv.setTextColor(Color.BLACK);
                tv.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                tv.setPadding(5, 5, 5, 5);
                tv.setTextSize(24);
                tv.setText("AA:AA");
                row.addView(tv);
            }
            tableLayout.addView(row);
        }
    }

    /**
     * Matches on the ID extra read as a String, and returns a new empty Linea when nothing
     * matches.
     */
    private Linea getlinea() {
        List<Linea> lineas = Linea.getLineas(this);
        for (Linea l : lineas) {
            if (l.getId().equals(this.getIntent().getStringExtra(ID)))
                return l;
        }
        return new Linea();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.linea_detail, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        // LineaActivity's onCreate needs LINEA, FROM and TO, so they are rebuilt from the current
        // Linea before navigating up.
        if (id == android.R.id.home) {
            Intent upIntent = new Intent(this, LineaActivity.class);
            upIntent.putExtra(LineaActivity.LINEA, linea.getLinea());
            upIntent.putExtra(LineaActivity.FROM, linea.getOrigen());
            upIntent.putExtra(LineaActivity.TO, linea.getDestino());
            NavUtils.navigateUpTo(this, upIntent);
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        } else if (id == R.id.action_alarm) {
            // Prompts the user to pick a stop time, shown for 60000 ms (one minute), while the
            // listeners below are attached.
            AppMsg appMsg = AppMsg.makeText(this, R.string.select_stop, AppMsg.STYLE_INFO);
            appMsg.setDuration(60000);
            appMsg.show();
            setListenersToAllTextViews();
        } else
            result = super.onOptionsItemSelected(item);

        return result;
    }

    /**
     * Only the time grid is walked, not the stop header; past times are re-enabled too, so any
     * time can be picked, and the next day is handled in the dialog.
     */
    private void setListenersToAllTextViews() {
        TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayout);
        for (int i = 0; i < tableLayout.getChildCount(); i++) {
            View v = tableLayout.getChildAt(i);
            if (v instanceof TableRow) {
                TableRow row = (TableRow) v;
                for (int j = 0; j < row.getChildCount(); j++) {
                    View aux = row.getChildAt(j);
                    if (aux instanceof TextView) {
                        TextView tx = (TextView) aux;
                        tx.setEnabled(true);
                        tx.setClickable(true);
                        tx.setOnClickListener(new TextListener(tx));
                    }
                }
            }
        }
    }

    /**
     * timeToNotification is a delay in milliseconds from now. The PendingIntent uses the line id
     * as its request code with FLAG_UPDATE_CURRENT, so a new alarm for the same line replaces the
     * pending one. A non-numeric id makes parseInt throw NumberFormatException.
     */
    private void setUpNotification(long timeToNotification) {

        int lineaId = Integer.parseInt(linea.getId());

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, ArgabusReceiver.class);
        intent.putExtra(ID, lineaId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, lineaId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar c = Calendar.getInstance();

        Date d = new Date(c.getTimeInMillis() + timeToNotification);
        System.out.println(d.toString());
        // RTC_WAKEUP fires at wall-clock time even if the device is asleep.
        alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis() + timeToNotification, pendingIntent);
        AppMsg.makeText(this, String.format(getString(R.string.well_notify_at), dateFormat.format(new Date(c.getTimeInMillis() + timeToNotification))), AppMsg.STYLE_INFO).show();
    }

    /**
     * Tapping a time cell opens the warning dialog for that cell's time.
     */
    class TextListener implements View.OnClickListener {
        private TextView textView;

        TextListener(TextView textView) {
            this.textView = textView;
        }

        @Override
        public void onClick(View v) {
            try {
                // Clears the one-minute selection prompt before the dialog opens.
                AppMsg.cancelAll();
                String raw = textView.getText().toString();
                // A cell that is not an HH:mm time throws here and is handled by the outer catch,
                // which shows an error message.
                final Date busStopDate = dateFormat.parse(raw.trim());
                LayoutInflater inflater = (LayoutInflater) LineaDetailActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View layout = inflater.inflate(R.layout.dialog_seekbar, null);
                // This local textView is the dialog label and shadows the field; from here on
                // textView means the label, while the tapped cell's time is already parsed.
                final TextView textView = (TextView) layout.findViewById(R.id.textView);
                final SeekBar seekBar = (SeekBar) layout.findViewById(R.id.seekBar);
                textView.setText(String.format(getString(R.string.notification_dialog_seekbar), seekBar.getProgress()));
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        textView.setText(String.format(getString(R.string.notification_dialog_seekbar), progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                AlertDialog.Builder builder = new AlertDialog.Builder(LineaDetailActivity.this)
                        .setView(layout)
                        .setTitle(R.string.notification_dialog_title)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    //we substract the notify time
                                    busStopDate.setTime(busStopDate.getTime() - seekBar.getProgress() * 60000);
                                    // now is cut to HH:mm like busStopDate, so both share the same
                                    // base day and their difference is in time of day only.
                                    Date now = dateFormat.parse(dateFormat.format(Calendar.getInstance().getTime()));
                                    // Warning time still ahead today: the delay is the plain
                                    // difference, e.g. target 08:20 at 08:00 gives 1,200,000 ms.
                                    if (busStopDate.after(now))
                                        setUpNotification(busStopDate.getTime() - now.getTime());
                                    else
                                        setUpNotification(TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS) - (now.getTime() - busStopDate.getTime()));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog alertDialog = builder.create();

                alertDialog.show();

            } catch (Exception e) {
                e.printStackTrace();
                AppMsg.cancelAll();
                AppMsg.makeText(LineaDetailActivity.this, R.string.something_bad_happened, AppMsg.STYLE_ALERT).show();
            }
        }
    }
}
