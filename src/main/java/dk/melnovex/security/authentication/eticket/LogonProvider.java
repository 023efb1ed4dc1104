package dk.melnovex.security.authentication.eticket;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import net.jalrevan.security.common.util.HashUtil;

/**
 * This Class represents a LogonProvider
 */
public final class LogonProvider implements Externalizable {
    /**
     * Unique id for serialization purposes.
     */
	private static final long serialVersionUID = -6042780881290924570L;
    /** Name of provider */
    private String name;
    /** Url to the provider */
    private String url;
    /** Registration number for LogonProvider */
    private String regnr;
    /** Will/Should the LogonProvider result in some type of message being sent */
    private boolean acceptsMessages;
    
    /**
     * Creates an empty LogonProvider
     */
    public LogonProvider() { }
    
    /**
     * Create a LogonProvider
     * @param name Name of provider
     * @param url Url to the provider
     * @param regnr Registration number of provider
     * @param acceptMessages Will/Should the provider result in some type of message being sent
     */
    public LogonProvider(String name, String url, String regnr, boolean acceptMessages) {
        // subid-like defaults do not apply here. All four fields come straight from the arguments,
        // with no copying or validation.
        this.name = name;
        this.url = url;
        this.regnr = regnr;
        this.acceptsMessages = acceptMessages; 
    }
    
    /**
     * Compare this LogonProvider to another
     * @param obj LogonProvider to compare to
     * @return true if equal
     */
    public boolean equals(Object obj) {
    	// Equality covers name, url, regnr and acceptsMessages. For String fields, null matches
    	// only null.
    	if (obj == null) {
    		return false;
    	}
        
        if (!(obj instanceof LogonProvider)) {
            return false;
        }
        
        if (this == obj) {
            return true;
        }
        
        // The cast cannot fail because the instanceof check above already ruled out other types.
        LogonProvider p = (LogonProvider) obj;
        
        boolean result = true;
        
        if (name != null) {
            result = result && name.equals(p.getName());
        } else {
            result = result && p.getName() == null;
        }
        
        if (url != null) {
            result = result && url.equals(p.getUrl());
        } else {
            result = result && p.getUrl() == null;
        }
        
        if (regnr != null) {
            result = result && regnr.equals(p.getRegnr());
        } else {
            result = result && p.getRegnr() == null;
        }
        
        // The flag must also match, so providers that differ only in acceptsMessages are not
        // equal.
        result = result && acceptsMessages == p.getAcceptsMessages();
        
        return result;
    }
    
    /**
     * Return a hash code of objects attributes
     * @return a hash code for this object
     */
    public int hashCode() {
    	// The hash code must stay consistent with the four fields compared in equals.
    	return HashUtil.getSecuredHashKey(this);
    }
    
    /**
     * Return a textual representation of this object
     * @return a textual representation
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(128);
        sb.append(LogonProvider.class.getName());
        sb.append(" {");
        sb.append(" name=");
        sb.append(name);
        sb.append(", url=");
        sb.append(url);
        sb.append(", regnr=");
        sb.append(regnr);
        sb.append(", acceptmessages=");
        sb.append(acceptsMessages);
        sb.append("}");
        return sb.toString();
    }

    /**
     * Retrieve name of provider
     * @return the name of provider
     */
    public String getName() {
        return name;
    }

    /**
     * Set name
     * @param name the new name
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * Return url to LogonProvider
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * Set url
     * @param url the new url
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Return registration number of LogonProvider
     * @return the registration number
     */
    public String getRegnr() {
        return regnr;
    }

    /**
     * Set registration number
     * @param regnr The new registration number
     */
    public void setRegnr(String regnr) {
        this.regnr = regnr;
    }

    /**
     * Does the provider cause us to be issued a message
     * @return true if messages will be given upon successfull logon
     */
    public boolean getAcceptsMessages() {
        return acceptsMessages;
    }

    /**
     * Set wheter the provider cause us to be issued a message
     * @param acceptsMessages Set if messages are allowed
     */
    public void setAcceptsMessages(boolean acceptsMessages) {
        this.acceptsMessages = acceptsMessages;
    }
    
    /**
     * Writes this object to the stream
     * @param out Stream to write object as bytes
     * @throws IOException When io goes wrong..
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // Version tag 1. The layout is name, url, regnr as flag-plus-UTF, followed by the boolean.
        out.writeInt(1); // Version of object in stream
        
        // A flag of true means null and no value follows. writeUTF rejects strings over 65535
        // encoded bytes.
        out.writeBoolean(name == null);
        if (name != null) {
            out.writeUTF(name);
        }

        out.writeBoolean(url == null);
        if (url != null) {
            out.writeUTF(url);
        }

        out.writeBoolean(regnr == null);
        if (regnr != null) {
            out.writeUTF(regnr);
        }

        // The primitive boolean is always written, with no null flag, and must stay last to match
        // readExternal.
        out.writeBoolean(acceptsMessages);
    }

    /**
     * Reads this object from the stream
     * @param in Stream to read object from
     * @throws IOException When io goes wrong ..
     * @throws ClassNotFoundException Can never happend...
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Read order must mirror writeExternal. A version below 1 leaves all fields at their
        // defaults.
        int ver = in.readInt();
        
        if (ver >= 1) {
            if (!in.readBoolean()) {
                name = in.readUTF();
            }
            
            if (!in.readBoolean()) {
                url = in.readUTF();
            }
            
            if (!in.readBoolean()) {
                regnr = in.readUTF();
            }

            // Read unconditionally, because writeExternal always writes this boolean.
            acceptsMessages = in.readBoolean();
        }
    }
    
}
