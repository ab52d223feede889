/*
 * Drives SetupSecurityV1 end to end against UTF-16 template files written into a temporary folder:
 * run() hands the TEMPLATE_FILENAME values in through setParameterValues, calls executeV2(), and
 * captures both what the collector printed on standard output and what it logged under its class
 * name. Tests then read the returned messages row by row, where row 0 of each message is its
 * column header and data rows follow, and check failures by message key. Two tests start
 * com.ibm.jac.Runner in a separate JVM so they can change SystemRoot and PATH for that process
 * alone.
 */
package win.any;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.jac.CollectorV2.CollectorTable;
import com.ibm.jac.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs SetupSecurityV1 as the runner joins it: the parameters handed in through the host
 * stand-in, then executeV2(). The test run puts stubs/ on PATH and sets SystemRoot.
 */
public class SetupSecurityV1Test {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Standard output of the latest run(), kept so tests can look for messages that were printed
     * rather than returned.
     */
    private String out;
    private final List log = new ArrayList();

    /**
     * USER_NAME and USER_SID as the expected rows show them for the BA alias, joined with '|' just
     * as row() joins columns.
     */
    private static final String ADMIN_FULL = "BUILTIN\\Administrators|S-1-5-32-544";

    //-- Writes a UTF-16 template of the given lines
    private String template(String name, String[] lines) throws Exception {
        File file = new File(folder.getRoot(), name);
        return write(file, lines);
    }

    private static String write(File file, String[] lines) throws Exception {
        FileOutputStream stream = new FileOutputStream(file);
        // Lines are joined with CRLF and end with one; Java's "UTF-16" encoding writes a
        // byte-order mark followed by big-endian text.
        stream.write((String.join("\r\n", lines) + "\r\n").getBytes("UTF-16"));
        stream.close();
        return file.getAbsolutePath();
    }

    //-- Runs the collector with those TEMPLATE_FILENAME values; keeps its output and log
    private Message[] run(String[] templateNames) {
        SetupSecurityV1 collector = new SetupSecurityV1();
        Map values = new HashMap();
        // With no names the key is left out, so getParameterValues returns null and the collector
        // falls back to its default template, as templateNames checks.
        if (templateNames.length > 0)
            values.put("TEMPLATE_FILENAME", new Vector(Arrays.asList(templateNames)));
        collector.setParameterValues(values);
        // Cleared first, so each test's index 0 is the current run's first record, the collector
        // entry line.
        log.clear();
        java.util.logging.Logger jul = java.util.logging.Logger.getLogger(SetupSecurityV1.class.getName());
        // Attached to the logger named by the collector's class, the same name the common Logger
        // uses, and removed in finally so handlers don't pile up across runs.
        Handler handler = new Handler() {
            public void publish(LogRecord record) { log.add(record.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        jul.addHandler(handler);
        PrintStream stdout = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Swapped in before executeV2() and restored in finally even when it throws, so text
        // printed by logMessage or by the logger is caught in out.
        System.setOut(new PrintStream(buffer, true));
        try {
            return collector.executeV2();
        } finally {
            System.setOut(stdout);
            jul.removeHandler(handler);
            out = buffer.toString();
        }
    }

    //-- Row r of the message, its values joined with '|'
    private static String row(Message message, int r) {
        // Appending a null cell yields "null", which is why the expected rows below spell out null
        // columns.
        Object[] row = (Object[])message.getDataVector().elementAt(r);
        StringBuilder text = new StringBuilder();
        for (int c = 0; c < row.length; c++)
            text.append(c == 0 ? "" : "|").append(row[c]);
        return text.toString();
    }

    private static void assertError(Message[] messages, String key, String text) {
        assertEquals(1, messages.length);
        assertEquals(key, messages[0].getName());
        // The row itself is the failure text, so a mismatch shows what the message actually held.
        assertTrue(row(messages[0], 0), row(messages[0], 0).contains(text));
    }

    @Test
    public void describesItself() throws Exception {
        SetupSecurityV1 collector = new SetupSecurityV1();
        CollectorTable[] tables = collector.getTables();
        // These counts match the header rows checked below: 21 file columns and 11 registry
        // columns.
        assertEquals(21, tables[0].getColumns().size());
        assertEquals(11, tables[1].getColumns().size());
        assertEquals(Arrays.asList(new String[] { "TEMPLATE_FILENAME" }), collector.getParameters());

        // Both section headers with no entries still give one message per table, each holding only
        // its header row.
        Message[] messages = run(new String[] { template("t.inf", new String[] { "[File Security]", "[Registry Keys]" }) });
        assertEquals("WIN_SETUPSEC_FILE_PERMS_V1", messages[0].getName());
        assertTrue(row(messages[0], 0).startsWith("TEMPLATE_FILENAME|FILE_NAME|IS_ALLACCESS|USER_NAME|USER_SID|"));
        assertTrue(row(messages[0], 0).endsWith("|WRITE_OWNER|SYNCHRONIZE"));
        assertEquals("WIN_SETUPSEC_REG_PERMS_V1", messages[1].getName());
        assertEquals("TEMPLATE_FILENAME|KEY_NAME|IS_ALLACCESS|IS_TYPE|PERMS_SETUP|TRUSTEE|TRUSTEE_SID|IS_READ|IS_WRITE|IS_EXECUTE|IS_FULL_CONTROL",
                row(messages[1], 0));
        assertTrue(log.get(0).toString(), log.get(0).toString().startsWith("-- Collector win.any.SetupSecurityV1 release 2, compatible OS "
                + "[Windows 2000 (unknown), Windows Server 2003, Windows 2000, Windows XP]: Parses security template file, reads sections 'File Security' and"));
    }

    @Test
    public void filePermissions() throws Exception {
        String t = template("t.inf", new String[] { "[File Security]",
            "\"%SystemRoot%\\a.dll\",2,\"D:P(A;OICI;FA;;;BA)(D;;0x1200a9;;;S-1-5-21-7)(A;;GRGX;;;BU)\"",
            "[Registry Keys]" });
        // One entry with three ACEs gives the header plus one row per ACE in ACL order: 4 rows.
        Message files = run(new String[] { t })[0];
        assertEquals(4, files.getDataVector().size());
        // After the SID come the entry's setup number 2 and then 0 for an A ACE or 1 for a D ACE;
        // IS_ALLACCESS is null whenever the DACL lists ACEs.
        assertEquals(t + "|%SystemRoot%\\a.dll|null|" + ADMIN_FULL + "|2|0|1|1|1|1|1|1|1|1|1|1|1|1|1|1", row(files, 1));
        // A SID with no name reported fills both the name and the SID column with the SID itself.
        assertEquals(t + "|%SystemRoot%\\a.dll|null|S-1-5-21-7|S-1-5-21-7|2|1|1|0|0|1|0|1|0|1|0|0|1|0|0|1", row(files, 2));
        assertEquals(t + "|%SystemRoot%\\a.dll|null|BUILTIN\\Users|S-1-5-32-545|2|0|1|0|0|1|0|1|0|1|0|0|1|0|0|1", row(files, 3));
    }

    @Test
    public void allAccessRowsCarryOnlyTheirSetup() throws Exception {
        String t = template("t.inf", new String[] { "[File Security]",
            "\"c:\\open\",1,\"D:NO_ACCESS_CONTROL\"", "\"c:\\shut\",0,\"D:P\"",
            "[Registry Keys]", "\"machine\\open\",2,\"D:NO_ACCESS_CONTROL\"" });
        Message[] messages = run(new String[] { t });
        // NO_ACCESS_CONTROL gives IS_ALLACCESS 1 and an empty "D:P" gives 0; either way only the
        // setup number is kept and every permission column is null.
        assertEquals(t + "|c:\\open|1|null|null|1|null|null|null|null|null|null|null|null|null|null|null|null|null|null|null", row(messages[0], 1));
        assertEquals(t + "|c:\\shut|0|null|null|0|null|null|null|null|null|null|null|null|null|null|null|null|null|null|null", row(messages[0], 2));
        // The registry prefix machine is written out as HKEY_LOCAL_MACHINE in the key name.
        assertEquals(t + "|HKEY_LOCAL_MACHINE\\open|1|null|2|null|null|null|null|null|null", row(messages[1], 1));
    }

    @Test
    public void registryPermissions() throws Exception {
        String t = template("t.inf", new String[] { "[File Security]", "[Registry Keys]",
            "\"machine\\software\\x\",0,\"D:P(A;CI;KA;;;SY)(A;CI;KR;;;BU)(D;;0x20006;;;WD)\"" });
        Message keys = run(new String[] { t })[1];
        assertEquals(4, keys.getDataVector().size());
        // Registry rows put 0 for allow and 1 for deny in IS_TYPE, then the four access flags.
        assertEquals(t + "|HKEY_LOCAL_MACHINE\\software\\x|null|0|0|NT AUTHORITY\\SYSTEM|S-1-5-18|1|1|1|1", row(keys, 1));
        assertEquals(t + "|HKEY_LOCAL_MACHINE\\software\\x|null|0|0|BUILTIN\\Users|S-1-5-32-545|1|0|1|0", row(keys, 2));
        assertEquals(t + "|HKEY_LOCAL_MACHINE\\software\\x|null|1|0|Everyone|S-1-1-0|0|1|0|0", row(keys, 3));
    }

    @Test
    public void keyPrefixesAreSpelledOutInTheCodesCase() throws Exception {
        String t = template("t.inf", new String[] { "[File Security]", "[Registry Keys]",
            "\"users\\.default\",2,\"D:P(A;;KA;;;SY)\"", "\"MACHINE\\system\",2,\"D:P(A;;KA;;;SY)\"",
            "\"classes_root\\x\",2,\"D:P(A;;KA;;;SY)\"" });
        Message keys = run(new String[] { t })[1];
        // Only prefixes in the case the collector expects are expanded: users becomes HKEY_USERS,
        // while MACHINE and classes_root stay as written.
        assertTrue(row(keys, 1).startsWith(t + "|HKEY_USERS\\.default|"));
        assertTrue(row(keys, 2).startsWith(t + "|MACHINE\\system|"));
        assertTrue(row(keys, 3).startsWith(t + "|classes_root\\x|"));
    }

    @Test
    public void templateNames() throws Exception {
        String systemRoot = System.getenv("SystemRoot");
        // The default path below is built with backslashes; where '/' is the only separator it is
        // a single file name beside SystemRoot, so only SystemRoot's parent has to exist.
        new File(systemRoot).getParentFile().mkdirs();
        String[] lines = { "[File Security]", "\"c:\\a\",2,\"D:P(A;;FA;;;BA)\"", "\"c:\\b\",2,\"D:P(A;;FA;;;BA)\"", "[Registry Keys]" };
        //-- the default, with SystemRoot as cmd.exe /C set prints it
        String fallback = write(new File(systemRoot + "\\security\\templates\\setup security.inf"), lines);
        Message files = run(new String[0])[0];
        // No value given: the default template is read, giving the header plus its two entries.
        assertEquals(3, files.getDataVector().size());
        assertTrue(row(files, 1).startsWith(fallback + "|c:\\a|"));

        String second = template("second.inf", lines);
        // Surrounding spaces and the tab are trimmed and %SystemRoot% is expanded; two templates
        // of two entries each give 1 + 4 = 5 rows, row 4 being the second template's c:\b.
        files = run(new String[] { "  %SystemRoot%\\security\\templates\\setup security.inf ", " " + second + "\t" })[0];
        assertEquals(5, files.getDataVector().size());
        assertTrue(row(files, 4).startsWith(second + "|c:\\b|null|" + ADMIN_FULL + "|2|0|1|"));
        //-- the ACL that both entries of a template share is resolved once for that template
        int runs = 0;
        for (int i = 0; i < log.size(); i++)
            runs += log.get(i).toString().startsWith("-- Running: [ACLscrutinizer.exe") ? 1 : 0;
        assertEquals(2, runs);
    }

    @Test
    public void failuresThatEndTheRun() throws Exception {
        // Each call is a separate run that ends with a single error message: a missing file, a
        // template lacking the Registry Keys section, and an entry that comes before any section
        // header, cited with its line number (1).
        assertError(run(new String[] { folder.getRoot() + "/missing.inf" }), "HCVHC0003E", "File " + folder.getRoot() + "/missing.inf does not exist.");
        assertError(run(new String[] { template("one.inf", new String[] { "[File Security]", "\"c:\\a\",2,\"D:P\"" }) }),
                "HCVHC0002E", "one.inf >[no required sections]");
        assertError(run(new String[] { template("early.inf", new String[] { "\"c:\\a\",2,\"D:P\"", "[File Security]", "[Registry Keys]" }) }),
                "HCVHC0028W", "(1) \"c:\\a\",2,\"D:P\"");
        String[] names = new String[11];
        Arrays.fill(names, template("t.inf", new String[] { "[File Security]", "[Registry Keys]" }));
        // Eleven values exceed the count the collector's definition allows, so ParameterParser
        // rejects them before any file is read.
        assertError(run(names), "HCVHC0004E", "TEMPLATE_FILENAME");
    }

    @Test
    public void failuresLoggedAndPassed() throws Exception {
        String t = template("t.inf", new String[] { "[File Security]",
            "not an entry", "\"c:\\bad\",2,\"D:P(A;;FA;;;XX)\"", "c,2,\"D:P(A;;FA;;;SY)\"", "\"c:\\good\",2,\"D:P(A;;FA;;;BA)\"",
            "[Registry Keys]" });
        // Each bad line is reported on standard output and skipped; only c:\good remains, so the
        // message holds its header and one row.
        Message files = run(new String[] { t })[0];
        assertTrue(out, out.contains("HCVHC0028W: An entry that is not valid was found in the file " + t + ". The unrecognized entry is: (2) not an entry."));
        assertTrue(out, out.contains("HCVHC0014E: The ACLscrutinizer.exe executable file returned the following error message: "));
        assertTrue(out, out.contains("unknown SID alias XX"));
        assertTrue(out, out.contains("HCVHC0018E: Unexpected output was returned by the ACLscrutinizer.exe command. The unexpected data was: ACLscrutinizer.exe [" + t + "|"));
        assertEquals(2, files.getDataVector().size());
        assertTrue(row(files, 1).startsWith(t + "|c:\\good|null|" + ADMIN_FULL));
    }

    //-- Through the runner in a process of its own, whose environment the test sets
    private String runner(String template, String path) throws Exception {
        // A child JVM on the same class path, so removing SystemRoot and replacing PATH affects
        // that process alone.
        ProcessBuilder builder = new ProcessBuilder(new String[] { System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), "com.ibm.jac.Runner", "win.any.SetupSecurityV1", "TEMPLATE_FILENAME=" + template });
        builder.environment().remove("SystemRoot");
        builder.environment().put("PATH", path);
        // Runner prints each message name and then its rows indented by two spaces, which is why
        // the expected text holds "\n  ".
        builder.redirectErrorStream(true);
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return output;
    }

    @Test
    public void failuresOfTheEnvironment() throws Exception {
        String output = runner("%SystemRoot%\\t.inf", System.getenv("PATH"));
        // With SystemRoot removed, %SystemRoot% can't be expanded and the run ends with
        // HCVHC0056W.
        assertTrue(output, output.contains("HCVHC0056W\n  The value of the SystemRoot environment value could not be obtained."));

        File onlyCmd = folder.newFolder("bin");
        // A PATH holding cmd.exe but no ACLscrutinizer.exe makes ProcessBuilder fail, and that
        // IOException comes back as HCVHC0002E naming the executable.
        Files.createSymbolicLink(new File(onlyCmd, "cmd.exe").toPath(), new File("stubs/cmd.exe").getAbsoluteFile().toPath());
        String t = template("t.inf", new String[] { "[File Security]", "\"c:\\a\",2,\"D:P\"", "[Registry Keys]" });
        output = runner(t, onlyCmd + ":/usr/bin:/bin");
        assertTrue(output, output.contains("HCVHC0002E\n  An error occurred reading the file ACLscrutinizer.exe >[The executable could not be run: Cannot run program \"ACLscrutinizer.exe\""));
    }
}
