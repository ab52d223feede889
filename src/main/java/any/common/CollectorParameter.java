package any.common;

import com.ibm.jac.CollectorV2;

/**
 * Definition of a collector parameter: its name, type code (0: text), the least and the most
 * number of values, and the value used when the host hands none.
 */
public class CollectorParameter {

    final String name;
    final int minCount, maxCount;
    final String defaultValue;

    public CollectorParameter(String name, CollectorV2 collector, int type, int minCount, int maxCount, String defaultValue) {
        this.name = name;
        this.minCount = minCount;
        this.maxCount = maxCount;
        this.defaultValue = defaultValue;
    }
}
