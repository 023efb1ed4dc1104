/*
 * Holds two maps for a request, values and metadata, either created empty or supplied by the
 * caller without copying; the getters return those same maps, so changes show through.
 */
package com.fennotro.security.dataauth;

import java.util.HashMap;
import java.util.Map;

public class RequestDataHolder {
    public static final String RESOURCE_NAME = "RESOURCE_NAME";
    private final Map values;
    private final Map metadata;

    public RequestDataHolder() {
        values = new HashMap();
        metadata = new HashMap();
    }

    public RequestDataHolder(Map values, Map metadata) {
        this.values = values;
        this.metadata = metadata;
    }

    public Map getValues()
    {
        return values;
    }

    public Map getMetaData()
    {
        return metadata;
    }
}
