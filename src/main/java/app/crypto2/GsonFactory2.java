package app.crypto2;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.log.FirebaseHelper;

public class GsonFactory2 {
    public static n4.f_2 createGson() {
        return new n4.g_2().c()
                .e("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                .b();
    }

    public static n4.f_2 createGsonWithDates() {
        return new n4.g_2().c()
                .e("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                .d(Date.class, new DateDeserializer())
                .b();
    }

    private static final String[] DATE_FORMATS = new String[] {
        "yyyy-MM-dd'T'HH:mm:ss.SSSX",
        "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "MMM dd, yyyy hh:mm:ss aa",
        "MMM dd, yyyy HH:mm:ss",
        "MMM dd, yyyy"
    };

    /**
     * Tries each format in order and the first one that parses wins. If none match, it records a
     * soft error and returns the current time instead of failing.
     */
    private static class DateDeserializer implements n4.k_2<Date> {
        @Override
        public Date a(n4.l_2 json, Type typeOfT, n4.j_2 context) {
            for (String format : DATE_FORMATS) {
                try {
                    // SimpleDateFormat uses the default locale here, so the month names in the MMM
                    // formats must match the device locale.
                    Date date = new SimpleDateFormat(format).parse(json.d());
                    return date;
                }
                catch (Throwable e) {
                    // try the next format
                }
            }
            FirebaseHelper.recordSoftError(new Exception("Json date parse error: " + json.d()));
            return new Date();
        }
    }
}
