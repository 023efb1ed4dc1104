/*
 * Parameter that takes the property text as-is, with no validation or trimming.
 */
package net.jalrevan.security.framework.configuration;

public class StringConfigurationParameter extends ConfigurationParameter<String>
{

    StringConfigurationParameter()
    {
    }

    StringConfigurationParameter(String key, String defaultValue)
    {
        super(key, defaultValue);
    }

    @Override
    protected String convertValue(String property) throws ValidationException
    {
        return property;
    }

    @Override
    protected String consoleType()
    {
        return "String";
    }
}
