/*
 * Checks that the service starts on a plain text field, shows its letter keys and types into the
 * field.
 */
package com.ixvoro.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.text.InputType;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyboardServiceTest {

    @Test
    public void startsAndShowsItsKeysOnAField() {
        Host host = Host.on(InputType.TYPE_CLASS_TEXT, 0);
        assertEquals(View.VISIBLE, host.keys.getVisibility());
        // A plain text field opens on the letters page.
        assertEquals(Layout.Page.LETTERS, host.keys.layout().page);
        assertNotNull(host.key("q"));
        host.type("hi");
        assertEquals("hi", host.text());
    }
}
