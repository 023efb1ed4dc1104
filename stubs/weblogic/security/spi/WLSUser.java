/*
 * Stand-in for the application server's WLSUser marker interface, which no public registry serves:
 * it marks a principal as a user.
 */
package weblogic.security.spi;

import java.security.Principal;

public interface WLSUser extends Principal {
}
