package incredible.inclib.processvideo;

/**
 * Log level handed to the native run(); only FULL is used.
 */
public enum LogLevel {
    FULL(0);

    private final int value;

    LogLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
