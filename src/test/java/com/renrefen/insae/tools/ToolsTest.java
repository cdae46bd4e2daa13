/*
 * Seeds one "herramientas" row straight into the database, logs in, and waits for the list to show
 * the cached record. It then opens that record and expects details that the seeded info JSON
 * lacks, and checks that no docs/1 directory was created.
 */
package com.renrefen.insae.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.widget.ListView;

import com.renrefen.insae.AppTestBase;
import com.renrefen.insae.R;
import com.renrefen.insae.storage.DatabaseHelper;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@Config(qualifiers = "w360dp-h1600dp")
public class ToolsTest extends AppTestBase {
    @Test
    public void cachedRecordIsListedAndOpensWithoutRefetchingUnchangedDocuments() {
        ContentValues row = new ContentValues();
        row.put("id", 1);
        row.put("t", 0);
        row.put("info", "{\"nc\":\"TAL-01\",\"ma\":\"Bosch\"}");
        row.put("time", 1767225600L);
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.insert("herramientas", row);
        db.close();

        login();
        ListView list = (ListView) find(R.id.list);
        waitFor(() -> texts().contains("TAL-01(Bosch)"));
        // The click goes to the row's bottom_wrapper view rather than to the row itself.
        list.getChildAt(0).findViewById(R.id.bottom_wrapper).performClick();
        waitForDetail();
        assertTrue(texts().containsAll(List.of("GSB 18V", "Batería cambiada")));
        assertFalse(new File(activity.getFilesDir(), "docs/1").exists());
    }
}
