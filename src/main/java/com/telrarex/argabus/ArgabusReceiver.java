/*
 * Posts a notification for one bus line when an alarm broadcast arrives. The alarm is set by
 * LineaDetailActivity.setUpNotification, which puts the line id in the broadcast as an int extra.
 * The receiver looks up the matching Linea by that id and builds a notification whose tap opens
 * LineaDetailActivity for that line. It posts the notification under the same id, so a
 * notification for a line replaces the previous one for that line.
 */
package com.telrarex.argabus;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.telrarex.argabus.models.Linea;

import java.util.List;

public class ArgabusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.wtf("BITCH", "BITCH");

        // The int extra is turned into a String because Linea ids are compared as Strings; if the
        // extra is missing the key becomes "0", and an id with no match yields the empty Linea
        // from getlinea.
        Linea linea = getlinea(context, "" + intent.getIntExtra(LineaDetailActivity.ID, 0));

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

        Intent auxIntent = new Intent(context, LineaDetailActivity.class);
        auxIntent.putExtra(LineaDetailActivity.ID, linea.getId());
        auxIntent.putExtra(LineaDetailActivity.LINEA, linea.getLinea());
        // The activity is launched through a PendingIntent from a receiver context rather than
        // from an activity, so it is given its own task.
        auxIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // one pending intent per line, so each notification opens its own line
        PendingIntent contentIntent = PendingIntent.getActivity(context, intent.getIntExtra(LineaDetailActivity.ID, 0), auxIntent, 0);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_stat_argabusito)
                        .setAutoCancel(true)
                        .setLargeIcon(icon)
                        .setContentTitle(context.getResources().getString(R.string.notification_title))
                        .setContentText(String.format(context.getResources().getString(R.string.notification_content), linea.getLinea(), linea.getDestino()))
                        .setContentIntent(contentIntent)
                        .setDefaults(NotificationCompat.DEFAULT_ALL);
        mBuilder.setAutoCancel(true);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the line id, so a second alarm for the same line updates this
        // notification instead of adding another.
        mNotificationManager.notify(intent.getIntExtra(LineaDetailActivity.ID, 0), mBuilder.build());
    }


    /**
     * Linear scan over every Linea loaded by Linea.getLineas; when no id matches it returns a new
     * empty Linea rather than null, so onReceive never dereferences null here.
     */
    private Linea getlinea(Context context, String s) {
        List<Linea> lineas = Linea.getLineas(context);
        for (Linea l : lineas) {
            if (l.getId().equals(s))
                return l;
        }
        return new Linea();
    }
}
