/*
 * Serializable bean describing an authorization data provider: a display name, a service name with
 * its argument map, a type and an owning application name. All of them are set through setters
 * after the no-argument constructor. DataPolicyEntry holds one of these as its provider reference.
 */
package dk.melnovex.security.authorization.client;

import java.io.Serializable;
import java.util.Map;

public class AuthorizationDataProviderEntry implements Serializable {

    private static final long serialVersionUID = 3404559487192649177L;
    private String displayName;
    /**
     * Stored by reference, not copied. Serializing this entry also serializes the map, so its
     * contents must be Serializable or writing fails with NotSerializableException.
     */
    private Map serviceArgumentsMap;
    private String serviceName;
    private String type;
    private String applicationName;

    public AuthorizationDataProviderEntry() {
    }

    public String getDisplayName() {
        return displayName;
    }

    public Map getServiceArgumentsMap() {
        return serviceArgumentsMap;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getType() {
        return type;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setServiceArgumentsMap(Map serviceArgumentsMap) {
        this.serviceArgumentsMap = serviceArgumentsMap;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getApplicationName() {
        return applicationName;
    }
}
