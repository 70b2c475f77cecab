/*
 * Setup screen whose Save button stores the Tankerkönig key and station id from two text fields in
 * the widget preferences, passes the PLC user and password as one JSON string to
 * HausNative.saveSetup, and shows a short toast with the outcome. It then broadcasts
 * APPWIDGET_UPDATE to every placed HausWidget, so the widget redraws with the new values.
 */
package net.belbezo.haus;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Einrichtung: Tankerkönig-Key und Station für das Widget, SPS-Zugang verschlüsselt im Setup.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        // Every click saves again, and no field is checked, so an empty field is stored as an
        // empty string.
        findViewById(R.id.save).setOnClickListener(v -> save());
    }

    /**
     * Trims surrounding whitespace, so a key pasted with a trailing space or newline is stored
     * without it; the cast assumes the id names an EditText in activity_main.
     */
    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    /**
     * apply() updates the in-memory preferences before it returns and writes to disk in the
     * background.
     */
    private void save() {
        HausNative.widgetPrefs(this).edit()
            .putString("tkKey", text(R.id.tkKey)).putString("tkStation", text(R.id.tkStation)).apply();
        String msg = "Gespeichert";
        // Key and station are already saved above, so a failure here loses only the PLC login.
        try {
            HausNative.saveSetup(this, new JSONObject()
                .put("s7User", text(R.id.s7User)).put("s7Password", text(R.id.s7Password)).toString());
        } catch (Exception e) {
            // The toast then shows the exception's message instead of "Gespeichert".
            msg = "SPS-Zugang nicht gespeichert: " + e.getMessage();
        }
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        // Widget neu zeichnen lassen; onUpdate holt den Dieselpreis.
        int[] ids = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, HausWidget.class));
        // The intent names HausWidget explicitly, so only that receiver gets it; with no widget
        // placed, ids is an empty array and the broadcast still goes out.
        sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, HausWidget.class)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
    }
}
