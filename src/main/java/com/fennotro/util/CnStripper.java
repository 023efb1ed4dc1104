package com.fennotro.util;

public class CnStripper
{
    /**
     * strip the input string for crap
     * everything before and including the ':'
     * and everything including and after ','
     */
    public static String strip(String cn)
    {
        // A null cn throws NullPointerException here.
        cn = cn.trim();

        if (cn.indexOf(',') != -1)
        {
            // "Common Name, Organisation, Country"
            // - cut off everything including and after ','
            cn = cn.substring(0, cn.indexOf(',')).trim();
        }

        int openParen = cn.indexOf('(');

        if (openParen != -1)
        {
            // "Name (Full Name:userid)"
            // - cut off everything before and including ':',
            //   but leave the userid

            StringBuffer sb = new StringBuffer();
            sb.append(cn.substring(0, openParen).trim());
            sb.append(' ');

            // The final character is always dropped as the closing ')'. "Name (Full Name:userid)"
            // becomes "Name_userid"; without ':' the text after the last space is kept, so "Name
            // (Full userid)" also gives "Name_userid".
            if (cn.indexOf(':') != -1)
                sb.append(cn.substring(cn.indexOf(':') + 1, cn.length() - 1));
            else
                sb.append(cn.substring(cn.lastIndexOf(' ') + 1, cn.length() - 1));

            return sb.toString().trim().replace(' ', '_');
        }

        else
        {
            // no fancy contents in CN, just replace spaces
            // with underscores
            return cn.trim().replace(' ', '_');
        }
    }
}
