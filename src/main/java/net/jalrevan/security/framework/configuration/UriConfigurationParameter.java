/*
 * Parameter whose value is parsed by java.net.URI.
 */
package net.jalrevan.security.framework.configuration;

import java.net.URI;
import java.net.URISyntaxException;

public class UriConfigurationParameter extends ConfigurationParameter<URI>
{

    UriConfigurationParameter()
    {
    }

    UriConfigurationParameter(String key, URI defaultValue)
    {
        super(key, defaultValue);
    }

    /**
     * Syntax errors become a ValidationException. A null value still throws NullPointerException,
     * now carrying its own message.
     */
    @Override
    protected URI convertValue(String value) throws ValidationException
    {
        try
        {
            return new URI(value);
        } catch (URISyntaxException e)
        {
            throw new ValidationException("URI syntax not correct " + e.getMessage());
        } catch (NullPointerException e)
        {
            throw new NullPointerException("URI cannot be null");
        }
    }

    @Override
    protected String consoleType()
    {
        return "URI";
    }
}
