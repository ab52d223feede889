package any.common;

import com.ibm.jac.CollectorV2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Runs an executable found on PATH with the arguments added to it, with no shell, and keeps
 * what it printed on standard output and standard error and its exit value.
 */
public class ScriptRuntime {

    private final ArrayList command = new ArrayList();
    private final Logger logger;
    private String output = "", error = "";
    private int exitValue = -1;

    public ScriptRuntime(String executable, CollectorV2 collector) {
        command.add(executable);
        logger = new Logger(collector);
    }

    //-- Arguments accumulate in the order they are added
    public void addArgument(String argument) {
        command.add(argument);
    }

    public void run() throws IOException {
        logger.info("-- Running: " + command);
        final Process process = new ProcessBuilder(command).start();
        //-- the executable reads nothing from standard input
        process.getOutputStream().close();
        final StringBuffer errorText = new StringBuffer();
        //-- standard error is read beside standard output, so that neither pipe fills up
        Thread errorReader = new Thread() {
            public void run() {
                try {
                    errorText.append(read(process.getErrorStream()));
                } catch (IOException e) {
                    errorText.append(e.toString());
                }
            }
        };
        errorReader.start();
        output = read(process.getInputStream());
        try {
            errorReader.join();
            exitValue = process.waitFor();
        } catch (InterruptedException e) {
            throw new IOException("Interrupted while running " + command);
        }
        error = errorText.toString();
    }

    private static String read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder text = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null)
            text.append(line).append('\n');
        reader.close();
        return text.toString();
    }

    public String getOutput() {
        return output;
    }

    public String getError() {
        return error;
    }

    public int getExitValue() {
        return exitValue;
    }
}
