/*
 * Robolectric run that opens MainActivity as the launcher would, places one widget and prints the
 * diesel line, status line and three door buttons to standard output. place binds widget id 1 to
 * HausWidget and delivers APPWIDGET_UPDATE; shown then reads a TextView from the views the shadow
 * AppWidgetManager holds for that id, so place must run first. HausWidgetTest reuses both static
 * helpers.
 */
package net.belbezo.haus;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** Start unter Robolectric, dem Host hier: App wie vom Symbol öffnen, Widget auf den Home-Screen, Anzeige ausgeben. */
@RunWith(RobolectricTestRunner.class)
public class HausStart {
    /**
     * The only widget id used: place binds it, and shown and HausWidgetTest.view read views for
     * it.
     */
    static final int WIDGET = 1;

    /** Wie ein Launcher: Widget-Id binden, dann APPWIDGET_UPDATE an HausWidget. */
    static void place(Context c) {
        // Without this binding the shadow manager keeps no views for WIDGET, and getViewFor in
        // shown would find nothing.
        AppWidgetManager.getInstance(c).bindAppWidgetIdIfAllowed(WIDGET, new ComponentName(c, HausWidget.class));
        c.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(c, HausWidget.class)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{WIDGET}));
        // The broadcast is only queued on the main looper; idling runs it, so HausWidget's update
        // has drawn before place returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String shown(Context c, int id) {
        // Idles again so work posted to the main looper since the last step, such as a redraw, is
        // applied before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) shadowOf(AppWidgetManager.getInstance(c)).getViewFor(WIDGET).findViewById(id))
            .getText().toString();
    }

    @Test
    public void start() {
        // setup() drives the activity through create, start and resume, so onCreate has run and
        // the activity serves as the Context for place.
        Context app = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        place(app);
        // Order as in the widget: diesel line, status line, then the three door buttons.
        for (int id : new int[]{R.id.wDiesel, R.id.wStatus, R.id.wDoor0, R.id.wDoor1, R.id.wDoor2}) {
            System.out.println("Widget: " + shown(app, id));
        }
    }
}
