/*
 * Builds Gson instances that serialize only fields marked with @Expose and write dates with one
 * fixed pattern. The second variant also reads dates leniently: DateDeserializer tries each
 * pattern in DATE_FORMATS in order and falls back to the current time when none of them parses.
 */
package app.crypto2;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.log.FirebaseHelper;

public class GsonFactory2 {
    public static com.google.gson.Gson createGson() {
        return new com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                .create();
    }

    public static com.google.gson.Gson createGsonWithDates() {
        return new com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                .registerTypeAdapter(Date.class, new DateDeserializer())
                .create();
    }

    /**
     * Order matters because the first pattern that parses wins, so the timestamp patterns come
     * before the date-only one.
     */
    private static final String[] DATE_FORMATS = new String[] {
        "yyyy-MM-dd'T'HH:mm:ss.SSSX",
        "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "MMM dd, yyyy hh:mm:ss aa",
        "MMM dd, yyyy HH:mm:ss",
        "MMM dd, yyyy"
    };

    private static class DateDeserializer implements com.google.gson.JsonDeserializer<Date> {
        @Override
        public Date deserialize(com.google.gson.JsonElement json, Type typeOfT, com.google.gson.JsonDeserializationContext context) {
            for (String format : DATE_FORMATS) {
                try {
                    // Any error, whether a parse failure or a pattern the platform rejects, moves
                    // on to the next format.
                    Date date = new SimpleDateFormat(format).parse(json.getAsString());
                    return date;
                }
                catch (Throwable e) {
                    // try the next format
                }
            }
            FirebaseHelper.recordSoftError(new Exception("Json date parse error: " + json.getAsString()));
            // An unparseable value becomes the current time rather than failing the whole
            // deserialization, and the raw text is recorded as a soft error.
            return new Date();
        }
    }
}
