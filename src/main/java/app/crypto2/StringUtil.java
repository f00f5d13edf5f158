/*
 * Uppercases the first character and keeps the rest, e.g. "hello" becomes "Hello".
 */
package app.crypto2;

public class StringUtil
{
    public static String capitalize(String s)
    {
         return new String("" + s.charAt(0)).toUpperCase() + s.substring(1);
    }
}
