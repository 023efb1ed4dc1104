package dk.melnovex.security.authorization.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Representation of protected data instance. Combining data policy,
 * protection key and protected entity in a key - lock - resource structure.
 * @see DataPolicyEntry
 */
public class ProtectedDataInstance implements Serializable {
    private static final long serialVersionUID = -6668455900716954038L;

    private DataPolicyEntry dataPolicy;
    private ACLEntry aclEntry;
    private List<String> protectionKey = new ArrayList<String>();
    private List<String> protectedEntity = new ArrayList<String>();

    /**
     * Get the data policy which requires the protection key.
     */
    public DataPolicyEntry getDataPolicy() {
        return dataPolicy;
    }

    /**
     * Get the ACL entry which has the data policy.
     */
    public ACLEntry getAclEntry() {
        return aclEntry;
    }

    /**
     * Get protection key elements.
     */
    public List<String> getProtectionKey() {
        return protectionKey;
    }

    public List<String> getProtectedEntity() {
        return protectedEntity;
    }

    public void setDataPolicy(DataPolicyEntry dataPolicy) {
        this.dataPolicy = dataPolicy;
    }

    public void setAclEntry(ACLEntry aclEntry) {
        this.aclEntry = aclEntry;
    }

    public void setProtectionKey(List<String> protectionKey) {
        this.protectionKey = protectionKey;
    }

    public void setProtectedEntity(List<String> protectedEntity) {
        this.protectedEntity = protectedEntity;
    }

}
