/*
 * Extracts pieces of XML by plain string searching rather than a full parser. removeComments drops
 * <!-- --> blocks, and getElements returns the text of each occurrence of a tag. getXPathElement
 * and getXPathAttributes follow a slash-separated path, descending into the first match at each
 * step. getAttributes splits a tag's name=value pairs and unescapes them with toPlain, while
 * getNameValue and decode pull Name/Value pairs out of a fragment and resolve backslash escapes.
 */
package dk.melnovex.security.utils;

import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

public class SimpleXMLParser {
	public static Properties getAttributes(String tag, String xml) throws ParseException {
		xml=removeComments(xml);
		Properties props = new Properties();
		String startTag = "<" + tag;
		// The text is cut to what follows the first "<tag", so only that occurrence's attributes
		// are read.
		xml = xml.substring(xml.indexOf(startTag) + startTag.length());
		xml = xml.trim();
		int i = 0;
		while (i < xml.length()) {
			int equalsIndex = xml.indexOf('=', i);
			int closeIndex  = xml.indexOf('>', i);
			// The loop ends when no '=' remains or a '>' comes before the next '=', so attributes
			// of child elements after the opening tag are never read.
			if (closeIndex < equalsIndex || equalsIndex == -1) break;
			String name = xml.substring(i, equalsIndex).trim();
			String value = null;
			// xml is shortened after each name, so i now indexes the new string; both branches
			// below set i relative to it.
			xml = xml.substring(equalsIndex+1).trim();
			if (xml.startsWith("\"")) {
				int quoteEnd = xml.indexOf('\"', 1);
				if (quoteEnd == -1) throw new ParseException(
					"quote not terminated as expected in "+xml,0);
				// A quoted value keeps its spaces, and it ends at the first following quote.
				value = xml.substring(1,quoteEnd);
				i = quoteEnd + 1;
			} else {
				// An unquoted value ends at the first space or at '>', stepping back before the
				// '/' of a self-closing tag; for "x=5/>" the value is "5".
				int spaceEnd = xml.indexOf(' ', 1);
				int tagEnd = xml.indexOf('>', 1);
				if (tagEnd > 0 && xml.charAt(tagEnd - 1) == '/') tagEnd--;
				if (spaceEnd == -1 || (tagEnd != -1 && tagEnd < spaceEnd)) spaceEnd = tagEnd;
				if (spaceEnd == -1) spaceEnd = xml.length();
				value = xml.substring(0,spaceEnd);
				i = spaceEnd;
			}
			value = toPlain(value);
			props.setProperty(name,value);
		}
		return props;
	}

	public static String toPlain(String xmlEncoded) {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		while (i < xmlEncoded.length()) {
			// Only these five entities are recognised, and in a single pass, so "&amp;lt;" becomes
			// "&lt;" rather than "<"; others such as "&#60;" pass through unchanged.
			if (xmlEncoded.startsWith("&lt;", i)) {
				sb.append('<');
				i+=4;
			} else if (xmlEncoded.startsWith("&gt;", i)) {
				sb.append('>');
				i+=4;
			} else if (xmlEncoded.startsWith("&amp;", i)) {
				sb.append('&');
				i+=5;
			} else if (xmlEncoded.startsWith("&quot;", i)) {
				sb.append('\"');
				i+=6;
			} else if (xmlEncoded.startsWith("&apos;", i)) {
				sb.append('\'');
				i+=6;
			} else {
				sb.append(xmlEncoded.charAt(i));
				i++;
			}
		}
		return sb.toString();
	}

	public static String toXMLEncoded(String plain) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < plain.length(); i++) {
			// Escapes the same five characters that toPlain restores, so toPlain(toXMLEncoded(s))
			// returns s.
			switch (plain.charAt(i)) {
				case '<' :  sb.append("&lt;"); break;
				case '>' :  sb.append("&gt;"); break;
				case '&' :  sb.append("&amp;"); break;
				case '\"' : sb.append("&quot;"); break;
				case '\'' : sb.append("&apos;"); break;
				default :   sb.append(plain.charAt(i));
			}
		}
		return sb.toString();
	}

	public static String[] getXPathElement(String xpath, String xml) {
		xml=removeComments(xml);
		// For "system/server" it finds every system element, then searches the first of them for
		// server elements and returns all of those.
		StringTokenizer st = new StringTokenizer(xpath, "/");
		while (st.hasMoreTokens()) {
			String nextPath = st.nextToken();
			String[] elems = getElements(nextPath, xml);
			// Any step with no match returns an empty array, while a path with no tokens falls
			// through to null.
			if (elems.length == 0) return new String[0];
			if (st.hasMoreTokens()) {
				xml = elems[0];
			} else {
				return elems;
			}
		}
		return null;
	}

	public static Properties getXPathAttributes(String xpath, String xml) throws ParseException {
		xml=removeComments(xml);
		StringTokenizer st = new StringTokenizer(xpath, "/");
		while (st.hasMoreTokens()) {
			String nextPath = st.nextToken();
			String[] elems = getElements(nextPath, xml);
			if (elems.length == 0) return null;
			if (st.hasMoreTokens()) {
				xml = elems[0];
			} else {
				// Attributes come only from the first matching element of the last step.
				return getAttributes(nextPath, elems[0]);
			}
		}
		return null;
	}

private static String removeComments(String xml) {
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < xml.length();) {
		// Text between comments is kept; an unterminated comment is kept as text from its "<!--"
		// to the end.
		int commentStart = xml.indexOf("<!--", i);
		if (commentStart == -1) {
			sb.append(xml.substring(i, xml.length()));
			break;
		}
		if (commentStart > i) {
			sb.append(xml.substring(i, commentStart));
		}
		int commentEnd = xml.indexOf("-->", commentStart);
		if (commentEnd == -1) {
			// Premature eof in xml.
			sb.append(xml.substring(commentStart, xml.length()));
			break;
		}
		i = commentEnd + "-->".length();
	}
	return sb.toString();
}

public static String[] getElements(String tag, String xml) {
	xml=removeComments(xml);
	ArrayList list = new ArrayList();
	String openTag = "<" + tag;
	String selfClose = "/>";
	String closeTag = "</"+tag+">";
	for (int i = 0; i < xml.length();) {
		int tagStart = xml.indexOf(openTag, i);
		if (tagStart == -1) break;
		int after = tagStart + openTag.length();
		// A match followed by another name character, such as "<serverList" when looking for
		// "server", is skipped so only whole tag names count.
		if (after < xml.length() && !Character.isWhitespace(xml.charAt(after))
				&& xml.charAt(after) != '>' && xml.charAt(after) != '/') {
			i = after;
			continue;
		}
		int closeIndex  = xml.indexOf(">", tagStart);
		int selfCloseIndex = xml.indexOf(selfClose, tagStart);
		if (closeIndex == -1 && selfCloseIndex == -1)  {
			// invalid structure
			break;
		}
		// The element is self-closing when the first '>' is the one in the first "/>", as in "<a
		// x=1/>".
		if (closeIndex == selfCloseIndex + 1) {
			int begin = tagStart;
			int end = xml.indexOf(selfClose, begin);
			if (end == -1) {
				// invalid <tag>?
				end = xml.length();
			} else {
				end += selfClose.length();
			}
			list.add(xml.substring(begin, end).trim());
			i = end;
		}
		else {
			// <tag...>...</tag>
			int begin = tagStart;
			// Nesting is not tracked: the first "</tag>" ends the element, and a missing close tag
			// takes the rest of the text.
			int end = xml.indexOf(closeTag, begin);
			if (end == -1) {
				// missing </tag> or invalid tag end
				end = xml.length();
			} else {
				end+=closeTag.length();
			}
			list.add(xml.substring(begin, end).trim());
			i = end;
		}

	}
	String[] arr = new String[list.size()];
	list.toArray(arr);
	return arr;
	}

public static String getValueFromTag(String startTag, String str, String endTag,
            boolean includingTags)
    {
        // Both tags match case-insensitively, but the result is cut from the original string, so
        // its case is kept. For "<Name>x</Name>" the result is "x", or the whole string when
        // includingTags is true.
        int i = str.toLowerCase().indexOf(startTag.toLowerCase());

        if (i == -1)
        {
            return null;
        }

        int j = str.toLowerCase().indexOf(endTag.toLowerCase(), i) +
            (includingTags ? endTag.length() : 0);

        return str.substring(i + (includingTags ? 0 : startTag.length()), j);
    }

	public static Properties getNameValue(String string, boolean isBase64) throws UnsupportedEncodingException
	{
		Properties p = new Properties();
		for (int i = 0; i < string.length();)
		{
			// Each pass takes the text from the next "<Name>" through the following "</Value>" (8
			// characters), reads the name and value from it, then continues after that "</Value>".
			int k = string.indexOf("<Name>", i);
			int j = string.indexOf("</Value>", i) + 8;
			if(k == -1)
				break;
			String sub = string.substring(k, j);
			String name = getValueFromTag("<Name>", sub, "</Name>", false);
			name = decode(name); 
			String value = getValueFromTag("<Value>", sub, "</Value>", false);
			if(value == null)
			{
				// When no plain "<Value>" is found, value tags with a VisibleToSigner attribute of
				// "no" and then "yes" are tried.
				value = getValueFromTag("<Value VisibleToSigner=\"no\">", sub, "</Value>", false);
			}
			if(value == null)
			{
				value = getValueFromTag("<Value VisibleToSigner=\"yes\">", sub, "</Value>", false);
			}
			value = decode(value); 
			p.setProperty(name, value);
			i = j;
		}
		return p;
	}


/**
 * Resolves backslash escapes in the given string.
 */
public static String decode(String s) {
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < s.length(); i++) {	      
		  // The backslash is dropped and the next character is kept literally, so "a\,b" gives
		  // "a,b"; every listed case does the same as the default.
		  if (s.charAt(i) == '\\')	         {
		   i++;
		   switch(s.charAt(i))	            {
		   	case '#':  sb.append("#");      break;
		   	case '+':  sb.append("+");      break;
		   	case ',':  sb.append(",");      break;
		   	case ';':  sb.append(";");      break;
		   	case '<':  sb.append("<");      break;
		   	case '>':  sb.append(">");      break;
		   	case '=':  sb.append("=");      break;
		   	default :  sb.append(s.charAt(i));
		   }
		}	      
		  else {
		   	sb.append(s.charAt(i));
		}
	}
	return sb.toString();	   
}

	public static void main(String[] args) throws Exception {
		// main reads a fixed configuration file path and prints the attributes found at
		// system/server.
		FileInputStream fis=new FileInputStream("/portalprotect/config/portalprotect-configuration.xml");
		StringBuffer sb=new StringBuffer();
		int c=0;
		byte[] ba=new byte[16];
		while((c=fis.read(ba))!=-1){
			sb.append(new String(ba,0,c));
		}
		String xml=sb.toString();
		System.out.println(getXPathAttributes("system/server", xml));
	}
}
