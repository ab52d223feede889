/*
 * Reads one or more security template files and turns their 'File Security' and 'Registry Keys'
 * entries into rows for two permission tables. internalExecute resolves and checks the template
 * paths, then the nested SetupSecurityParser splits each file into SSTriple entries per section.
 * resolveACEs passes each entry's ACL string to DACL_EXEC, and convertParsedSDDL caches the parsed
 * reply per ACL string. The insert methods then write one row per converted entry, with column
 * positions that must match TABLE_DEFINITION. The static logger is set by the constructor and
 * shared by every method and the nested parser.
 */
package win.any;

import any.common.AbstractRuntimeParser;
import any.common.CollectorException;
import any.common.CollectorParameter;
import any.common.Logger;
import any.common.ParameterParser;
import any.common.ParseException;
import any.common.PropertiesRuntimeParser;
import any.common.ScriptRuntime;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This collector 
 * <ul><li>parses security template file, 
 * <li>reads sections 'File Security' and 'Registry Keys', 
 * <li>loads parsed data into tables that are compatible with win.any.RegPermsV1 and win.any.FilePermsV2 tables
 * <li>Uses executable: 'ACLscrutinizer.exe'.
 * </ul>
 */
public class SetupSecurityV1 extends CollectorV2 {

	/**
	 * Release number reported to the framework through getReleaseNumber.
	 */
	private static final int RELEASE = 2;
    /**
     * Table names; index 0 receives file permissions and index 1 registry permissions, in the same
     * order as TABLE_DEFINITION and the messages array.
     */
    private static final String[] TABLENAME = new String[] {
        "WIN_SETUPSEC_FILE_PERMS_V1", "WIN_SETUPSEC_REG_PERMS_V1"
    };
    private static final String DESCRIPTION = "Parses security template file, reads sections 'File Security' " +
        "and 'Registry Keys', loads parsed data into tables that are compatible with win.any.RegPermsV1 and " +
        "win.any.FilePermsV2 tables.\nUses executable: 'ACLscrutinizer.exe'.";
	/**
	 * Operating system names returned by getCompatibleOS.
	 */
	private static final String[] COMPATIBLE_OS = new String[] {
        "Windows 2000 (unknown)", "Windows Server 2003", "Windows 2000", "Windows XP"
    };
    /**
     * External program that translates an ACL string into per-entry properties; also named in
     * error messages and in ParseException conversion.
     */
    private static final String DACL_EXEC = "ACLscrutinizer.exe";

    /**
     * Single parameter name, used both to declare the parameter and as the key for reading its
     * parsed value.
     */
    private static final String[] PARAMETERS = new String[] {
        "TEMPLATE_FILENAME"
    };
    
    /**
     * Column order is the row layout that insertFileSDDLIntoMessage and insertRegSDDLIntoMessage
     * fill by index: 21 file columns, 11 registry columns, so the two row arrays must keep these
     * sizes and positions.
     */
    private static final CollectorTable.Column[][] TABLE_DEFINITION = new CollectorTable.Column[][] {
        {
            new CollectorTable.Column("TEMPLATE_FILENAME", Types.VARCHAR, 1024),
            new CollectorTable.Column("FILE_NAME", Types.VARCHAR, 1024),
            new CollectorTable.Column("IS_ALLACCESS", Types.SMALLINT, 0),
            new CollectorTable.Column("USER_NAME", Types.VARCHAR, 512),
            new CollectorTable.Column("USER_SID", Types.VARCHAR, 512),
            new CollectorTable.Column("PERMS_SETUP", Types.SMALLINT, 0),
            new CollectorTable.Column("PERMS_TYPE", Types.SMALLINT, 0),
            new CollectorTable.Column("FILE_READ_DATA", Types.SMALLINT, 0),
            new CollectorTable.Column("FILE_WRITE_DATA", Types.SMALLINT, 0),
            new CollectorTable.Column("FILE_APPEND_DATA", Types.SMALLINT, 0), 
            new CollectorTable.Column("FILE_READ_EA", Types.SMALLINT, 0), 
            new CollectorTable.Column("FILE_WRITE_EA", Types.SMALLINT, 0), 
            new CollectorTable.Column("FILE_EXECUTE", Types.SMALLINT, 0), 
            new CollectorTable.Column("FILE_DELETE_CHILD", Types.SMALLINT, 0), 
            new CollectorTable.Column("FILE_READ_ATTRIBUTE", Types.SMALLINT, 0), 
            new CollectorTable.Column("FILE_WRITE_ATTRIBUTE", Types.SMALLINT, 0),
            new CollectorTable.Column("DELETE", Types.SMALLINT, 0),
            new CollectorTable.Column("READ_CONTROL", Types.SMALLINT, 0),
            new CollectorTable.Column("WRITE_DAC", Types.SMALLINT, 0),
            new CollectorTable.Column("WRITE_OWNER", Types.SMALLINT, 0),
            new CollectorTable.Column("SYNCHRONIZE", Types.SMALLINT, 0)
        }, 
        {
            new CollectorTable.Column("TEMPLATE_FILENAME", Types.VARCHAR, 1024, "not null"),
            new CollectorTable.Column("KEY_NAME", Types.VARCHAR, 1024, "not null"),
            new CollectorTable.Column("IS_ALLACCESS", Types.SMALLINT, 0),
            new CollectorTable.Column("IS_TYPE", Types.SMALLINT, 0),
            new CollectorTable.Column("PERMS_SETUP", Types.SMALLINT, 0),
            new CollectorTable.Column("TRUSTEE", Types.VARCHAR, 512),
            new CollectorTable.Column("TRUSTEE_SID", Types.VARCHAR, 512),
            new CollectorTable.Column("IS_READ", Types.SMALLINT, 0),
            new CollectorTable.Column("IS_WRITE", Types.SMALLINT, 0),
            new CollectorTable.Column("IS_EXECUTE", Types.SMALLINT, 0),
            new CollectorTable.Column("IS_FULL_CONTROL", Types.SMALLINT, 0)
        }
    };

    /** Codes for parsing the registry perms mask string */
    private static final String READ_PERM = "r";
    private static final String WRITE_PERM = "w";
    private static final String EXECUTE_PERM = "e";
    /**
     * Matched against the whole mask string, unlike the other codes, which are searched for as
     * substrings.
     */
    private static final String ALL_PERM = "a";
    
    /**
     * SMALLINT values written into the flag columns.
     */
    private static final short TRUE = 1;
    private static final short FALSE = 0;
    
    /**
     * Selects the DACL_EXEC option and the row layout in resolveACEs.
     */
    private static final int ACE_FILES = 1;
    private static final int ACE_REGISTRY = 2;

    /**
     * Static, so each new instance replaces the logger used by all instances and by the nested
     * parser.
     */
    private static Logger logger;
    
    public SetupSecurityV1() {
        logger = new Logger(this);
    }
    
    public String[] getCompatibleOS() {
        return COMPATIBLE_OS;
    }

    public int getReleaseNumber() {
        return RELEASE;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * Builds fresh table objects on each call from TABLENAME and TABLE_DEFINITION; internalExecute
     * uses them to write the column-name header rows.
     */
    public CollectorTable[] getTables() {
        CollectorTable[] tables = new CollectorTable[TABLENAME.length];
        for(int t = 0; t < tables.length; t++) {
            tables[t] = new CollectorTable(TABLENAME[t]);
            for(int c = 0; c < TABLE_DEFINITION[t].length; c++) {
                tables[t].addColumn(TABLE_DEFINITION[t][c]);
            }
        }
        return tables;
    }

    public Vector getParameters() {
        Vector vector = new Vector();
        vector.addAll(Arrays.asList(PARAMETERS));
        return vector;
    }

    /**
     * Entry point: every failure is returned as error messages rather than thrown, with a
     * CollectorException supplying its own messages.
     */
    public Message[] executeV2() {
        //-- Always logCollectorEntryInformation
        logger.logCollectorEntryInformation();
        logger.setAppendToStdout(true);
        
        try {
            return internalExecute();
        } catch(CollectorException e) {
            stackTrace(e, this, "runCollector()");
            return e.getErrorMessages(this);
        } catch(Exception e) {
            stackTrace(e, this, "executeV2"); 
            return CollectorException.createErrorMessagesFromException(this, e);
        }
    }
    
    /**
     * Returns one message per table, each starting with a header row of column names followed by
     * the data rows.
     */
    private Message[] internalExecute() throws CollectorException {
        logger.info("-- InternalExecute started");

        CollectorTable[] tables = getTables();
        Vector[] vColumns = new Vector[TABLENAME.length];
        
        // Create message objects and insert headers.
        Message[] messages = new Message[TABLENAME.length];
        // The header row must be added before any data rows so that it comes first in each
        // message.
        for (int j = 0; j < TABLENAME.length; j++) {
            messages[j] = new Message(TABLENAME[j]);
            vColumns[j] = tables[j].getColumns();
            String[] output = new String[vColumns[j].size()];
            for (int i = 0; i < vColumns[j].size(); i++) {
                output[i] = ((CollectorTable.Column)vColumns[j].elementAt(i)).getName();
            }
            messages[j].getDataVector().addElement(output);
        }

        try {
            logger.info("-- Read and parse the parameters");
            
            // The last argument is a path in %SystemRoot% form, which the loop below resolves.
            CollectorParameter[] parameterDefinitions = new CollectorParameter[] {
                new CollectorParameter(PARAMETERS[0], this, 
                		0, 0, 10, "%SystemRoot%\\security\\templates\\setup security.inf")
            };
        
            ParameterParser parser = new ParameterParser(this);
            Map parameters = parser.parseParameters(parameterDefinitions);
            
            // The parsed value is a Vector, so several template files can be given; each is
            // resolved and checked in turn.
            Vector templateFileNames = (Vector)parameters.get(PARAMETERS[0]);
            Vector templateFiles = new Vector();
            // The environment is read once through 'set', and only when a run reaches this point,
            // even if no name uses %SystemRoot%.
            HashMap env = getEnv();
            logger.info("-- Checking existance of template files");
            // All files are checked before any parsing starts, so a single missing file ends the
            // run with no data rows.
            for(int c = 0; c < templateFileNames.size(); c++) {
            	String fn = ((String)templateFileNames.get(c)).trim();
            	//-- replace %SystemRoot% if such is present
            	int sysIndex = fn.indexOf("%SystemRoot%");
            	if (sysIndex != -1) {
                	String systemRoot = (String)env.get("SystemRoot");
            		if (systemRoot == null) {
            			//--can't obtain value of SystemRoot variable
	                    CollectorException ex = new CollectorException("HCVHC0056W", 
	            			"The value of the {0} environment value could not be obtained.", new Object[] {"SystemRoot"} );
	                    logger.error(ex);
		            	throw ex;
            		}
            		// The token is replaced where it stands. For example
            		// "%SystemRoot%\security\templates\setup security.inf" with SystemRoot
            		// "C:\WINDOWS" becomes "C:\WINDOWS\security\templates\setup security.inf".
            		fn = fn.substring(0, sysIndex) + systemRoot + fn.substring(sysIndex + "%SystemRoot%".length());
            	}
            	
            	// Existence is checked on the resolved path; a relative name is taken relative to
            	// the working directory.
            	File file = new File(fn);
            	if (file.exists() == false) {
            		throw new CollectorException("HCVHC0003E", "File {0} does not exist.", 
            				new Object[] {fn} );
            	}
            	
            	templateFiles.add(file);
            }
            
            //-- Setup Security template has 2 sections that this collector is interested in 'File Security'
            //-- and 'Registry Keys'
            String[] sectionsOfInterest = new String[] {"File Security", "Registry Keys"};
            
            //-- Parse all template files and resolve their ACEs
            logger.info("-- Running SetupSecurityParser");
            // Each file is parsed and resolved fully before the next, and rows from all files go
            // into the same two messages, told apart by the TEMPLATE_FILENAME column.
            for(int c = 0; c < templateFiles.size(); c++) {
            	File file = (File)templateFiles.get(c);
            	logger.info("-- Attempting to read from: " + file.getAbsolutePath());
            	SetupSecurityParser ssParser = new SetupSecurityParser(file, sectionsOfInterest);
                HashMap parsingResult = ssParser.parse();
                
                // Both keys always exist in the result because the parser creates an empty list
                // for each section name, so a file without entries in a section adds no rows for
                // it.
                ArrayList parsedFileAces = (ArrayList)parsingResult.get("File Security");
                resolveACEs(ACE_FILES, file.getAbsolutePath(), parsedFileAces, messages[0]);
                
                ArrayList parsedRegAces = (ArrayList)parsingResult.get("Registry Keys");
                resolveACEs(ACE_REGISTRY, file.getAbsolutePath(), parsedRegAces, messages[1]);
            }
            
            logger.info("-- InternalExecute completed");
            return messages;
        } catch(ParseException e) {
        	// Parse failures from resolving ACEs are reported as collector errors against
        	// DACL_EXEC.
        	throw e.getCollectorException(DACL_EXEC);
        }    
        
    }
    
    //-- Resolves ACEs of the given type through DACL_EXEC and inserts them into the message
    private void resolveACEs(int aceType, String file, ArrayList aces, Message message) throws CollectorException, ParseException {
    	// Number of ACEs handled per DACL_EXEC run; at 1, every loop pass handles exactly one
    	// entry.
    	final int commandSize = 1;
    	
    	String execOption = (aceType == ACE_FILES) ? "-f" : "-r";
    	logger.info("-- Resolving ACEs for type = " + aceType + " size: " + aces.size() + " file: " + file);
    	// Cache from raw ACL string to its list of ConvertedSDDL, local to one call, so entries
    	// with the same ACL run DACL_EXEC only once per section and file.
    	HashMap translatedACEs = new HashMap();
    	
    	for (int i = 0; i < aces.size(); i+=commandSize) {
    		// A new runtime is created per batch so arguments from earlier batches do not
    		// accumulate.
    		PropertiesRuntimeParser propParser = new PropertiesRuntimeParser(new ScriptRuntime(DACL_EXEC, this));
            propParser.getScriptRuntime().addArgument(execOption);
    		ArrayList aclsToConvert = new ArrayList();

    		ArrayList acesToOutput = new ArrayList();
    		// Every entry is queued for output, but only uncached ACLs are passed as arguments; if
    		// all are cached, the external run is skipped entirely.
    		for (int j = 0; (i+j < aces.size()) && (j < commandSize); j++) {
    			SSTriple ace = (SSTriple)aces.get(i+j);
                        
                //-- Skip ACLs that were already translated
                if (translatedACEs.containsKey(ace.acl) == false) {
                    propParser.getScriptRuntime().addArgument(ace.acl);
                    aclsToConvert.add(ace);
                }
                acesToOutput.add(ace);
    		}
            
            //-- Here we are parsing output
            if (aclsToConvert.size() != 0) {
                propParser.runAndParse();
                // On a non-zero exit the batch produces no rows and its ACLs stay uncached, so a
                // later entry with the same ACL triggers a new run.
                if (propParser.getScriptRuntime().getExitValue() != 0) {
                    String errorMessage = propParser.getErrorMessage();
                    
                    // log error message
                    logMessage("HCVHC0014E", "com.ibm.jac.msg.CollectorMessages",
                            "The {0} executable file returned the following error message: {1}.",
                            new Object[] { DACL_EXEC, errorMessage });
                    
                    logger.error("-- ScriptRuntime returned exitValue != 0 and message: " + errorMessage);
                    
                    //-- it is not fatal for collector, continue looping
                    continue;
                }
                
                convertParsedSDDL(aceType, aclsToConvert, translatedACEs, propParser);
            }
            
            for (int j = 0; j < acesToOutput.size(); j++) {
                SSTriple ace = (SSTriple)acesToOutput.get(j);
                // Looked up by the raw ACL string, the same key convertParsedSDDL stores under.
                ArrayList sddlAcl = (ArrayList)translatedACEs.get(ace.acl);
                
                for (int z = 0; z < sddlAcl.size(); z++) {
                    ConvertedSDDL sddl = (ConvertedSDDL)sddlAcl.get(z);
                    
                    // A failure while building one row is logged as unexpected output and only
                    // that row is dropped; the remaining entries continue.
                    try {
                        if (aceType == ACE_FILES) {
                            insertFileSDDLIntoMessage(file, ace, sddl, message);                        
                        }
                        else {
                            insertRegSDDLIntoMessage(file, ace, sddl, message);
                        }
                    }
                    catch (Exception e) {
                        StringBuilder unexpectedData = new StringBuilder();
                        unexpectedData.append(DACL_EXEC).append(" [");
                        unexpectedData.append(file).append("|");
                        unexpectedData.append(ace).append("|");
                        unexpectedData.append(sddl).append("]");
                        
                        logMessage("HCVHC0018E", "com.ibm.jac.msg.CollectorMessages",
                                "Unexpected output was returned by the {0} command. The unexpected data was: {1}.",
                                new String[] { DACL_EXEC, unexpectedData.toString() });

                        logger.error("-- Error while converting SDDL into message: [" + file + "|" + ace + "|" + sddl + "]");
                    }
                }
            }
            
            // Progress as count handled over total; for example the first pass over 5 entries logs
            // "1/5". Batches skipped by continue log nothing.
            logger.info("-- " + (i + commandSize) + "/" + aces.size());
        }
    }
    
    /**
     * For each ACL sent in this batch, collects every output node whose name equals the ACL with
     * its quote characters turned into spaces and trimmed, for example a quoted "D:P(A;;FA;;;BA)"
     * is looked up as D:P(A;;FA;;;BA).
     */
    private void convertParsedSDDL(int aceType, ArrayList aclsToConvert, HashMap translatedACEs, PropertiesRuntimeParser propParser) {
        for (int i = 0; i < aclsToConvert.size(); i++) {
            SSTriple ace = (SSTriple)aclsToConvert.get(i);
            ArrayList translatedAce = new ArrayList();
            ArrayList nodeList = propParser.getNodesWithName(ace.acl.replace('"', ' ').trim());
            
            //-- Fill translatedAce
            for (int j = 0; j < nodeList.size(); j++) {
                 PropertiesRuntimeParser.Node parsedAce = (PropertiesRuntimeParser.Node)nodeList.get(j);
                 ConvertedSDDL sddl = new ConvertedSDDL();

                 // Only "1" and "0" set the flag; a missing, empty or other value leaves
                 // isAllAccess null, which makes the insert methods write the full permission
                 // columns.
                 String allAccess = parsedAce.getProperty("allAccess");
                if (allAccess != null && allAccess.trim().length() != 0) {
                    if (allAccess.trim().equals("1")) {
                        sddl.isAllAccess = new Short(TRUE);
                    }
                    else if (allAccess.trim().equals("0")) 
                        sddl.isAllAccess = new Short(FALSE);
                }
                sddl.ownerName = parsedAce.getProperty("ownerName");
                sddl.ownerSid = parsedAce.getProperty("ownerSid");
                sddl.ownerType = parsedAce.getProperty("ownerType");
                sddl.permsType = parsedAce.getProperty("permsType");
                sddl.permsMask = parsedAce.getProperty("permsMask");
                
                translatedAce.add(sddl);
            }
            // Stored even when no nodes matched, in which case the entry produces an empty list
            // and no rows.
            translatedACEs.put(ace.acl, translatedAce);
        }
    }
    
    /**
     * Builds one 21-column row matching the first table; the template path comes first, then the
     * entry's path without its first and last characters, which hold the quotes in the template.
     */
    private void insertFileSDDLIntoMessage(String file, SSTriple ace, ConvertedSDDL sddl, Message message) {
        Object[] row = new Object[21];
        
        row[0] = file;
        row[1] = ace.fileName.substring(1,  ace.fileName.length()-1);
        row[2] = sddl.isAllAccess;
        //-- All-access entries carry only the ACL type
        if (row[2] != null) {
            for (int m = 3; m < row.length; m++)
                row[m] = null;
            // PERMS_SETUP holds the numeric second field of the template line.
            row[5] = new Short(ace.aclType.shortValue());
        }
        else {
            row[3] = sddl.ownerName;
            row[4] = sddl.ownerSid;
            //-- OWNER_TYPE is ignored by new tables
            
            //-- If types are not the same maybe we have a malformed collector output
            row[5] = new Short(ace.aclType.shortValue());
            // PERMS_TYPE must be numeric text; otherwise parseShort throws and resolveACEs logs
            // the row as unexpected output.
            row[6] = new Short(Short.parseShort(sddl.permsType.trim()));
            
            String permsMask = sddl.permsMask;
            
            // Each mask character fills one flag column from FILE_READ_DATA onward in order; '1'
            // gives 1 and anything else 0, so a mask such as "10" sets FILE_READ_DATA=1 and
            // FILE_WRITE_DATA=0. Columns beyond the mask length stay null.
            for (int k = 0; k < permsMask.length(); k++) {
                if (permsMask.charAt(k) == '1')
                    row[k + 7] = new Short(TRUE);
                else
                    row[k + 7] = new Short(FALSE);
            }
        }
        
        message.getDataVector().addElement(row);
    }

    /**
     * Builds one 11-column row matching the second table, expanding short registry root names.
     */
    private void insertRegSDDLIntoMessage(String file, SSTriple ace, ConvertedSDDL sddl, Message message) {
        Object[] row = new Object[11];

        row[0] = file;
        String keyName = ace.fileName.substring(1,  ace.fileName.length()-1);
        String longKeyName = null;
        // For example a stored name "machine\software\x" becomes "HKEY_LOCAL_MACHINE\software\x",
        // and "users\.default" becomes "HKEY_USERS\.default"; other names pass through unchanged.
        if (keyName.startsWith("machine"))
            longKeyName = "HKEY_LOCAL_MACHINE" + keyName.substring(7, keyName.length());
        else if (keyName.startsWith("users"))
            longKeyName = "HKEY_USERS" + keyName.substring(5, keyName.length());
        else 
            longKeyName = keyName;
                
        row[1] = longKeyName;        
        row[2] = sddl.isAllAccess;
        //-- All-access entries carry only the ACL type
        if (row[2] != null) {
            for (int m = 3; m < row.length; m++)
                row[m] = null;
            // The template's numeric type goes into PERMS_SETUP, column 4 in this layout.
            row[4] = new Short(ace.aclType.shortValue());
        }
        else {
            //-- If types are not the same maybe we have a malformed collector output
            row[3] = new Short(Short.parseShort(sddl.permsType.trim()));
            row[4] = new Short(ace.aclType.shortValue());
            row[5] = sddl.ownerName;
            row[6] = sddl.ownerSid;

            String permsMask = sddl.permsMask;

            if (permsMask.compareTo(ALL_PERM) == 0) {
                row[7] = new Short(TRUE);                                   // IS_READ
                row[8] = new Short(TRUE);                                   // IS_WRITE
                row[9] = new Short(TRUE);                                   // IS_EXECUTE
                row[10] = new Short(TRUE);                                   // IS_FULL_CONTROL
            }
            else {
                // Each code is searched for anywhere in the mask, so "rw" gives IS_READ=1,
                // IS_WRITE=1, IS_EXECUTE=0, and full control is set only when the whole mask is
                // "a".
                row[7] = permsMask.indexOf(READ_PERM) != -1? new Short(TRUE): new Short(FALSE);   // IS_READ
                
                row[8] = permsMask.indexOf(WRITE_PERM) != -1? new Short(TRUE): new Short(FALSE);   // IS_WRITE
                
                row[9] = permsMask.indexOf(EXECUTE_PERM) != -1? new Short(TRUE): new Short(FALSE);   // IS_EXECUTE
                
                // IS_FULL_CONTROL
                row[10] = new Short(FALSE);
            }
        }
        
        message.getDataVector().addElement(row);     
    }
    
    //-- executes 'SET'
    private HashMap getEnv() throws CollectorException {
    	try {
			HashMap   hm = new HashMap();
			String[] cmndArray = new String[3];
			cmndArray[0] = "cmd.exe";
			cmndArray[1] = "/C";
			cmndArray[2] = "set";

			//-- Windows 95 support
			if ((System.getProperty("os.name")).equals("Windows 95")) {
			       cmndArray[0] = "command.exe";
			}
            
	        // Standard output is read to its end before the process is destroyed, so the whole
	        // listing is captured.
	        Process p = Runtime.getRuntime().exec(cmndArray);
	        BufferedReader stdin = 
	                new BufferedReader(new InputStreamReader(p.getInputStream()));
	        
	        String line = null;
	        while ((line = stdin.readLine()) != null) {
	        	if (line.indexOf("=") != -1) {
		        	String key = AbstractRuntimeParser.getKey(line, "=");
		        	String val = AbstractRuntimeParser.getValue(line, "=");
		        	hm.put(key, val);
	        	}
	        }
	        //-- the streams are closed and the process ended once its output is read
	        stdin.close();
	        p.getOutputStream().close();
	        p.getErrorStream().close();
	        p.destroy();
	        
	        return hm;
    	}
    	catch (IOException e) {
            // An I/O failure is reported as the SystemRoot value being unavailable, the only
            // variable this class looks up.
            CollectorException ex = new CollectorException("HCVHC0056W", 
                    "The value of the {0} environment value could not be obtained.", new Object[] {"SystemRoot"} );
            logger.error(ex);
            throw ex;    		
    	}
    }

    /**
     * Splits on any of the delimiter characters; empty fields between adjacent delimiters are
     * dropped, so "a,,b" yields two tokens.
     */
    private String [] splitString( String source, String delim ) {
    	StringTokenizer st = new StringTokenizer(source,delim);
    	
    	ArrayList arr = new ArrayList();
    	while (st.hasMoreTokens() == true) {
    		arr.add( st.nextToken() );
    	}
    	
    	String [] retVal = new String[arr.size()];
    	for (int i =0; i < retVal.length; i++)
    		retVal[i] = (String)arr.get(i);
    	
    	return retVal;
    }
    
    //-- Special parser to output SSTriple as nested type
    class SetupSecurityParser {
        protected final File file;
        protected final String[] sectionNames;
        
        protected HashMap parsingResults;
        
        /**
         * Lines starting with '#' are skipped; text after the first '=' is taken as the entry
         * value.
         */
        private String COMMENT_STR = "#", ASSOC_STR = "=";
        
        public SetupSecurityParser(File file, String[] sectionNames) {
        	this.file = file;
            
            this.sectionNames = sectionNames;
            // An empty list is created for every requested section up front, so callers can read
            // every section key even if the file lacks it.
            this.parsingResults = new HashMap();
            
            for (int i =0; i < sectionNames.length; i++) 
                parsingResults.put(this.sectionNames[i], new ArrayList());
        }
        
        public HashMap parse() throws CollectorException {
			FileInputStream fin = null;
			try {
			    fin = new FileInputStream(file);
			    // File is in UTF-16
			    InputStreamReader isr = new InputStreamReader(fin, "UTF-16");
			    BufferedReader br = new BufferedReader(isr);
			    
			    String line            = null;
			    String currentSection    = null;
			    int lineNo = 0, sectionNo = 0;
			    
			    while((line = br.readLine()) != null) {
			        lineNo++;
			        line = line.trim();
			        
			        if(line.length() > 0) {
			            // A header is any line starting with '[' and containing ']'; it always
			            // becomes the current section, but only requested names increase
			            // sectionNo, once per header, so a repeated header counts again.
			            if (line.startsWith("[") && line.indexOf("]") > -1) {
			            	currentSection = line.substring(1, line.indexOf("]")).trim();
			            	if (parsingResults.keySet().contains(currentSection))
			            		sectionNo++;
			            }
			            else if (line.startsWith(COMMENT_STR))
			                continue;
			            else if (currentSection != null) {
			                //-- don't buffer old header
				            if (parsingResults.keySet().contains(currentSection)) {
			                    try {
			                        String value = line;
				                    // Only the part after '=' is split when '=' appears after the
				                    // first character; otherwise the whole line is split.
				                    if (line.indexOf(ASSOC_STR) > 0)
				                        value = AbstractRuntimeParser.getValue(line, ASSOC_STR);
				                    
			                    	String[] sections = splitString(value, ",");
				                    // Fields are path, numeric type and ACL, for example
				                    // "c:\boot.ini",2,"D:P(A;;FA;;;BA)"; only the first three
				                    // comma tokens are used, and a missing field or non-numeric
				                    // type throws, which the catch logs as an invalid entry.
				                    SSTriple entry = new SSTriple(sections[0].trim(), new Integer(sections[1].trim()), sections[2].trim());
				                    
				                    ArrayList lines = (ArrayList)parsingResults.get(currentSection);
				                    lines.add(entry);
				                    parsingResults.put(currentSection, lines);
				                }
				                catch (Exception e) {

				                    logger.error("-- Error parsing line (" + lineNo + "): " + line);
				                    
				                    // log the data line that couldn't be parsed
				                    SetupSecurityV1.this.logMessage("HCVHC0028W", "com.ibm.jac.msg.CollectorMessages",
				                            "An entry that is not valid was found in the file {0}. The unrecognized entry is: {1}.",
				                            new Object[] { this.file.getAbsolutePath(), "(" + lineNo + ") " + line });
				                }	
				            }
			            }
			            else {
			                // A non-empty, non-comment line before any section header is fatal for
			                // the whole file.
			                CollectorException ex = new CollectorException("HCVHC0028W", 
	                                "An entry that is not valid was found in the file {0}. The unrecognized entry is: {1}.",
	                                new Object[] { this.file.getAbsolutePath(), "(" + lineNo + ") " + line });
	                        logger.error(ex);
	                        throw ex;
			            }
			        }//if(line.length() > 0)
			    }
			    br.close();
			    isr.close();
			    fin.close();
	
                // Fails when the file has fewer lines than requested sections, or fewer headers of
                // requested sections than sections requested; with two sections, a file holding
                // only 'File Security' fails.
                if(lineNo < parsingResults.keySet().size() || parsingResults.keySet().size() > sectionNo) {
                	String message = file.getAbsolutePath() + " >[no required sections]";
                    CollectorException ex = new CollectorException("HCVHC0002E", 
                            "An error occurred reading the file {0}.", new Object[] { message });
                    logger.error(ex);
                    throw ex;
                }		
			} catch (IOException e) {
                ParseException ex = new ParseException("An IOException occured during parsing: " + 
                        e.toString());
                logger.error(ex);
			    throw ex.getCollectorException(this.file.getAbsolutePath());
			} catch (InternalError e) {
                // The "[IE]" marker distinguishes this failure from the missing-sections case,
                // which reports the same message code.
                String message = this.file.getAbsolutePath() + " [IE]";
                CollectorException ex = new CollectorException("HCVHC0002E", 
                        "An error occurred reading the file {0}.", new Object[] { message });
                logger.error(ex);
                throw ex;
			} finally {
			    //-- the file is closed however the parsing ends
			    try {
			        if (fin != null)
			            fin.close();
			    } catch (IOException e) {}
			}
			
			return parsingResults;
        }
        
    }//SetupSecurityParser
    
    /**
     * One template entry: the quoted path or key as written, the numeric type from the second
     * field, and the ACL string, which also serves as the cache key in resolveACEs.
     */
    class SSTriple {
    	String fileName = null, acl = null; 
        Integer aclType = null;
        
        public SSTriple( String fileName, Integer aclType, String acl ) {
        	this.fileName = fileName;
            this.aclType = aclType;
        	this.acl = acl;
        }
    }
    
    /**
     * Properties of one output node for an ACL; isAllAccess stays null unless the node reported
     * "1" or "0".
     */
    class ConvertedSDDL {
        Short isAllAccess = null;
        String ownerName, ownerSid, ownerType, permsType, permsMask;
    }
}
