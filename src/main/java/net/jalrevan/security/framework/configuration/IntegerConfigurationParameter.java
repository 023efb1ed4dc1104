/*
 * Parameter that parses a decimal int and rejects values outside an inclusive min-to-max range,
 * describing that range for the status page.
 */
package net.jalrevan.security.framework.configuration;

public class IntegerConfigurationParameter extends ConfigurationParameter<Integer>
{

    private final int min;
    private final int max;

    IntegerConfigurationParameter(int min, int max)
    {
        this.min = min;
        this.max = max;
    }

    IntegerConfigurationParameter(String key, Integer defaultValue, int min, int max)
    {
        super(key, defaultValue);
        this.min = min;
        this.max = max;
    }

    /**
     * With min 1 and max 10, "10" passes and "11" fails the max check. "abc" and "1.5" fail
     * parsing, and each failure ends as a ValidationException. Spaces are not trimmed, so " 5"
     * also fails.
     */
    @Override
    protected Integer convertValue(String value) throws ValidationException
    {
        int result;
        try
        {
            result = Integer.parseInt(value);
            if (result < min)
            {
                throw new ValidationException("Value is lesser than:" + min);
            }
            if (result > max)
            {
                throw new ValidationException("Value is greather than:" + max);

            }
        } catch (NumberFormatException e)
        {
            throw new ValidationException("Got NumberFormatException while converting to int, " + e.getMessage());
        }
        return result;
    }

    /**
     * The full int range is reported as no validation.
     */
    @Override
    protected String consoleType()
    {
        if (max == Integer.MAX_VALUE && min == Integer.MIN_VALUE)
        {
            return "Integer (not validated)";
        }
        return "Integer with range " + min + " to " + max;
    }
}
