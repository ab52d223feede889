package any.common;

/**
 * A failure while reading input: a file or the output of an executable.
 */
public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }

    //-- source names what was read: the file, or the executable
    public CollectorException getCollectorException(String source) {
        return new CollectorException("HCVHC0002E", "An error occurred reading the file {0}.",
                new Object[] { source + " >[" + getMessage() + "]" });
    }
}
