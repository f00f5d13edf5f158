package app.crypto2;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Renders a throwable with its causes as text, for the app log and the sync log.
 */
public class StackTraces {
    public static String getStackTrace(Throwable tr) {
        if (tr == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    public static String getStackTraceString(Throwable tr) {
        return getStackTrace(tr);
    }
}
