package dk.melnovex.security.utils;

public final class PasswordUtils
{
    public static final String PREFIX = "{encoded}";
    
    private PasswordUtils() {}
    
    public static void main(String[] args)
    {
        System.out.println("PortalProtect password obfuscation");
        System.out.println();
        
        if (args.length < 1)
        {
            System.out.println("Missing password parameter");
            // Exit code 1 signals the missing argument.
            System.exit(1);
        }
        
        System.out.println("Obfuscated password: " + PREFIX + Obfuscator.encode(args[0]));
    }
    
    public static String getPassword(String encodedPassword)
    {
        // A null argument throws NullPointerException here.
        if (encodedPassword.startsWith(PREFIX))
        {
            return DeObfuscator.decode(encodedPassword.substring(PREFIX.length()));
        }
        else
        {
            return encodedPassword;
        }
    }
}
