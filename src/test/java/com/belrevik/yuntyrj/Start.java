/*
 * Prints every text on Login's screen, one per line, after Host.start(true). It asserts nothing,
 * so it passes whenever starting does not throw.
 */
package com.belrevik.yuntyrj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on the Robolectric host: the device's part only (the user grants storage), then the
 * launcher, the Login it starts, and the texts on Login's screen. Run with mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Login login = Host.start(true);
        for (String text : Host.texts(login.getWindow().getDecorView())) {
            System.out.println(text);
        }
    }
}
