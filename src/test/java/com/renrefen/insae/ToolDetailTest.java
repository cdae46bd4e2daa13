/*
 * Opens records by scanning their codes and checks the detail screen. It covers the fields the
 * server sends, the documents downloaded under files/docs, and opening a document through the file
 * provider with a registered viewer. It also covers the alert for an overdue calibration and the
 * inc flag it sets on a take, leaving while the record is still loading or unzipping, and deleting
 * the documents of a record that was viewed but not taken.
 */
package com.renrefen.insae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;

@Config(qualifiers = "w360dp-h1600dp")
public class ToolDetailTest extends AppTestBase {
    /**
     * Returns the laid-out row of the documents list whose texts include the name, or null when no
     * such row is laid out.
     */
    private View documentRow(String name) {
        RecyclerView values = (RecyclerView) find(R.id.values);
        for (int i = 0; i < values.getChildCount(); i++) {
            if (texts(values.getChildAt(i)).contains(name)) return values.getChildAt(i);
        }
        return null;
    }

    @Test
    public void detailShowsServerFieldsAndOpensDownloadedDocuments() throws Exception {
        login();
        openRecord(1, 0);
        List<String> shown = texts();
        assertTrue(shown.containsAll(List.of("Marca:", "Bosch", "No aplica calibración:", "SI", "Batería cambiada")));
        // Documents are stored under docs/<id>. The zip they came in is gone after unzipping.
        assertTrue(new File(activity.getFilesDir(), "docs/1/manual.txt").isFile());
        assertFalse(new File(activity.getFilesDir(), "docs/1/temp.zip").exists());
        assertNull(dialogMessage());

        // Registers a viewer for text/plain VIEW intents, so the app's open intent resolves to an
        // activity.
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.viewer";
        viewer.activityInfo.name = "Viewer";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("text/plain"), viewer);
        documentRow("manual.txt").findViewById(R.id.bottom_wrapper).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The file is exposed through the app's file provider authority, at the path
        // docs/1/manual.txt.
        assertEquals("content://com.renrefen.insae.fileprovider/docs/1/manual.txt", opened.getData().toString());
        assertTrue(new String(activity.getContentResolver().openInputStream(opened.getData()).readAllBytes(), "UTF-8").startsWith("Manual de uso"));
        Set<PosixFilePermission> rights = Files.getPosixFilePermissions(new File(activity.getFilesDir(), "docs/1/manual.txt").toPath());
        // The stored file must grant neither write nor execute rights to other users.
        assertFalse(rights.contains(PosixFilePermission.OTHERS_WRITE) || rights.contains(PosixFilePermission.OTHERS_EXECUTE));
    }

    @Test
    public void vehicleDetailComesFromTheVehicleCalls() {
        login();
        // Kind 1 is a vehicle, and its documents go under docs/2/101 rather than docs/101.
        openRecord(101, 1);
        assertTrue(texts().containsAll(List.of("Matrícula:", "1234KLM", "KMS:", "85200")));
        assertTrue(documentRow("ficha.txt") != null);
        assertTrue(new File(activity.getFilesDir(), "docs/2/101/ficha.txt").isFile());
    }

    @Test
    public void overdueCalibrationAlertsAndTakeReportsIt() throws Exception {
        login();
        openRecord(2, 0);
        // Record 2 shows the incident dialog as soon as it opens.
        assertEquals(activity.getString(R.string.title_incidencia), dialogMessage());
        tapOption(activity.getString(R.string.coger));
        find(R.id.confirm).findViewById(R.id.bottom_wrapper).performClick();
        waitFor(() -> server.logs.length() == 1);
        // Taking that record sends inc as "1".
        assertEquals("1", server.logs.getJSONObject(0).getString("inc"));
    }

    @Test
    public void leavingWhileTheRecordLoadsOrUnzipsDropsWhatComesLater() {
        login();
        // After one round the record's server call is pending; after three its documents unzip.
        for (int rounds : new int[]{1, 3}) {
            // A new executor is held on each pass, so tasks from the previous pass cannot run.
            PausedExecutorService tasks = holdTasks();
            scanRecord(2, 0);
            idle();
            for (int i = 0; i < rounds; i++) {
                tasks.runAll();
                idle();
            }
            // Leaving happens while the remaining tasks are still held, and those tasks finish
            // afterwards.
            tapOption(activity.getString(R.string.herramientas));
            tasks.runAll();
            idle();
            assertTrue(texts().contains(activity.getString(R.string.toolsm)));
            // Record 2 would otherwise show its incident dialog. Dropping the late results means
            // nothing is shown.
            assertNull(dialogMessage());
        }
    }

    @Test
    public void recordViewedButNotTakenLeavesNothingBehind() {
        login();
        openRecord(1, 0);
        assertTrue(new File(activity.getFilesDir(), "docs/1/manual.txt").isFile());
        tapOption(activity.getString(R.string.herramientas));
        waitFor(() -> texts().contains(activity.getString(R.string.toolsm)));
        // Leaving the detail without taking the tool deletes its document folder.
        assertFalse(new File(activity.getFilesDir(), "docs/1").exists());
    }
}
