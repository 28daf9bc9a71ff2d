package Common;

/**
 * Logger of the unit: writes one line a message to standard error.
 */
public final class AtolaLogger {
    private AtolaLogger() {
    }

    public static void Write(String message) {
        System.err.println(message);
    }

    public static void Write(Exception exception) {
        Write(exception.toString());
    }

    public static void WriteError(String message) {
        Write("ERROR " + message);
    }

    public static void WriteError(Exception exception) {
        WriteError(exception.toString());
    }
}
