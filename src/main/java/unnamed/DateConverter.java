/*
 * Converts between nullable epoch-millisecond Long values and Date objects, mapping null to null
 * in both directions.
 */
package unnamed;

import java.util.Date;

public final class DateConverter {
    public static final DateConverter INSTANCE = new DateConverter();

    private DateConverter() {
    }

    public static final Date toDate(Long timestamp) {
        return timestamp != null ? new Date(timestamp) : null;
    }

    public static final Long toTimestamp(Date date) {
        return date != null ? date.getTime() : null;
    }
}
