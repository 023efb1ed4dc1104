/*
 * Resolves XPath namespace prefixes in both directions from the given map. The map is kept, not
 * copied, so later changes to it show through. A reverse lookup returns the first prefix found
 * bound to the URI.
 */
package net.jalrevan.security.framework.logging;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;

/**
 * Namespace prefixes for XPath expressions, from a map of prefix to URI.
 */
public class NamespaceContext implements javax.xml.namespace.NamespaceContext {
	private final Map<String, String> prefixToUri;

	public NamespaceContext(Map<String, String> prefixToUri) {
		this.prefixToUri = prefixToUri;
	}

	public String getNamespaceURI(String prefix) {
		String uri = prefixToUri.get(prefix);
		// An unknown prefix maps to the empty no-namespace URI rather than to null.
		return uri != null ? uri : XMLConstants.NULL_NS_URI;
	}

	public String getPrefix(String namespaceURI) {
		for (Map.Entry<String, String> e : prefixToUri.entrySet())
			if (e.getValue().equals(namespaceURI))
				return e.getKey();
		return null;
	}

	public Iterator getPrefixes(String namespaceURI) {
		String prefix = getPrefix(namespaceURI);
		return prefix == null ? Collections.emptyList().iterator() : Collections.singletonList(prefix).iterator();
	}
}
