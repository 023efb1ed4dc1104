/*
 * Parameter holding a String-keyed map, parsed from semicolon-separated key=value pairs, with each
 * value converted by a template parameter.
 */
package net.jalrevan.security.framework.configuration;

import java.util.HashMap;
import java.util.Map;

public class MapConfigurationParameter<V extends ConfigurationParameter<?>, T> extends ConfigurationParameter<Map<String, T>>
{

    final V templateObject;

    public MapConfigurationParameter(V template)
    {
        this.templateObject = template;
        
    }

    public MapConfigurationParameter(String key, Map<String, T> defaultValue, V template)
    {
        super(key, defaultValue);
        this.templateObject = template;
    }

    @Override
    protected String consoleType()
    {
        return "Map";
    }

    /**
     * "a=1;b=2" gives {a=1, b=2}. Keys and values are not trimmed. In "a=1=2" only "1" is used. A
     * repeated key keeps its last value. A piece without "=" throws ValidationException.
     */
    @Override
    protected Map<String, T> convertValue(String value) throws ValidationException
    {
        Map result = new HashMap<String, T>();
        String[] mappings = value.split(";");
        for (String mapping : mappings)
        {
            String[] keyValue = mapping.split("=");
            if (keyValue.length < 2)
            {
                throw new ValidationException("Map entry '" + mapping + "' is not in key=value form");
            }
            result.put(keyValue[0],templateObject.convertValue(keyValue[1]));
        }
        return result;
    }
}
