/*
 * Tests PropertyList, which reads XML property lists from files, URLs and bytes into Dictionary,
 * list and boxed values, and writes a Dictionary back to a file. Each value type is checked both
 * ways. Input that is absent or malformed, and roots with no plist form, give null on read or
 * false on write. Files live in a JUnit temporary folder that is removed after each test.
 */
package com.altero.pugpig.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import host.StandinApp;

/** XML property lists read from the app's assets and from files, and written back. */
@RunWith(RobolectricTestRunner.class)
public class PropertyListTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Wraps the body in the XML declaration, the DOCTYPE and the plist element, writes it as UTF-8
     * to a new temp file and returns its path.
     */
    private String file(String body) throws Exception {
        File f = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                    + "<plist version=\"1.0\">" + body + "</plist>").getBytes(StandardCharsets.UTF_8));
        }
        return f.getPath();
    }

    @Test
    public void readsEveryValueTypeFromAFile() throws Exception {
        // One dict holding every element type, including an escaped ampersand, a negative integer
        // and an integer too large for an int.
        Dictionary d = (Dictionary) PropertyList.withContentsOfFile(file("<dict>"
                + "<key>s</key><string>a &amp; b</string>"
                + "<key>i</key><integer>-42</integer>"
                + "<key>big</key><integer>5000000000</integer>"
                + "<key>r</key><real>1.5</real>"
                + "<key>t</key><true/><key>f</key><false/>"
                + "<key>when</key><date>2015-06-23T12:30:00Z</date>"
                + "<key>bytes</key><data>AAEC/w==</data>"
                + "<key>list</key><array><string>x</string><integer>2</integer><dict/></array>"
                + "</dict>"));

        assertEquals("a & b", d.objectForKey("s"));
        // Integers that fit an int come back as Integer, and the larger one comes back as Long.
        assertEquals(Integer.valueOf(-42), d.objectForKey("i"));
        assertEquals(Long.valueOf(5000000000L), d.objectForKey("big"));
        // A real comes back as Float, not Double.
        assertEquals(Float.valueOf(1.5f), d.objectForKey("r"));
        assertEquals(Boolean.TRUE, d.objectForKey("t"));
        assertEquals(Boolean.FALSE, d.objectForKey("f"));
        // The trailing Z means UTC, and the expected Date is the same instant given in epoch
        // milliseconds.
        assertEquals(new Date(1435062600000L), d.objectForKey("when"));
        // The data element's base64 text comes back as a byte array.
        assertArrayEquals(new byte[]{0, 1, 2, (byte) 0xff}, (byte[]) d.objectForKey("bytes"));
        // An array becomes a list compared element by element, and the empty dict becomes an empty
        // Dictionary.
        assertEquals(Arrays.asList("x", 2, new Dictionary()), d.objectForKey("list"));
    }

    @Test
    public void writesAndReadsBackEveryValueType() {
        Dictionary d = new Dictionary();
        // Text with XML special characters must be escaped on write and unescaped on read.
        d.setObject("<tag> & text", "s");
        d.setObject(7, "i");
        d.setObject(2.25f, "r");
        d.setObject(false, "b");
        d.setObject(new Date(1435062600000L), "when");
        d.setObject(new byte[]{9, 8, 7}, "bytes");
        d.setObject(new ArrayList<Object>(Arrays.asList("one", Dictionary.withObjectsAndKeys(true, "nested"))), "list");
        // A value with no plist form; writing must still succeed and simply leave this key out.
        d.setObject(new Object(), "not a plist value");
        // new/dir does not exist yet, so writeToFile must create it.
        String path = new File(tmp.getRoot(), "new/dir/out.plist").getPath();

        assertTrue(PropertyList.writeToFile(d, path));
        Dictionary back = (Dictionary) PropertyList.withContentsOfFile(path);

        assertEquals("<tag> & text", back.objectForKey("s"));
        assertEquals(Integer.valueOf(7), back.objectForKey("i"));
        assertEquals(Float.valueOf(2.25f), back.objectForKey("r"));
        assertEquals(Boolean.FALSE, back.objectForKey("b"));
        assertEquals(new Date(1435062600000L), back.objectForKey("when"));
        assertArrayEquals(new byte[]{9, 8, 7}, (byte[]) back.objectForKey("bytes"));
        assertEquals(Arrays.asList("one", Dictionary.withObjectsAndKeys(true, "nested")), back.objectForKey("list"));
        // The key is dropped entirely, not written as an empty value.
        assertFalse(back.map().containsKey("not a plist value"));
    }

    @Test
    public void missingOrBrokenPlistsGiveNull() throws Exception {
        // Reading an android_asset URL needs the app initialised for its assets.
        StandinApp.newProcess();
        Application.initialise(RuntimeEnvironment.getApplication());

        assertNull(PropertyList.withContentsOfFile(new File(tmp.getRoot(), "absent.plist").getPath()));
        assertNull(PropertyList.withContentsOfURL(URLUtils.URLWithString("file:///android_asset/Absent.plist")));
        // Non-numeric text in an integer element fails the whole read, not just that entry.
        assertNull(PropertyList.withContentsOfFile(file("<dict><key>a</key><integer>x</integer></dict>")));
        // Raw bytes that are not XML.
        assertNull(PropertyList.withData("not xml".getBytes(StandardCharsets.UTF_8)));
        // A bare object as the root cannot be written, so the result is false.
        assertFalse(PropertyList.writeToFile(new Object(), new File(tmp.getRoot(), "o.plist").getPath()));
    }
}
