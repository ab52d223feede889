package any.common;

import java.io.IOException;

/**
 * Base of the parsers of a ScriptRuntime's output.
 */
public abstract class AbstractRuntimeParser {

    protected final ScriptRuntime scriptRuntime;

    public AbstractRuntimeParser(ScriptRuntime scriptRuntime) {
        this.scriptRuntime = scriptRuntime;
    }

    public ScriptRuntime getScriptRuntime() {
        return scriptRuntime;
    }

    //-- Runs the runtime and parses its output when it exited 0
    public void runAndParse() throws ParseException {
        try {
            scriptRuntime.run();
        } catch (IOException e) {
            throw new ParseException("The executable could not be run: " + e.getMessage());
        }
        if (scriptRuntime.getExitValue() == 0)
            parse(scriptRuntime.getOutput());
    }

    protected abstract void parse(String output);

    //-- What the run printed on standard error, or its output when that is empty
    public String getErrorMessage() {
        String error = scriptRuntime.getError().trim();
        return error.length() != 0 ? error : scriptRuntime.getOutput().trim();
    }

    //-- The text before the first sep, trimmed
    public static String getKey(String line, String sep) {
        return line.substring(0, line.indexOf(sep)).trim();
    }

    //-- The text after the first sep, trimmed
    public static String getValue(String line, String sep) {
        return line.substring(line.indexOf(sep) + sep.length()).trim();
    }
}
