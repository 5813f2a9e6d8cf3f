/*
 * Looks up message text by id in the bundle com.calbedor.util.dbcp.Messages, which is loaded once
 * when the class initialises. A missing id yields the id between exclamation marks, so "X" gives
 * "!X!".
 */
package com.calbedor.util.dbcp.impl;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** 提供对Messages资源的访问接口 */
final class Messages
{
//      静态字段
	private static final ResourceBundle rb = ResourceBundle.getBundle
			("com.calbedor.util.dbcp.Messages");


    public static final String getString(String msgId)
    {
        try
        {
            return rb.getString(msgId);
        }
        catch(MissingResourceException missingresourceexception)
        {
			return '!' + msgId + '!';
        }
    }//end of getString

    private Messages()
    {
    }
}
