/*
 * Drives clocking in and out through the app's screens: it logs in, opens the clocking option from
 * the side menu, picks a site from the list and checks both the clocking the test server receives
 * and which action the next visit offers. The second test holds the app's background tasks so that
 * a site can be chosen before the app knows the user's last clocking. The tall screen size lets
 * the list lay out enough rows as children to be reached by index.
 */
package com.renrefen.insae;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;

@Config(qualifiers = "w360dp-h1600dp")
public class ClockingTest extends AppTestBase {
    @Test
    public void clockingInAtASiteOffersClockingOutNextTime() throws Exception {
        login();
        tapOption(activity.getString(R.string.fichar));
        waitFor(() -> texts().contains("Desliza para FICHAR ENTRADA"));
        // The clock-in button stays hidden until a site has been chosen.
        assertEquals(View.GONE, find(R.id.fichar).getVisibility());

        ListView sites = (ListView) find(R.id.list);
        // A ListView only has child views for rows it has laid out, so this waits until the row at
        // index 1 exists before tapping it.
        waitFor(() -> sites.getChildCount() > 1);
        sites.getChildAt(1).findViewById(R.id.bottom_wrapper).performClick();
        assertEquals("Reforma Colegio San José", ((TextView) find(R.id.obra)).getText().toString());
        // Once a site is chosen, only the clocking button is offered; the confirm control stays
        // hidden.
        assertEquals(View.GONE, find(R.id.confirm).getVisibility());
        assertEquals("FICHAR ENTRADA", ((TextView) find(R.id.fichar)).getText().toString());
        ((EditText) find(R.id.observaciones)).setText("Llegada con la furgoneta");
        click(R.id.fichar);
        // The server keeps each clocking it is sent, so a length of 1 means exactly one was
        // posted.
        waitFor(() -> server.clockings.length() == 1);
        JSONObject clocking = server.clockings.getJSONObject(0);
        // Type 0 goes with the "FICHAR ENTRADA" label, and o carries 2, the id of the site in row
        // 1.
        assertEquals(0, clocking.getInt("tipo"));
        assertEquals(2, clocking.getInt("o"));
        assertEquals("Llegada con la furgoneta", clocking.getString("obs"));
        waitFor(() -> texts().contains(activity.getString(R.string.toolsm)));

        // The last clocking is now an entry, so reopening the screen offers clocking out.
        tapOption(activity.getString(R.string.fichar));
        waitFor(() -> texts().contains("Desliza para FICHAR SALIDA"));
    }

    @Test
    public void aSiteChosenBeforeTheLastClockingIsKnownOffersNoButtonUntilItIs() {
        login();
        // Tasks are held before the screen opens, so none of its server calls run until the test
        // releases them.
        PausedExecutorService tasks = holdTasks();
        tapOption(activity.getString(R.string.fichar));
        // Only one held task runs, which is enough for the site rows to appear while the call that
        // reports the last clocking stays held.
        tasks.runNext();
        idle();
        ((ListView) find(R.id.list)).getChildAt(1).findViewById(R.id.bottom_wrapper).performClick();
        // While the last clocking is unknown, neither the clocking button nor the confirm control
        // is shown.
        assertEquals(View.GONE, find(R.id.fichar).getVisibility());
        assertEquals(View.GONE, find(R.id.confirm).getVisibility());
        // Releasing the remaining tasks lets the last clocking arrive. The button then appears,
        // offering an entry.
        tasks.runAll();
        idle();
        assertEquals(View.VISIBLE, find(R.id.fichar).getVisibility());
        assertEquals("FICHAR ENTRADA", ((TextView) find(R.id.fichar)).getText().toString());
    }
}
