/*
 * Decides whether a redirect target URL may be followed by matching its host against a configured
 * domain whitelist. Absolute URLs are judged by their own host; relative URLs that start with "/"
 * are judged by the request's Host header with any port removed, and are allowed when that header
 * is absent. Both checkIfHostIsAllowed overloads share this logic and the private isHostInDomain
 * matcher, and the three-argument one also adds elapsed time to a statistics timer. A second
 * configured map translates a domain name to an exception host.
 */
package net.jalrevan.security.common.util;

import dk.melnovex.log.Logger;
import dk.melnovex.statistics.Statistics;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.jalrevan.security.framework.configuration.ConfigurationParameterBuilder;
import net.jalrevan.security.framework.configuration.ListConfigurationParameter;
import net.jalrevan.security.framework.configuration.MapConfigurationParameter;
import net.jalrevan.security.framework.configuration.StringConfigurationParameter;

/**
 * this class checks domain host white listing check. Before redirecting a
 * response to a certain URL, this class checks if the domain is whitelisted in
 * the configuration.
 */
public class WhiteListUtil {
    private static final String DOMAIN_WHITELIST_CONFIGPARAM = "domain.whitelist";
    private static final String DOMAIN_WHITELIST_EXCEPTION_CONFIGPARAM = "domain.whitelist.exception";
    private static final String REDIRECT_VIOLATION_WHITELIST_STATISTICS_PARAM = "RedirectCheck Violating Whitelist";
    /**
     * Defaults to an empty list, which makes every check return false until domains are
     * configured.
     */
    private static ListConfigurationParameter<StringConfigurationParameter, String> whiteList =
            ConfigurationParameterBuilder.getListOfStringConfigurationParameters(DOMAIN_WHITELIST_CONFIGPARAM,
                                                                                 new ArrayList());
    /**
     * Maps a domain name to another host; defaults to an empty map.
     */
    private static MapConfigurationParameter<StringConfigurationParameter, String> whiteListException = ConfigurationParameterBuilder.getMapWithStringConfigurationParameter(DOMAIN_WHITELIST_EXCEPTION_CONFIGPARAM,
                                                                                                                                                                              new HashMap());

    private static final String loggerName = "HTTPTNLPLUG";

    /**
     * checks the URL host to see if it is included in an whitelist.
     * Violations are recorded in the given statistics.
     * 
     * @param url
     * @param request
     * @param stats
     * 
     * @return true if host is whitelisted
     */
    public static boolean checkIfHostIsAllowed(String url, HttpServletRequest request, Statistics stats) {
        // Start time for the violation timer; elapsed time is added only on the paths that return
        // false, while the three true returns skip the timer.
        long timer = System.currentTimeMillis();
        boolean result = false;
        List<String> whiteListedDomains = whiteList.get();
        // The url null check is here because later steps call methods on url.
        if (whiteListedDomains == null || whiteListedDomains.size() == 0 || url == null) {
            Logger.warn(loggerName, "HTTPTNLPLUG40008", "There are no domains whitelisted OR URL is null! URL being checked:" +
                        url);
            stats.getTimer(REDIRECT_VIOLATION_WHITELIST_STATISTICS_PARAM).add(System.currentTimeMillis() - timer);
            return result;
        }

        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            // URI.getHost is null for relative references such as "/login?x=1" and for forms like
            // "mailto:a"; only the leading "/" case can pass.
            if (host == null) {
                //relative URLs can be treated as allowed
                if (url.startsWith("/")) {

                    //now check if host header is OK

                    String hostHeadaer = request.getHeader("host");
                    if (hostHeadaer != null) {
                        int i = hostHeadaer.indexOf(':');
                        if (i != -1) {
                            hostHeadaer = hostHeadaer.substring(0, i);
                        }

                        for (String whiteListedDomain : whiteListedDomains) {
                            if (isHostInDomain(hostHeadaer, whiteListedDomain)) {
                                return true;
                            }
                        }

                        Logger.warn(loggerName, "HTTPTNLPLUG40008",
                                    "There is a mismatch between the http host header field and the whitelisted hosts! URL being checked:" +
                                    url);

                        stats.getTimer(REDIRECT_VIOLATION_WHITELIST_STATISTICS_PARAM).add(System.currentTimeMillis() -
                                                                                          timer);

                        return false;
                    }

                    // A relative URL with no Host header is allowed without any whitelist match.
                    return true;
                }

                // A URL without a host that does not start with "/" is rejected.
                stats.getTimer(REDIRECT_VIOLATION_WHITELIST_STATISTICS_PARAM).add(System.currentTimeMillis() - timer);
                return false;
            }

            // Absolute URL: allowed when its host matches any whitelist entry; no match falls
            // through to false.
            for (String whiteListedDomain : whiteListedDomains) {
                if (isHostInDomain(host, whiteListedDomain)) {
                    return true;
                }
            }
        }
        catch (URISyntaxException e) {
            // An unparseable URL is logged and falls through, so the result stays false.
            Logger.warn(loggerName, "HTTPTNLPLUG40008", "Problem with URL:" + url, e);
        }
        stats.getTimer(REDIRECT_VIOLATION_WHITELIST_STATISTICS_PARAM).add(System.currentTimeMillis() - timer);
        return result;
    }

    /**
     * Checks the host name in the URL to see if it is in the configured
     * whitelist.
     * 
     * @param url
     * @param request
     * 
     * @return true if the URL host name is in the whitelist.
     */
    public static boolean checkIfHostIsAllowed(String url, HttpServletRequest request) {
        // Same decisions as the three-argument overload but without recording any statistics.
        boolean result = false;
        List<String> whiteListedDomains = whiteList.get();
        if (whiteListedDomains == null || whiteListedDomains.size() == 0 || url == null) {
            Logger.warn(loggerName, "HTTPTNLPLUG40008", "There are no domains whitelisted OR URL is null! URL being checked:" +
                        url);
            return result;
        }

        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            if (host == null) {
                //relative URLs can be treated as allowed
                if (url.startsWith("/")) {

                    //now check if host header is OK

                    String hostHeadaer = request.getHeader("host");
                    if (hostHeadaer != null) {
                        int i = hostHeadaer.indexOf(':');
                        if (i != -1) {
                            hostHeadaer = hostHeadaer.substring(0, i);
                        }

                        for (String whiteListedDomain : whiteListedDomains) {
                            if (isHostInDomain(hostHeadaer, whiteListedDomain)) {
                                return true;
                            }
                        }

                        Logger.warn(loggerName, "HTTPTNLPLUG40008",
                                    "There is a mismatch between the http host header field and the whitelisted hosts! URL being checked:" +
                                    url);
                        return false;
                    }

                    return true;
                }

                return false;
            }

            for (String whiteListedDomain : whiteListedDomains) {
                if (isHostInDomain(host, whiteListedDomain)) {
                    // The first matching entry decides, so break skips the rest of the list.
                    result = true;
                    break;
                }
            }
        }
        catch (URISyntaxException e) {
            Logger.warn(loggerName, "HTTPTNLPLUG40008", "Problem with URL:" + url, e);
        }

        return result;
    }

    /**
     * Gets the Whitelist exceptional domain host name defined in configuration.
     * 
     * @param urlDomainName
     * 
     * @return exceptional domain host name.
     */
    public static String getDomainFromExceptionWhiteList(String urlDomainName) {
        Map<String, String> compatibleHostMap = whiteListException.get();
        // Returns the configured value for that exact key, or null when the key is not in the map.
        return compatibleHostMap.get(urlDomainName);
    }

    /**
     * Case-insensitive suffix match on label boundaries. For the entry "example.com",
     * "a.example.com" and "EXAMPLE.COM" match but "badexample.com" does not, because the suffix
     * must start with a dot. An entry with a leading dot, ".example.com", matches "a.example.com"
     * by suffix and "example.com" through substring(1).
     */
    private static boolean isHostInDomain(String host, String domain) {
        String h = host.toUpperCase();
        String d = domain.toUpperCase();
        if (d.startsWith(".")) {
            return h.endsWith(d) || h.equals(d.substring(1));
        }
        return h.equals(d) || h.endsWith("." + d);
    }
}
