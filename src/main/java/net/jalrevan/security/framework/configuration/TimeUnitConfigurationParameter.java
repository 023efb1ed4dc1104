/*
 * Parameter for durations written as "<number> <TimeUnit name>", such as "30 SECONDS". It stores
 * the value in the unit it was parsed with and returns it paired with a fixed destination unit. In
 * single key mode, prettyPrint shows it in either unit.
 */
package net.jalrevan.security.framework.configuration;

import java.util.concurrent.TimeUnit;

public class TimeUnitConfigurationParameter extends ConfigurationParameter<Duration>
{

    /**
     * The unit in which get() results and defaults are expressed.
     */
    private final TimeUnit destinationTimeUnit;

    TimeUnitConfigurationParameter(TimeUnit timeUnit)
    {
        this.destinationTimeUnit = timeUnit;
    }

    TimeUnitConfigurationParameter(String key, TimeUnit destinationTimeUnit, Duration defaultValue)
    {
        super(key, defaultValue);
        this.destinationTimeUnit = destinationTimeUnit;
    }
    
    @Override
    protected Duration convertValue(String value) throws ValidationException
    {
        // Exactly one space must separate the two parts, so "30  SECONDS" and "30SECONDS" both
        // fail the length check.
        String[] parts = value.trim().split(" ");
        if (parts.length != 2)
        {
            throw new ValidationException("Value does not follow the standard \"<duration> <timeunit>\" format");
        }
        try
        {
            long sourceDuration = Long.parseLong(parts[0]);
            TimeUnit sourceUnit = TimeUnit.valueOf(parts[1]);
            return new Duration(Long.valueOf(sourceDuration), sourceUnit);
        } catch (NumberFormatException e)
        {
            throw new ValidationException("Duration part could not be converted to number, " + e.getMessage());
        } catch (IllegalArgumentException e)
        {
            throw new ValidationException("TimeUnit is not a known unit, " + e.getMessage());
        }
    }

    /**
     * currentValue holds the Duration in its source unit; the result pairs it with
     * destinationTimeUnit.
     */
    @Override
    protected Duration innerGet()
    {
        return new Duration(currentValue, destinationTimeUnit);
    }

    @Override
    protected Duration innerGetDefault(Duration customDefaultValue)
    {
        // A null default stays null instead of being wrapped.
        if(customDefaultValue == null)
        {
            return null;
        }
        return new Duration(customDefaultValue, destinationTimeUnit);
    }

    @Override
    protected Duration innerGet(String propertyValue) throws ValidationException
    {
        Duration sourceDuration = convertValue(propertyValue);
        return new Duration(sourceDuration, destinationTimeUnit);
    }

    /**
     * Only valid in single key mode. With true it prints the stored source duration; with false it
     * prints the destination-unit value from get(). Both run under the read lock.
     */
    public String prettyPrint(boolean sourceDuration)
    {
        if (!singleKeyMode)
        {
            throw new UnsupportedOperationException("Not in single key mode");
        }
        getLock().readLock().lock();
        try
        {
            if (sourceDuration)
            {
                return currentValue.toString();
            }
            return get().toString();
        } finally
        {
            getLock().readLock().unlock();
        }
    }

    @Override
    protected String consoleType()
    {
        return "TimeUnit";
    }
}
