/*
 * Parameter holding a list, parsed by splitting on semicolons and converting each trimmed piece
 * with a template parameter of the element type.
 */
package net.jalrevan.security.framework.configuration;

import java.util.ArrayList;
import java.util.List;

public class ListConfigurationParameter<V extends ConfigurationParameter, T> extends ConfigurationParameter<List<T>>
{

    final V templateObject;

    public ListConfigurationParameter(V template)
    {
        this.templateObject = template;
    }

    public ListConfigurationParameter(String key, List<T> defaultValue, V template)
    {
        super(key, defaultValue);
        this.templateObject = template;
    }

    /**
     * "1; 2 ;3" with an integer template gives [1, 2, 3]. String.split drops trailing empty
     * pieces, so "1;2;" yields two elements, but "1;;2" passes an empty string to the template.
     * The first element that fails aborts the whole conversion.
     */
    @Override
    protected List<T> convertValue(String property) throws ValidationException
    {
        List<T> result = new ArrayList<T>();
        String[] values = property.split(";");
        for (String value : values)
        {
            T element = (T) templateObject.convertValue(value.trim());
            result.add(element);
        }

        return result;
    }

    @Override
    protected String consoleType()
    {
        return "; separated list of " + templateObject.consoleType();
    }
}
