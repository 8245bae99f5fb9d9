/*
 * Builds the launcher list of bus lines. It reads every timetable through Linea.getLineas, keeps
 * the first timetable seen for each line number and shows one row per kept timetable, in file
 * order. The kept list and the adapter's titles share positions, so a tapped row's position picks
 * its timetable. That timetable's line number, origin and destination go to LineaActivity as
 * extras.
 */
package com.telrarex.argabus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.telrarex.argabus.models.Linea;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: lists each bus line once, named after its first timetable; tapping a line opens it.
 */
public class MainActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        setContentView(listView);

        // A LinkedHashMap keeps first-seen order, and containsKey skips later timetables of the
        // same line. Each row therefore takes its origin and destination from its line's first
        // timetable, so six timetables of two lines give two rows.
        final Map<String, Linea> map = new LinkedHashMap<String, Linea>();
        for (Linea l : Linea.getLineas(this)) {
            if (!map.containsKey(l.getLinea()))
                map.put(l.getLinea(), l);
        }
        final List<Linea> lineas = new ArrayList<Linea>(map.values());
        List<String> titles = new ArrayList<String>();
        for (Linea l : lineas)
            titles.add(String.format(getString(R.string.linea_title), l.getLinea(), l.getOrigen(), l.getDestino()));

        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Linea l = lineas.get(position);
                Intent intent = new Intent(MainActivity.this, LineaActivity.class);
                intent.putExtra(LineaActivity.LINEA, l.getLinea());
                intent.putExtra(LineaActivity.FROM, l.getOrigen());
                intent.putExtra(LineaActivity.TO, l.getDestino());
                startActivity(intent);
                // Set right after startActivity, so this start uses push_left_in and push_left_out
                // instead of the default transition.
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });
    }
}
