/*
 * Drives ObraAdapter directly, outside a ListView. A FrameLayout serves as the parent for getView,
 * and a callback stores the chosen site. It checks paging as rows are shown, restarting the list
 * when a filter is set, and choosing and dropping a site by tapping its row.
 */
package com.renrefen.insae.confirmar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renrefen.insae.AppTestBase;
import com.renrefen.insae.R;
import com.renrefen.insae.model.Site;

import org.junit.Test;

public class ObraAdapterTest extends AppTestBase {
    /**
     * A one-element array lets the lambda assign the chosen site. Null means the site was dropped.
     */
    private final Site[] chosen = new Site[1];
    private ObraAdapter adapter;
    private FrameLayout parent;

    private void start() {
        login();
        adapter = new ObraAdapter(activity, site -> chosen[0] = site);
        parent = new FrameLayout(activity);
        // The first page loads 20 sites.
        waitFor(() -> adapter.getCount() == 20);
    }

    @Test
    public void showingTheLastRowLoadsTheNextPageAndANewFilterStartsOver() {
        start();
        // Asking for the view of row 19, the last row, makes the adapter load the next page, which
        // brings 3 more sites for 23 in all.
        adapter.getView(19, null, parent);
        waitFor(() -> adapter.getCount() == 23);
        assertEquals("Gasolinera Alfajarín", ((Site) adapter.getItem(22)).description);
        pause();
        adapter.setFilter("huesca");
        // Setting a filter replaces the loaded rows with the 2 matching sites, starting again from
        // row 0.
        waitFor(() -> adapter.getCount() == 2);
        assertEquals("Biblioteca Huesca", ((Site) adapter.getItem(0)).description);
    }

    @Test
    public void tappingARowChoosesItsSiteAndTappingAgainDropsIt() {
        start();
        View row = adapter.getView(1, null, parent);
        row.findViewById(R.id.bottom_wrapper).performClick();
        assertEquals(2, chosen[0].id);
        row = adapter.getView(1, null, parent);
        // A rebuilt row for the chosen site shows the remove label, and tapping it again passes
        // null to the callback.
        assertEquals(activity.getString(R.string.quitar), ((TextView) row.findViewById(R.id.bottom_wrapper)).getText());
        row.findViewById(R.id.bottom_wrapper).performClick();
        assertNull(chosen[0]);
    }
}
