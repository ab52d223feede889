package any.common;

import com.ibm.jac.CollectorV2;

import java.util.Arrays;
import java.util.logging.Level;

/**
 * Logs through java.util.logging under the collector's class name, and to standard output
 * too once setAppendToStdout(true) was called.
 */
public class Logger {

    private final CollectorV2 collector;
    private final java.util.logging.Logger log;
    private boolean appendToStdout = false;

    public Logger(CollectorV2 collector) {
        this.collector = collector;
        this.log = java.util.logging.Logger.getLogger(collector.getClass().getName());
    }

    public void setAppendToStdout(boolean appendToStdout) {
        this.appendToStdout = appendToStdout;
    }

    //-- Names the collector that runs
    public void logCollectorEntryInformation() {
        info("-- Collector " + collector.getClass().getName() + " release " + collector.getReleaseNumber()
                + ", compatible OS " + Arrays.asList(collector.getCompatibleOS()) + ": " + collector.getDescription());
    }

    public void info(String message) {
        log(Level.INFO, message);
    }

    public void error(String message) {
        log(Level.SEVERE, message);
    }

    //-- A CollectorException's message holds its key and filled-in text
    public void error(Exception e) {
        error(e.getMessage());
    }

    private void log(Level level, String message) {
        log.logp(level, log.getName(), null, message);
        if (appendToStdout)
            System.out.println(level + ": " + message);
    }
}
