/*
 * Stand-in for the host agent's part, and no more: creates the collector class named on the
 * command line, hands it the NAME=value arguments as parameter values, runs executeV2() and
 * prints every Message returned, its name and then each row.
 *
 *   java -cp target/classes com.ibm.jac.Runner win.any.SetupSecurityV1 TEMPLATE_FILENAME=t.inf
 */
package com.ibm.jac;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class Runner {

    public static void main(String[] args) throws Exception {
        CollectorV2 collector = (CollectorV2)Class.forName(args[0]).getDeclaredConstructor().newInstance();
        Vector names = collector.getParameters();
        Map parameterValues = new HashMap();
        for (int i = 1; i < args.length; i++) {
            int sep = args[i].indexOf('=');
            String name = sep == -1 ? args[i] : args[i].substring(0, sep);
            if (sep == -1 || names.contains(name) == false) {
                System.err.println("Refused: " + args[i] + " (the parameters are " + names + ", given as NAME=value)");
                System.exit(2);
            }
            //-- a name given twice gives two values
            if (parameterValues.containsKey(name) == false)
                parameterValues.put(name, new Vector());
            ((Vector)parameterValues.get(name)).addElement(args[i].substring(sep + 1));
        }
        collector.setParameterValues(parameterValues);

        Message[] messages = collector.executeV2();
        for (int m = 0; m < messages.length; m++) {
            System.out.println(messages[m].getName());
            for (int r = 0; r < messages[m].getDataVector().size(); r++) {
                Object[] row = (Object[])messages[m].getDataVector().elementAt(r);
                StringBuilder line = new StringBuilder("  ");
                for (int c = 0; c < row.length; c++)
                    line.append(c == 0 ? "" : " | ").append(row[c]);
                System.out.println(line);
            }
        }
    }
}
