package net.belbezo.haus;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.S7Plc;
import stubs.StandIns;

import static net.belbezo.haus.HausStart.place;
import static net.belbezo.haus.HausStart.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HausWidgetTest {
    /**
     * KEY must be listed under keys in stubs/tankerkoenig.json, or StandIns.prices answers "apikey
     * nicht gefunden". TUER is the S7Plc.vars key that the Haustür button writes, with its double
     * quotes included.
     */
    static final String KEY = "00000000-0000-0000-0000-000000000002", TUER = "\"Türöffner Handy\"";
    /**
     * The same application the widget and MainActivity run in, so preferences and the shadow
     * AppWidgetManager are shared with them.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void standIns() throws Exception {
        // Only creates servers whose field is null, so servers from an earlier test keep running.
        StandIns.start();
        // configJs points web at a temp folder; this puts back the stub folder and its config.js
        // login.
        S7Plc.web = Path.of("stubs/s7web");
        // Earlier tests leave the door at true; false lets a test prove that a write happened or
        // did not.
        S7Plc.vars.put(TUER, false);
        // Placed last, so the first draw sees the reset state.
        place(app);
    }

    /**
     * Values in field order: key, station, PLC user, PLC password; fewer than four throws
     * ArrayIndexOutOfBoundsException.
     */
    void setup(String... values) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] ids = {R.id.tkKey, R.id.tkStation, R.id.s7User, R.id.s7Password};
        for (int i = 0; i < ids.length; i++) ((EditText) a.findViewById(ids[i])).setText(values[i]);
        // performClick calls save() on the test thread, including its update broadcast.
        a.findViewById(R.id.save).performClick();
    }

    View view(int id) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(HausStart.WIDGET).findViewById(id);
    }

    void tap(int id) {
        view(id).performClick();
        // Runs what the click posted to the main looper before the next read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Wartet auf die Hintergrundarbeit des Widgets. */
    String await(int id, String before) throws Exception {
        // Polls up to 200 times, 50 ms apart (about 10 s), while the whole text still matches the
        // regex before. For example, ".*…" waits while the status ends in an ellipsis. After a
        // timeout it returns the unchanged text, so a hang shows up as a failed assertEquals, not
        // an exception.
        for (int i = 0; i < 200 && shown(app, id).matches(before); i++) Thread.sleep(50);
        return shown(app, id);
    }

    /**
     * Arms Haustür, taps again to switch it, then waits until the status no longer ends in "…" and
     * returns that status.
     */
    String fire() throws Exception {
        tap(R.id.wDoor0);
        tap(R.id.wDoor0);
        return await(R.id.wStatus, ".*…");
    }

    void configJs(String js) throws Exception {
        // Each call makes a new temp folder holding Script/config.js, which S7Plc serves under
        // /~web/Script/config.js.
        S7Plc.web = Files.createTempDirectory("s7web");
        Files.createDirectories(S7Plc.web.resolve("Script"));
        Files.writeString(S7Plc.web.resolve("Script/config.js"), js);
    }

    @Test
    public void placedWidgetShowsLinesAndDoors() {
        assertEquals("Diesel: App einmal im WLAN öffnen", shown(app, R.id.wDiesel));
        assertEquals("", shown(app, R.id.wStatus));
        assertEquals("Haustür|Garage links|Garage rechts",
            shown(app, R.id.wDoor0) + "|" + shown(app, R.id.wDoor1) + "|" + shown(app, R.id.wDoor2));
    }

    @Test
    public void firstTapArmsForFourSeconds() {
        tap(R.id.wDoor0);
        assertEquals("Nochmal tippen", shown(app, R.id.wDoor0));
        assertEquals(R.drawable.widget_btn_armed, shadowOf(view(R.id.wDoor0).getBackground()).getCreatedFromResId());
        assertEquals("Garage links", shown(app, R.id.wDoor1));
        // Moves the looper clock 4.1 s ahead, just past the four-second arm time, so the delayed
        // reset runs without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        assertEquals("Haustür", shown(app, R.id.wDoor0));
        assertEquals(R.drawable.widget_btn, shadowOf(view(R.id.wDoor0).getBackground()).getCreatedFromResId());
        // Nach Ablauf schaltet Tippen nicht, es macht wieder scharf.
        tap(R.id.wDoor0);
        assertEquals("Nochmal tippen", shown(app, R.id.wDoor0));
        // Still false: the tap after expiry only armed the button and wrote nothing to the PLC.
        assertEquals(false, S7Plc.vars.get(TUER));
    }

    @Test
    public void headerOpensApp() {
        tap(R.id.wTop);
        // getNextStartedActivity removes the recorded intent and returns it; the header tap must
        // have started MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savingHandsKeyAndStationToWidget() throws Exception {
        // "aral-otd" must be a station in stubs/tankerkoenig.json; the PLC fields stay empty.
        setup(KEY, "aral-otd", "", "");
        assertEquals("Diesel 1,659 € · Aral OTD", await(R.id.wDiesel, "Diesel –"));
        // After a good fetch the status line shows the fetch time as HH:MM.
        assertTrue(shown(app, R.id.wStatus).matches("Stand \\d\\d:\\d\\d"));
    }

    @Test
    public void closedStationThenStalePrice() throws Exception {
        setup(KEY, "aral-zu", "", "");
        assertEquals("Diesel: Aral OTD zu", await(R.id.wDiesel, "Diesel –"));
        SharedPreferences p = HausNative.widgetPrefs(app);
        // Moves okAt back 3 h (3 × 3600 × 1000 = 10,800,000 ms) so the last good answer looks too
        // old; commit() writes synchronously, before render reads it.
        p.edit().putLong("okAt", p.getLong("okAt", 0) - 3 * 3600 * 1000).commit();
        // Redraws directly, without a broadcast or a new price fetch.
        HausWidget.render(app);
        assertEquals("Diesel –", shown(app, R.id.wDiesel));
    }

    @Test
    public void secondTapSwitchesDoorWithLoginFromConfigJs() throws Exception {
        // The login comes from config.js in stubs/s7web, since no PLC user was saved in the app.
        assertTrue(fire().matches("Haustür ausgelöst \\d\\d:\\d\\d"));
        assertEquals(true, S7Plc.vars.get(TUER));
    }

    @Test
    public void loginSavedInAppWhenConfigJsHasNone() throws Exception {
        // An empty login in config.js makes the widget fall back to the user and password saved
        // below.
        configJs("var config = { user: '', password: '' };");
        setup("", "", "haus", "tuer-auf");
        assertTrue(fire().matches("Haustür ausgelöst \\d\\d:\\d\\d"));
        assertEquals(true, S7Plc.vars.get(TUER));
    }

    @Test
    public void plcErrorsShowInStatusLine() throws Exception {
        configJs("var config = { user: '', password: '' };");
        // No login in config.js and none saved in the app.
        assertEquals("Haustür: kein SPS-Zugang (App einrichten)", fire());
        configJs("var config = { user: 'gast', password: 'gast' };");
        // The stub answers error 2 for this user, which has no write rights.
        assertEquals("Haustür: keine Schreibrechte", fire());
        setup("", "", "haus", "tuer-auf");
        // stop(0) closes at once; the server is then rebuilt with a certificate from
        // stubs/untrusted.p12, so the handshake is expected to fail.
        StandIns.s7.stop(0);
        // tls is read by start(), so it must be set before the call.
        StandIns.tls = "stubs/untrusted.p12";
        StandIns.s7 = null;
        StandIns.start();
        // Restores the certificate path for later start() calls; the untrusted server itself keeps
        // running until the next stop.
        StandIns.tls = "stubs/tls.p12";
        assertEquals("Haustür: SPS nicht erreichbar", fire());
        StandIns.s7.stop(0);
        // With no server on 8443 the connection is refused, which must give the same status text;
        // null lets the next @Before start a new one.
        StandIns.s7 = null;
        assertEquals("Haustür: SPS nicht erreichbar", fire());
        // None of the failing attempts reached a write.
        assertEquals(false, S7Plc.vars.get(TUER));
    }
}
