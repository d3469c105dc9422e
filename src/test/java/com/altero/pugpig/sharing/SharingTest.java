/*
 * Checks three things about FileProvider. A file under the app's files directory maps to a content
 * URI that reads back the same bytes. Application.openURL passes that same URI to the viewer with
 * a read grant. Files outside the app's storage get no URI and cannot be read through a path that
 * climbs out. The app is initialised on a fresh process first.
 */
package com.altero.pugpig.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import host.StandinApp;

/** Files handed to other apps through FileProvider (the shared snapshot, a page opened outside the app). */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aFileHandedOutByFileProviderReadsBackByItsContentUri() throws Exception {
        StandinApp.newProcess();
        Application.initialise(RuntimeEnvironment.getApplication());
        // A nested path with a space in the file name, so the URI has to carry both a subdirectory
        // and a space.
        File page = new File(RuntimeEnvironment.getApplication().getFilesDir(), "editions/sunday/front page.html");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "<p>Front page</p>".getBytes(StandardCharsets.UTF_8));

        Uri uri = FileProvider.externalUriForURL(page.toURI().toURL());
        assertNotNull(uri);
        assertEquals("content", uri.getScheme());
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            // The \A delimiter makes next() return the whole stream as one token.
            assertEquals("<p>Front page</p>", new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }

        // Opening the file outside the app hands out the same URI, readable by the viewer.
        assertTrue(Application.openURL(page.toURI().toURL()));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(uri, view.getData());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Files outside the app's storage are not handed out, nor reached by climbing out of it.
        File outside = tmp.newFile("private.txt");
        assertNull(FileProvider.externalUriForURL(outside.toURI().toURL()));
        File files = RuntimeEnvironment.getApplication().getFilesDir().getCanonicalFile();
        // Builds a path under the URI's files/ prefix whose relative part walks up from the files
        // directory to the outside file, so it holds .. segments. Canonical paths on both sides
        // keep the relative step consistent.
        Uri climbing = uri.buildUpon().path("files/" + files.toPath().relativize(outside.getCanonicalFile().toPath())).build();
        try {
            RuntimeEnvironment.getApplication().getContentResolver().openInputStream(climbing);
            // Thrown only if the read succeeds; it is not a FileNotFoundException, so the catch
            // below does not swallow it.
            throw new AssertionError("read outside the app's storage");
        } catch (FileNotFoundException expected) {
        }
    }
}
