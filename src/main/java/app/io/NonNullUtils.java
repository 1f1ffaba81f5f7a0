package app.io;

public abstract class NonNullUtils {

    /**
     * Returns arg, or throws a NullPointerException when it is null.
     */
    public static <T> T checkNotNull(T arg) {
        if (arg == null) {
            throw new NullPointerException("Argument must not be null");
        }
        return arg;
    }
}
