package net.jalrevan.security.common.util;

import net.jalrevan.security.framework.configuration.BooleanConfigurationParameter;
import net.jalrevan.security.framework.configuration.ConfigurationParameterBuilder;
import net.jalrevan.security.framework.configuration.StringConfigurationParameter;
import net.jalrevan.security.framework.logging.Logger;

/**
 * XSSSanitizer does a simple check up on the string to validate that 
 * the configured disallowed chars (by default "<>();) are not contained in the string.
 */
public class XSSSanitizer {

  private static final StringConfigurationParameter DISALLOWED_CHARS = ConfigurationParameterBuilder.getStringConfigurationParameter("xss.sanitizer.disallowed.chars", "\"<>();");
  
  private static final BooleanConfigurationParameter FAIL_ON_DETECT = ConfigurationParameterBuilder.getBooleanConfigurationParameter("xss.sanitizer.fail.on.detect", Boolean.FALSE);
  private static final BooleanConfigurationParameter ENABLED = ConfigurationParameterBuilder.getBooleanConfigurationParameter("xss.sanitizer.enabled", Boolean.TRUE);
  
  private static final Logger logger = new Logger(XSSSanitizer.class);
  
  enum LogMessageId {
    DISSALOWED_CHARS_DETECTED;
  }

  /**
   * Sanitizes the String by checking for dissalowed chars that have been configured previously
   * 
   * <pre>
   * <code>
   * xss.sanitizer.disallowed.chars=\"<>();
   * </code>
   * </pre>
   *  
   * @param toSanitize the string that will be sanitized
   * 
   * @param identifier is a comment that is added to the identifying the sanitizing input source
   * 
   * @return the toSanitize with all disallowed chars removed
   * 
   * @throws IllegalArgumentException if the sanitizer are configured to fail on detection of any
   * dissallowed chars inside the string.
   */
  public static final String sanitize(final String toSanitize, final String identifier) {
    if(toSanitize != null & ENABLED.get()) {
      if(toSanitize.matches(getMatchPattern())) {
        logger.info(LogMessageId.DISSALOWED_CHARS_DETECTED,"Dissallowed char detected in string", toSanitize,identifier,DISALLOWED_CHARS.get());
        if(FAIL_ON_DETECT.get()) {
          throw new IllegalArgumentException("Failed to parse argument");
        }
        return toSanitize.replaceAll(getReplacementPattern(), "");
      }
    }
    
    return toSanitize;
    
  }
  
  private static String getReplacementPattern() {
    return "["+DISALLOWED_CHARS.get()+"]";
  }
  
  private static String getMatchPattern() {
    return "(?s).*["+DISALLOWED_CHARS.get()+"]+.*";
  }
}
