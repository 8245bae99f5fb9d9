/*
 * Loads bus timetables from a bundled JSON array and holds each one as a plain object. getLineas
 * parses the whole raw resource at once and fills one Linea per array element, field by field,
 * with toList turning each JSON array into strings. It returns the timetables in file order, and
 * the getters then hand out the parsed values and the lists themselves.
 */
package com.telrarex.argabus.models;

import android.content.Context;

import com.telrarex.argabus.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * One timetable of a bus line: its direction (origin to destination), the day codes it runs on
 * ("1" to "5" working days, "6" Saturday, "-1" holidays, "-2" Saturdays and holidays), its stops
 * and, per trip, one "HH:mm" time per stop.
 */
public class Linea {

    private String id;
    private String linea;
    private String origen;
    private String destino;
    /**
     * These start empty, so a Linea never has null lists; getLineas replaces dias and paradas and
     * appends to horario.
     */
    private List<String> dias = new ArrayList<String>();
    private List<String> paradas = new ArrayList<String>();
    private List<List<String>> horario = new ArrayList<List<String>>();

    public String getId() {
        return id;
    }

    public String getLinea() {
        return linea;
    }

    public String getOrigen() {
        return origen;
    }

    public String getDestino() {
        return destino;
    }

    public List<String> getDias() {
        return dias;
    }

    public List<String> getParadas() {
        return paradas;
    }

    public List<List<String>> getHorario() {
        return horario;
    }

    /**
     * Reads every timetable from res/raw/lineas.json, in the file's order.
     */
    public static List<Linea> getLineas(Context context) {
        List<Linea> lineas = new ArrayList<Linea>();
        Scanner scanner = new Scanner(context.getResources().openRawResource(R.raw.lineas), "UTF-8");
        try {
            // The \\A delimiter matches only at the start of input, so next() returns the whole
            // resource as a single token for JSONArray.
            JSONArray array = new JSONArray(scanner.useDelimiter("\\A").next());
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                Linea l = new Linea();
                l.id = o.getString("id");
                l.linea = o.getString("linea");
                l.origen = o.getString("origen");
                l.destino = o.getString("destino");
                l.dias = toList(o.getJSONArray("dias"));
                l.paradas = toList(o.getJSONArray("paradas"));
                JSONArray horario = o.getJSONArray("horario");
                // Each trip becomes one list of strings, one per stop in paradas order. Entries
                // are kept exactly as written, such as the "-" in ["06:00", "06:05", "-",
                // "06:15"].
                for (int j = 0; j < horario.length(); j++)
                    l.horario.add(toList(horario.getJSONArray(j)));
                lineas.add(l);
            }
        } catch (JSONException e) {
            // A missing key or a wrong type stops parsing. The timetables completed before it are
            // still returned, and the one being built is dropped.
            e.printStackTrace();
        } finally {
            scanner.close();
        }
        return lineas;
    }

    private static List<String> toList(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++)
            list.add(array.getString(i));
        return list;
    }
}
