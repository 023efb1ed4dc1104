/*
 * Configuration parameter whose string value must exactly name one constant of a given enum type.
 */
package net.jalrevan.security.framework.configuration;

import java.lang.reflect.Method;
import java.util.Arrays;

public class EnumConfigurationParameter<E extends Enum<E>> extends ConfigurationParameter<E>
{
    private Class<E> enumClass;

    EnumConfigurationParameter(Class<E> enumClass)
    {
        this.enumClass = enumClass;
    }

    EnumConfigurationParameter(String key, E defaultValue, Class<E> enumClass)
    {
        super(key, defaultValue);
        this.enumClass = enumClass;
    }

    /**
     * Calls the enum's static values() method reflectively to list the allowed constants. If
     * reflection fails, the exception message goes into the text instead.
     */
    @Override
    protected String consoleType()
    {
        StringBuilder result = new StringBuilder("Enum with values: ");
        try
        {
            Method method = enumClass.getMethod("values");
            E[] values = (E[]) method.invoke(null);
            result.append(Arrays.asList(values));
        } catch (Exception e)
        {
            result.append(e.getMessage());
        }
        return result.toString();
    }

    /**
     * Matching is exact and case-sensitive: "SECONDS" matches TimeUnit.SECONDS, but "seconds"
     * becomes a ValidationException.
     */
    @Override
    protected E convertValue(String value) throws ValidationException
    {
        try
        {
            return Enum.valueOf(enumClass, value);
        } catch (IllegalArgumentException e)
        {
            throw new ValidationException("Value is not a known constant, " + e.getMessage());
        }
    }
}
