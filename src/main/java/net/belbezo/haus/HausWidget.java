package net.belbezo.haus;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Home-Screen-Widget: Diesel-Preis von Tankerkönig + drei Türöffner-Knöpfe.
 * Ein Knopf schaltet erst beim zweiten Tippen innerhalb von 4 s.
 */
public class HausWidget extends AppWidgetProvider {
    static final String ACT_TAP = "net.belbezo.haus.WIDGET_TAP";

    private static final long ARM_MS = 4000;
    private static final long DIESEL_MAX_AGE = 3 * 60 * 60 * 1000;
    private static final String[] NAMES = {"Haustür", "Garage links", "Garage rechts"};
    private static final String[] VARS = {
        "\"Türöffner Handy\"",
        "\"Arduino Anselmo\".\"Garagentor 1\"",
        "\"Arduino Anselmo\".\"Garagentor 2\""};
    private static final int[] BTN = {R.id.wDoor0, R.id.wDoor1, R.id.wDoor2};

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        render(context);
        // Frischen Dieselpreis direkt holen (Key/Station in widget-prefs).
        BroadcastReceiver.PendingResult pr = goAsync();
        new Thread(() -> {
            try { HausNative.fetchDiesel(context); } catch (Exception ignored) { }
            render(context);
            pr.finish();
        }).start();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (ACT_TAP.equals(intent.getAction())) {
            tap(context, intent.getIntExtra("door", -1));
        }
    }

    private void tap(Context context, int d) {
        if (d < 0 || d >= NAMES.length) return;
        SharedPreferences p = HausNative.widgetPrefs(context);
        long now = System.currentTimeMillis();
        BroadcastReceiver.PendingResult pr = goAsync();
        boolean fire = p.getInt("armed", -1) == d && now - p.getLong("armedAt", 0) < ARM_MS;
        if (fire) {
            // Zweites Tippen → schalten.
            p.edit().putInt("armed", -1).putString("status", NAMES[d] + " …").apply();
            render(context);
            new Thread(() -> {
                String st;
                try {
                    HausNative.s7Write(context, VARS[d], true);
                    st = NAMES[d] + " ausgelöst " + hhmm(System.currentTimeMillis());
                } catch (Exception e) {
                    st = NAMES[d] + ": " + e.getMessage();
                }
                p.edit().putString("status", st).apply();
                render(context);
                pr.finish();
            }).start();
        } else {
            // Erstes Tippen → für ARM_MS scharf, erneut antippen zum Schalten.
            p.edit().putInt("armed", d).putLong("armedAt", now).putString("status", "").apply();
            render(context);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // Nur zurücksetzen, wenn kein neueres Tippen dazwischengekommen ist.
                if (p.getInt("armed", -1) == d && p.getLong("armedAt", 0) == now) {
                    p.edit().putInt("armed", -1).apply();
                    render(context);
                }
                pr.finish();
            }, ARM_MS + 100);
        }
    }

    static void render(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(context, HausWidget.class));
        if (ids == null || ids.length == 0) return;
        SharedPreferences p = HausNative.widgetPrefs(context);
        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_haus);

        // Diesel-Zeile.
        long okAt = p.getLong("okAt", 0);
        float diesel = p.getFloat("diesel", -1f);
        String line;
        if (okAt <= 0 || System.currentTimeMillis() - okAt >= DIESEL_MAX_AGE) {
            line = p.getString("tkKey", "").isEmpty()
                ? "Diesel: App einmal im WLAN öffnen" : "Diesel –";
        } else if (diesel > 0) {
            line = String.format(Locale.GERMANY, "Diesel %.3f € · Aral OTD", diesel);
        } else {
            line = p.getBoolean("open", true) ? "Diesel –" : "Diesel: Aral OTD zu";
        }
        v.setTextViewText(R.id.wDiesel, line);

        // Statuszeile: Stand/Ergebnis.
        String status = p.getString("status", "");
        v.setTextViewText(R.id.wStatus, !status.isEmpty() ? status
            : (okAt > 0 ? "Stand " + hhmm(okAt) : ""));

        // Türknöpfe: zwei Stufen – erneut antippen innerhalb ARM_MS löst aus.
        int armed = p.getInt("armed", -1);
        boolean isLive = System.currentTimeMillis() - p.getLong("armedAt", 0) < ARM_MS;
        for (int i = 0; i < BTN.length; i++) {
            boolean live = armed == i && isLive;
            v.setTextViewText(BTN[i], live ? "Nochmal tippen" : NAMES[i]);
            v.setInt(BTN[i], "setBackgroundResource",
                live ? R.drawable.widget_btn_armed : R.drawable.widget_btn);
            Intent tap = new Intent(context, HausWidget.class)
                .setAction(ACT_TAP).putExtra("door", i);
            v.setOnClickPendingIntent(BTN[i], PendingIntent.getBroadcast(context, i, tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        // Kopfzeile → App öffnen.
        Intent open = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        v.setOnClickPendingIntent(R.id.wTop, PendingIntent.getActivity(context, 10, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        mgr.updateAppWidget(ids, v);
    }

    private static String hhmm(long t) {
        return new SimpleDateFormat("HH:mm", Locale.GERMANY).format(new Date(t));
    }
}
