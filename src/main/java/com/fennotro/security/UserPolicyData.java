/*
 * Serializable holder of one user's policy entry, whose fields callers set and read directly or
 * through getters. The usiProtectedEntities string is parsed as "<entity>#<code>;<code>...":
 * getProtectedEntity returns the part before the first '#', and getAcceptedCustomerCodes returns
 * the semicolon-separated codes after it. equals compares all five fields with null matching null,
 * while hashCode is computed by HashUtil from the whole object.
 */
package com.fennotro.security;

import java.io.Serializable;
import java.util.StringTokenizer;

import net.jalrevan.security.common.util.HashUtil;

/**
 * Holds user policy data for a user.
 *
 */
public class UserPolicyData implements Serializable {

        /**
         * A fixed value keeps previously serialized instances readable while the fields stay
         * compatible; changing it makes that stored data fail to deserialize.
         */
        static final long serialVersionUID = -23594747234234423L;

        /**
         * The username of the entry.
         */
        public String cn;

        /**
         * The role for the entry.
         */
        public String usiRoleName;

        /**
         * The protection key associated with the entry.
         */
        public String usiProtectionKey;

        /**
         * The Protected Entities for the entry to access.
         */
        public String usiProtectedEntities;

        /**
         * The description of the discretionary data in the entry.
         */
        public String description;

        /**
         * Leaves every field null; callers fill the public fields afterwards.
         */
        public UserPolicyData(){}

        /**
         * Builds a new instance holding the same String references, which is enough because
         * strings are immutable; skipping null fields leaves them null in the copy too, so the
         * copy equals the original.
         */
        public UserPolicyData copy(){
            UserPolicyData upd = new UserPolicyData();
            upd.cn = this.cn;
            if(this.description != null)
                upd.description = this.description;
            if(this.usiProtectedEntities != null)
                upd.usiProtectedEntities = this.usiProtectedEntities;
            if(this.usiRoleName != null)
                upd.usiRoleName = this.usiRoleName;
            if(this.usiProtectionKey != null)
                upd.usiProtectionKey = this.usiProtectionKey;

            return upd;
        }

        /**
         * Example: "A#X;Y" gives sep=1, tokenizes "X;Y" and returns ["X","Y"]; "A#" and "A" (no
         * '#') both give an empty array, and empty pieces such as in "A#X;;Y" are dropped by
         * StringTokenizer.
         */
        public String[] getAcceptedCustomerCodes() {
            if (usiProtectedEntities == null || usiProtectedEntities.length() == 0) {
                return new String[0];
            } else {
                int sep = usiProtectedEntities.indexOf('#');
                if (sep == -1) return new String[0];
                StringTokenizer st = new StringTokenizer(usiProtectedEntities.substring(sep+1), ";");
                // countTokens sizes the array before any token is consumed, so the loop fills it
                // exactly.
                String[] ccs = new String[st.countTokens()];
                for (int i = 0; i < ccs.length; i++) {
                    ccs[i] = st.nextToken();
                }
                return ccs;
            }
        }

        public String getCn() {
                return cn;
        }


        /**
         * @return Returns the description.
         */
        public String getDescription() {
                return description;
        }

        /**
         * Example: "A#X;Y" returns "A", while a value with no '#' such as "A" is returned whole;
         * null stays null.
         */
        public String getProtectedEntity() {
            if (usiProtectedEntities == null) {
                return null;
            } else {
                int sep = usiProtectedEntities.indexOf('#');
                if (sep == -1) return usiProtectedEntities;
                return usiProtectedEntities.substring(0, sep);
            }
        }

        public String getUsiProtectedEntities() {
                return usiProtectedEntities;
        }

        public String getUsiProtectionKey() {
                return usiProtectionKey;
        }

        public String getUsiRoleName() {
                return usiRoleName;
        }

        /**
         * Null fields print as "null"; the protected entities are shown unparsed.
         */
        public String toString() {
                return "cn=" + cn + ", usiRoleName=" + usiRoleName +
                        ", usiProtectionkey=" + usiProtectionKey +
                        ", usiProtectedEntities=" + getUsiProtectedEntities() +
                        ", description=" + getDescription();
        }

        @Override
        public int hashCode() {
            return HashUtil.getSecuredHashKey(this);
        }

        /**
         * The exact-class check means an instance of a subclass never equals an instance of this
         * class, even with identical fields.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            UserPolicyData other = (UserPolicyData) obj;
            if (cn == null) {
                if (other.cn != null)
                    return false;
            } else if (!cn.equals(other.cn))
                return false;
            if (description == null) {
                if (other.description != null)
                    return false;
            } else if (!description.equals(other.description))
                return false;
            if (usiProtectedEntities == null) {
                if (other.usiProtectedEntities != null)
                    return false;
            } else if (!usiProtectedEntities.equals(other.usiProtectedEntities))
                return false;
            if (usiProtectionKey == null) {
                if (other.usiProtectionKey != null)
                    return false;
            } else if (!usiProtectionKey.equals(other.usiProtectionKey))
                return false;
            if (usiRoleName == null) {
                if (other.usiRoleName != null)
                    return false;
            } else if (!usiRoleName.equals(other.usiRoleName))
                return false;
            return true;
        }



}
