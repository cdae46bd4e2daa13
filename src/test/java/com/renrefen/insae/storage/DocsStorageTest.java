/*
 * Checks that DocsStorage.unzip extracts an archive into the directory holding it and keeps its
 * subfolders, while an entry whose name climbs out with ".." is not written. The test builds the
 * zip itself under Robolectric, and each entry's content is its own name, so every assert can tell
 * which entry landed where.
 */
package com.renrefen.insae.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocsStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void unzipExtractsUnderThePathAndSkipsEntriesLeadingOutsideIt() throws Exception {
        // The directory must exist before FileOutputStream can create temp.zip inside it.
        DocsStorage.ensureDirectory("docs/5", context);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(context.getFilesDir(), "docs/5/temp.zip")))) {
            for (String name : new String[]{"a.txt", "planos/b.txt", "../../fuera.txt"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes("UTF-8"));
                zip.closeEntry();
            }
        }
        // Unzip still returns true with the escaping entry skipped, so skipping it does not count
        // as a failure.
        assertTrue(DocsStorage.unzip("docs/5", "temp.zip", context));
        File dir = new File(context.getFilesDir(), "docs/5");
        assertEquals("a.txt", new String(Files.readAllBytes(new File(dir, "a.txt").toPath()), "UTF-8"));
        assertEquals("planos/b.txt", new String(Files.readAllBytes(new File(dir, "planos/b.txt").toPath()), "UTF-8"));
        assertFalse(new File(context.getFilesDir(), "fuera.txt").exists());
    }
}
