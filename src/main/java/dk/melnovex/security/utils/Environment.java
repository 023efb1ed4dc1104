package dk.melnovex.security.utils;

import org.apache.log4j.Category;

/**
 *
 * Properties Utilities
 *
 */
public class Environment
{
	protected static transient Category cat = Category.getInstance(Environment.class.getName());

	/**
	* Replace every ${name} macro in the given string with the value of the
	* system property of that name.
	*
	* @param inThis the string containing the macros
	*
	* @return the string with the macros replaced
	*
	**/
	public static String replaceWithMacro(String inThis)
	{

		int start = 0;
		int end = 0;
		int pos = 0;
		String systemProperty;
		String newValue;
		StringBuffer newString = new StringBuffer();

		while (start < inThis.length() && start != -1 && pos < inThis.length())
		{
			// found a macro
			start = inThis.indexOf("${", pos);
			// An unclosed "${" ends the scan and is copied through unchanged. Example: "a${x}b"
			// with x set to 1 gives "a1b".
			end = inThis.indexOf("}", start);

			if (start != -1 && end != -1)
			{
				// find the system parameter name
				systemProperty = inThis.substring(start + 2, end);

				// find the new value from the system properties
				newValue = System.getProperty(systemProperty);

				// append the text from pos to start
				newString.append(inThis.substring(pos, start));
				// An unset property is inserted as the text "null".
				newString.append(newValue);
				pos = end + 1;
			}
			else
			{
				// no complete macro left
				break;
			}
		}

		// append the remainer
		newString.append(inThis.substring(pos, inThis.length()));

		return newString.toString();
	}

}
