/*
 * Looks up message texts by key for the package's SQLException messages. The bundle is loaded
 * once, when the class is first used.
 */
package com.calbedor.util.dbcp;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts come from bundle com.calbedor.util.dbcp.Messages. A missing bundle fails class initialisation.
 */
final class Messages {

    private static final ResourceBundle rb;

    static {
        rb = ResourceBundle.getBundle("com.calbedor.util.dbcp.Messages");
    }

    private Messages() {
    }

    public static final String getString(String key) {
        try {
            return rb.getString(key);
        }
        catch (MissingResourceException e) {
            // A missing key does not throw. It yields the key between '!' marks, for example
            // "!pooldriver.invalid.url!".
            return ('!' + key + '!');
        }

    }
	
}
