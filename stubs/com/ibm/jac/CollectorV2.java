/*
 * Stand-in for the host agent's collector base class, which can't be had here. It holds only
 * the members that the collector and its helpers call: the host itself is not rebuilt.
 */
package com.ibm.jac;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public abstract class CollectorV2 {

    //-- parameter name -> Vector of String values, handed in by the host
    private Map parameterValues = new HashMap();

    public abstract String[] getCompatibleOS();

    public abstract int getReleaseNumber();

    public abstract String getDescription();

    public abstract CollectorTable[] getTables();

    public abstract Vector getParameters();

    public abstract Message[] executeV2();

    //-- The host hands the collector the values of its parameters
    public void setParameterValues(Map parameterValues) {
        this.parameterValues = parameterValues;
    }

    //-- Returns the values handed in for the name, or null when none were
    public Vector getParameterValues(String name) {
        return (Vector)parameterValues.get(name);
    }

    //-- No message bundle ships here: the default text is shown, filled in with the args
    public void logMessage(String messageKey, String bundleName, String defaultText, Object[] args) {
        System.out.println(messageKey + ": " + MessageFormat.format(defaultText, args));
    }

    public void stackTrace(Throwable t, Object source, String method) {
        System.err.println("-- Exception in " + source.getClass().getName() + "." + method);
        t.printStackTrace();
    }

    public static class CollectorTable {
        //-- The table name is for the host's tables, not kept here
        private final Vector columns = new Vector();

        public CollectorTable(String name) {
        }

        public void addColumn(Column column) {
            columns.addElement(column);
        }

        public Vector getColumns() {
            return columns;
        }

        public static class Column {
            //-- The SQL type, length and constraint are for the host's tables, not kept here
            private final String name;

            public Column(String name, int sqlType, int length) {
                this.name = name;
            }

            public Column(String name, int sqlType, int length, String constraint) {
                this(name, sqlType, length);
            }

            public String getName() {
                return name;
            }
        }
    }
}
