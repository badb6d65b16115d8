/*
 * Checks that every id in the aapt-generated target/aapt-r/R.java equals the same field of the
 * compiled R classes, then that the app name string resolves through the application.
 */
package com.renvibex.androidapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** The resource APK built by aapt agrees with the committed R.java, and loads. */
    @Test
    public void resourceApkMatchesRAndLoads() throws Exception {
        String aaptR = new String(Files.readAllBytes(Paths.get("target/aapt-r/R.java")),
                StandardCharsets.UTF_8);
        // Group 1 captures a nested class name; groups 2 and 3 capture a field name and its hex
        // id, so each id is checked against the class matched last before it.
        Matcher m = Pattern.compile("class (\\w+) \\{|int (\\w+)=(0x[0-9a-f]+);").matcher(aaptR);
        String type = null;
        int checked = 0;
        while (m.find()) {
            if (m.group(1) != null) {
                type = m.group(1);
            } else {
                long id = Long.decode(m.group(3));
                assertEquals("R." + type + "." + m.group(2), id,
                        Class.forName("com.renvibex.androidapp.R$" + type).getField(m.group(2)).getInt(null));
                checked++;
            }
        }
        // The count is only printed, so a file with no ids still passes.
        System.out.println(checked + " resource ids checked");
        assertEquals("Trains régionaux", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
