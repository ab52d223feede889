/*
 * Builds a map from each defined parameter name to the Vector of values the host handed in,
 * checking every count against the definition's bounds; the first parameter out of bounds ends the
 * whole parse with a CollectorException, so no partial map is returned.
 */
package any.common;

import com.ibm.jac.CollectorV2;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Reads the parameter values that the host handed the collector.
 */
public class ParameterParser {

    private final CollectorV2 collector;

    public ParameterParser(CollectorV2 collector) {
        this.collector = collector;
    }

    //-- Returns a Map from each parameter name to a Vector of its String values
    public Map parseParameters(CollectorParameter[] definitions) throws CollectorException {
        Map parameters = new HashMap();
        for (int i = 0; i < definitions.length; i++) {
            CollectorParameter definition = definitions[i];
            Vector values = collector.getParameterValues(definition.name);
            // An absent or empty list becomes a one-element list holding the default, so the count
            // checked below is then 1, which must itself lie within the definition's bounds.
            if (values == null || values.size() == 0) {
                values = new Vector();
                values.addElement(definition.defaultValue);
            }
            if (values.size() < definition.minCount || values.size() > definition.maxCount) {
                throw new CollectorException("HCVHC0004E", "The parameter {0} takes {1} to {2} values, not {3}.",
                        new Object[] { definition.name, "" + definition.minCount, "" + definition.maxCount, "" + values.size() });
            }
            parameters.put(definition.name, values);
        }
        return parameters;
    }
}
