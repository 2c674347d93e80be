package oracle.dbtools.raptor.newscriptrunner;

/**
 * One command of a script as the listeners see it.
 */
public interface ISQLCommand {
    /** The command's text as it runs. */
    String getSql();

    /** The command's text as it was written. */
    String getSQLOrig();

    /**
     * Lets listeners pass values between one command's begin, handle and end events.
     */
    Object getProperty(String key);

    void setProperty(String key, Object value);
}
