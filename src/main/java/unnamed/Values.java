package unnamed;

/** Conversions of script values. */
public final class Values {

    private Values() {
    }

    /** A script value as a number; nil and non-numbers are 0. */
    public static Long toLong(Object value) {
        if (value instanceof Long)
            return (Long) value;
        if (value instanceof Number)
            return new Long(((Number) value).longValue());
        if (value instanceof Boolean)
            return new Long(((Boolean) value).booleanValue() ? 1 : 0);
        if (value instanceof String) {
            try {
                return new Long(Long.parseLong(((String) value).trim()));
            } catch (NumberFormatException e) {
                return new Long(0);
            }
        }
        return new Long(0);
    }

    /** A script value as text; nil stays null. */
    public static String toStr(Object value) {
        return value == null ? null : value.toString();
    }
}
