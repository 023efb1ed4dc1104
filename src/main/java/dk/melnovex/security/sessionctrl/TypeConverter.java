/*
 * Swaps primitive Class objects in a parameter-type array for empty marker classes, and back
 * again, changing the array in place. The invocation handler converts a method's parameter types
 * this way before packing them into an ExtendedProxyCommand, and convertToPrimitive restores them.
 */
package dk.melnovex.security.sessionctrl;

public final class TypeConverter
{
	public static final class SCLBoolean { }
	public static final class SCLByte { }
	public static final class SCLChar { }
	public static final class SCLDouble { }
	public static final class SCLFloat { }
	public static final class SCLInt { }
	public static final class SCLLong { }
	public static final class SCLShort { }

	public static void convertFromPrimitive(Class[] types)
	{    
		// All eight primitives are mapped. Void, reference types and primitive arrays such as
		// int[] stay as they are.
		for (int i=0; i<types.length; i++)
		{
			Class type = types[i];
			if (type == Boolean.TYPE)
			{
				types[i] = SCLBoolean.class;
			}
			else if (type == Byte.TYPE)
			{
				types[i] = SCLByte.class;
			}
			else if (type == Double.TYPE)
			{
				types[i] = SCLDouble.class;
			}
			else if (type == Float.TYPE)
			{
				types[i] = SCLFloat.class;
			}
			else if (type == Integer.TYPE)
			{
				types[i] = SCLInt.class;
			}
			else if (type == Long.TYPE)
			{
				types[i] = SCLLong.class;
			}
			else if (type == Short.TYPE)
			{
				types[i] = SCLShort.class;
			}
			else if (type == Character.TYPE)
			{
				types[i] = SCLChar.class;
			}
		}
	}

	/**
	 * Reverses convertFromPrimitive, so a round trip leaves the array as it began; entries that
	 * are not marker classes are left alone.
	 */
	public static void convertToPrimitive(Class[] types)
	{    
		for (int i=0; i<types.length; i++)
		{
			Class type = types[i];
			if (type == SCLBoolean.class) types[i] = Boolean.TYPE;
			if (type == SCLByte.class) types[i] = Byte.TYPE;
			if (type == SCLDouble.class) types[i] = Double.TYPE;
			if (type == SCLFloat.class) types[i] = Float.TYPE;
			if (type == SCLInt.class) types[i] = Integer.TYPE;
			if (type == SCLLong.class) types[i] = Long.TYPE;
			if (type == SCLShort.class) types[i] = Short.TYPE;
			if (type == SCLChar.class) types[i] = Character.TYPE;
		}
	}
}
