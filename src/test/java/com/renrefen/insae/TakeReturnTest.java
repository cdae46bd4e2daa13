/*
 * Takes a tool to a site and returns it, checking three things: the logs the server receives, the
 * rows cached in the app's "herramientas" table, and the documents kept under the files directory.
 * takeTool() is shared by the first two tests and leaves the app with tool 1 taken to the site
 * found by searching "ebro". Other tests cover taking a record whose detail failed to load, and
 * viewing a record's notes.
 */
package com.renrefen.insae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.renrefen.insae.storage.DatabaseHelper;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(qualifiers = "w360dp-h1600dp")
public class TakeReturnTest extends AppTestBase {
    /**
     * Counts the cached tool rows through the app's own database helper, which it opens and closes
     * on each call.
     */
    private int cachedRows() {
        DatabaseHelper db = new DatabaseHelper(activity);
        android.database.Cursor c = db.query("select count(*) from herramientas");
        c.moveToNext();
        int n = c.getInt(0);
        c.close();
        db.close();
        return n;
    }

    /**
     * Sets the note and then taps the confirm control's wrapper, which submits the take or return.
     */
    private void confirm(String note) {
        ((EditText) find(R.id.observaciones)).setText(note);
        find(R.id.confirm).findViewById(R.id.bottom_wrapper).performClick();
    }

    /** Takes tool 1 at the site found by typing and comes back to its detail. */
    private void takeTool() {
        openRecord(1, 0);
        tapOption(activity.getString(R.string.coger));
        ListView sites = (ListView) find(R.id.list);
        // The first page of sites holds at least 20 rows.
        waitFor(() -> sites.getCount() >= 20);
        pause();
        ((EditText) find(R.id.search)).setText("ebro");
        // Both counts must be 1: the filter has left one site, and that site has been laid out as
        // the list's only child, so it is child 0.
        waitFor(() -> sites.getCount() == 1 && sites.getChildCount() == 1);
        sites.getChildAt(0).findViewById(R.id.bottom_wrapper).performClick();
        assertTrue(texts().contains("Puente del Ebro"));
        confirm("Llevada a obra");
        // An empty back stack means the take finished and the pushed screens were popped.
        waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
    }

    @Test
    public void takingAToolKeepsItInTheToolsList() throws Exception {
        login();
        takeTool();
        // The take is the first log: a is "1", o is "3" (the site's id), obs is the note and inc
        // is "0".
        JSONObject log = server.logs.getJSONObject(0);
        assertEquals("1", log.getString("a"));
        assertEquals("3", log.getString("o"));
        assertEquals("Llevada a obra", log.getString("obs"));
        assertEquals("0", log.getString("inc"));
        // Taking a tool caches exactly one row for it.
        assertEquals(1, cachedRows());
        tapOption(activity.getString(R.string.herramientas));
        waitFor(() -> texts().contains("TAL-01(Bosch)"));
    }

    @Test
    public void returningAToolRemovesItAndItsDocuments() throws Exception {
        login();
        takeTool();
        tapOption(activity.getString(R.string.devolver));
        // A return needs no site, so the site list is hidden.
        assertEquals(View.GONE, find(R.id.list).getVisibility());
        confirm("Devuelta");
        waitFor(() -> texts().contains(activity.getString(R.string.toolsm)));
        // The return is the second log: a is "0" and o is "-1".
        assertEquals("0", server.logs.getJSONObject(1).getString("a"));
        assertEquals("-1", server.logs.getJSONObject(1).getString("o"));
        assertEquals(0, cachedRows());
        assertFalse(texts().contains("TAL-01(Bosch)"));
        // Returning the tool deletes its document folder.
        assertFalse(new File(activity.getFilesDir(), "docs/1").exists());
    }

    @Test
    public void takingARecordWhoseDetailNeverLoadedStillKeepsIt() {
        login();
        // The detail load goes to port 1 and fails. openRecord still returns, because it only
        // waits for the progress view to hide.
        System.setProperty("https.proxyPort", "1");
        openRecord(1, 0);
        // The real port is restored, so the take call reaches the server.
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
        tapOption(activity.getString(R.string.coger));
        confirm("");
        waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertEquals(1, server.logs.length());
        assertEquals(1, cachedRows());
    }

    @Test
    public void notesListEveryNoteOfTheRecord() {
        login();
        openRecord(1, 0);
        tapOption(activity.getString(R.string.observaciones));
        // Each note is shown together with its time.
        waitFor(() -> texts().containsAll(List.of("Batería cambiada", "2026-11-20 08:30", "Revisado el portabrocas", "2026-10-02 17:45")));
        tapOption(activity.getString(R.string.back));
        // The back option pops the notes screen off the back stack.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
