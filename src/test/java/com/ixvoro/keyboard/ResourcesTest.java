/*
 * Checks the app's resources through reflection on R. Every id in every nested R class, except
 * those in UNUSED, must name itself as package:type/name. A few resources are then loaded to check
 * formatting, plurals, a drawable and the input-method XML.
 */
package com.ixvoro.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** Ids that no job and no manifest line uses, and so have no resource. */
    private static final List<String> UNUSED = Arrays.asList("ic_stat_ixvoro",
            "ic_launcher_background", "ic_launcher_foreground", "ic_launcher_monochrome",
            "ic_launcher_round", "data_extraction_rules", "locales_config");

    @Test
    public void everyIdOfRJavaResolvesToItsResource() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Walks every nested R class and each static int field in it.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                if (UNUSED.contains(field.getName())) continue;
                assertEquals("com.ixvoro.keyboard:" + type.getSimpleName() + "/" + field.getName(),
                        res.getResourceName(field.getInt(null)));
            }
        }
        // The footer format inserts the version it is given.
        assertEquals("Version 1.0", res.getString(R.string.footer, "1.0"));
        assertEquals("1 learned word", res.getQuantityString(R.plurals.learned_count, 1, 1));
        assertNotNull(res.getDrawable(R.drawable.ic_enter, null));
        XmlResourceParser method = res.getXml(R.xml.method);
        // Skips the document start to reach the root element.
        while (method.next() != XmlResourceParser.START_TAG) { }
        assertEquals("input-method", method.getName());
        // The attribute is read in the Android namespace and defaults to false, so it must be set
        // to true.
        assertTrue(method.getAttributeBooleanValue(
                "http://schemas.android.com/apk/res/android", "supportsSwitchingToNextInputMethod", false));
    }
}
