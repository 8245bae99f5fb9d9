/*
 * Lists the routes of one bus line and opens a route's timetable. The line number arrives as the
 * LINEA extra; every Linea with that number is grouped by its origin and destination, and each
 * group of day-type variants becomes one list row. Tapping a row picks the variant that matches
 * today's weekday. Tapping a day button inside a row opens that specific variant. Both paths end
 * in goToLinea, which starts LineaDetailActivity with the variant's id, a day label and the line
 * number. An ad banner at the bottom slides in when an ad loads and slides out when it closes.
 */
package com.telrarex.argabus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telrarex.argabus.models.Linea;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LineaActivity extends ActionBarActivity {

    /**
     * Intent extra keys read in onCreate; FROM and TO are used only to build the title, while
     * LINEA also selects which records are listed.
     */
    public static final String LINEA = "linea";
    public static final String FROM = "from";
    public static final String TO = "to";
    private ListView listView;
    private LineaAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_linea);

        listView = (ListView) findViewById(R.id.listView);

        String linea = this.getIntent().getStringExtra(LINEA);
        String from = this.getIntent().getStringExtra(FROM);
        String to = this.getIntent().getStringExtra(TO);
        // The title format receives the line, origin and destination in that order, so the string
        // resource must have three placeholders.
        this.getSupportActionBar().setTitle(String.format(getString(R.string.linea_title), linea, from, to));

        // Maps the concatenation of origin and destination to every variant of that direction,
        // e.g. all weekday, Saturday and holiday schedules of one route end up in one list.
        Map<String, List<Linea>> map = new HashMap<String, List<Linea>>();
        List<Linea> lineas = Linea.getLineas(this);

        for (Linea l : lineas) {
            if (l.getLinea().equals(linea)) {
                // A list is created only when its key is first seen and a Linea is added
                // immediately after, so every group in the map has at least one element.
                if (!map.containsKey(l.getOrigen() + l.getDestino())) {
                    map.put(l.getOrigen() + l.getDestino(), new ArrayList<Linea>());
                }
                map.get(l.getOrigen() + l.getDestino()).add(l);
            }
        }

        // The map values are copied into a list so adapter positions index groups; row order
        // follows HashMap iteration, not the order of the data.
        adapter = new LineaAdapter(this, R.layout.item_linea, new ArrayList<List<Linea>>(map.values()));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Calendar calendar = Calendar.getInstance();
                List<Linea> list = adapter.getItem(position);
                boolean selected = false;

                // Calendar.DAY_OF_WEEK runs from SUNDAY=1 to SATURDAY=7, so values 2 to 6 are
                // Monday to Friday; e.g. Wednesday gives 4 and takes the first branch.
                int today = calendar.get(Calendar.DAY_OF_WEEK);
                if (1 < today && today < 7) //monday-friday
                {
                    for (Linea l : list) {
                        // A variant with more than one day entry counts as a working-days
                        // schedule; the selected flag makes the first match in group order win,
                        // while the loop keeps running without acting.
                        if (!selected && l.getDias().size() > 1) {
                            goToLinea(l, getString(R.string.today));
                            selected = true;
                        }
                    }
                } else if (today == 7) //saturday
                {
                    for (Linea l : list) {
                        // On Saturday either a "6" entry or a "-2" entry qualifies, matching the
                        // Saturday and Saturday-holiday buttons built in getView.
                        if (!selected && (l.getDias().contains("6") || l.getDias().contains("-2"))) {
                            goToLinea(l, getString(R.string.today));
                            selected = true;
                        }
                    }
                } else //sunday
                {
                    for (Linea l : list) {
                        // On Sunday only a variant containing "-1" qualifies.
                        if (!selected && l.getDias().contains("-1")) {
                            goToLinea(l, getString(R.string.today));
                            selected = true;
                        }
                    }
                }
                if (!selected) //if there is none for that day we select the first one regardless of the day
                {
                    // Safe to index 0 because groups are never empty; the label passed is still
                    // the "today" string even though the variant may not run today.
                    goToLinea(list.get(0), getString(R.string.today));
                }
            }
        });

        // The banner starts hidden or shown as the layout declares; onAdLoaded and onAdOpened
        // slide it up and make it visible, and onAdClosed slides it down and removes it from
        // layout with GONE.
        final AdView adView = (AdView)findViewById(R.id.adView);
        final AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Animation animation = AnimationUtils.loadAnimation(LineaActivity.this, R.anim.down);
                adView.startAnimation(animation);
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                Animation animation = AnimationUtils.loadAnimation(LineaActivity.this, R.anim.up);
                adView.startAnimation(animation);
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Animation animation = AnimationUtils.loadAnimation(LineaActivity.this, R.anim.up);
                adView.startAnimation(animation);
                adView.setVisibility(View.VISIBLE);
            }
        });
        adView.loadAd(adRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The day label is shown in the detail title; the left-push transition here is undone by the
     * right-push transitions used on back and up navigation.
     */
    private void goToLinea(Linea l, String dias) {
        Intent intent = new Intent(this, LineaDetailActivity.class);
        intent.putExtra(LineaDetailActivity.ID, l.getId());
        intent.putExtra(LineaDetailActivity.DAYS, dias);
        intent.putExtra(LineaDetailActivity.LINEA, l.getLinea());
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Returns true without inflating any menu, so no options items are added here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result = true;
        // Up navigation always targets MainActivity explicitly rather than relying on the back
        // stack.
        if (id == android.R.id.home) {
            Intent upIntent = new Intent(this, MainActivity.class);
            NavUtils.navigateUpTo(this, upIntent);
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        } else if (id == R.id.action_settings) {

        } else
            result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Binds one variant and its day label to a button, so each day button in a row opens its own
     * schedule.
     */
    class LineaClickListener implements View.OnClickListener {
        private Linea l;
        private String d;

        LineaClickListener(Linea l, String d) {
            this.l = l;
            this.d = d;
        }

        @Override
        public void onClick(View v) {
            goToLinea(l, d);
        }
    }


    /**
     * Each adapter item is a whole group of variants for one origin-destination pair, and each row
     * shows one button per day type found in the group.
     */
    class LineaAdapter extends ArrayAdapter<List<Linea>> {


        public LineaAdapter(Context context, int resource, List<List<Linea>> objects) {
            super(context, resource, objects);
        }

        /**
         * Remembers the last position drawn, so rows appearing while scrolling down animate with
         * "up" and rows appearing while scrolling back animate with "down".
         */
        private int lastPosition = -1;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater layoutInflater = LayoutInflater.from(LineaActivity.this);
            // A new row is inflated on every call and convertView is ignored, so button visibility
            // and listeners set for one group never carry over to another row.
            View root = layoutInflater.inflate(R.layout.item_linea, parent, false);
            LinearLayout itemLineaSabadosFestivos = (LinearLayout) root.findViewById(R.id.itemLineaSabadosFestivos);
            LinearLayout itemLineaFestivos = (LinearLayout) root.findViewById(R.id.itemLineaFestivos);
            LinearLayout itemLineaSabado = (LinearLayout) root.findViewById(R.id.itemLineaSabado);
            TextView itemLineaLaborables = (TextView) root.findViewById(R.id.itemLineaLaborables);
            TextView itemLineaDestiny = (TextView) root.findViewById(R.id.itemLineaDestiny);
            TextView itemLineaSource = (TextView) root.findViewById(R.id.itemLineaSource);

            List<Linea> lineas = getItem(position);
            if (lineas.size() > 0) {
                itemLineaSource.setText(lineas.get(0).getOrigen());
                itemLineaDestiny.setText(lineas.get(0).getDestino());

                // The branch order decides the day type: a variant with more than one entry is
                // always treated as working days even if it contains "6". Otherwise a single "6"
                // means Saturday, "-1" holidays and "-2" Saturdays and holidays. If two variants
                // map to the same button, the later one's listener replaces the earlier one.
                // Buttons that match no variant keep the visibility set in the layout.
                for (Linea l : lineas) {
                    if (l.getDias().size() > 1) {
                        itemLineaLaborables.setOnClickListener(new LineaClickListener(l, getString(R.string.working_days)));
                        itemLineaLaborables.setVisibility(View.VISIBLE);
                    } else if (l.getDias().contains("6")) {
                        itemLineaSabado.setOnClickListener(new LineaClickListener(l, getString(R.string.saturday)));
                        itemLineaSabado.setVisibility(View.VISIBLE);
                    } else if (l.getDias().contains("-1")) {
                        itemLineaFestivos.setOnClickListener(new LineaClickListener(l, getString(R.string.holydays)));
                        itemLineaFestivos.setVisibility(View.VISIBLE);
                    } else if (l.getDias().contains("-2")) {
                        itemLineaSabadosFestivos.setOnClickListener(new LineaClickListener(l, getString(R.string.saturday_and_holyday)));
                        itemLineaSabadosFestivos.setVisibility(View.VISIBLE);
                    }
                }
            }

            // E.g. positions drawn 0, 1, 2 animate "up", and then redrawing 1 animates "down"
            // because 1 is not greater than the stored 2.
            Animation animation = AnimationUtils.loadAnimation(LineaActivity.this, (position > lastPosition) ? R.anim.up : R.anim.down);
            root.startAnimation(animation);
            lastPosition = position;
            return root;
        }
    }
}
