/*
 * Declares a throttle lookup by key; its status enum gives each outcome a fixed numeric code from
 * 0 to 3.
 */
package app.throttle;

public interface Throttle {

    ThrottleStatus getStatus(String sdkKey);

    enum ThrottleStatus {

        NONE (0),

        SDK (1),

        GLOBAL(2),

        COMBINED (3);

        private final int code;

        ThrottleStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

    }
}
