package dk.melnovex.security.authentication.eticket;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import net.jalrevan.security.common.util.HashUtil;

/**
 * This class represents a content provider in the eticket system
 */
public final class ContentProvider implements Externalizable {
    /**
     * Unique id for serialization purposes.
     */
	private static final long serialVersionUID = -6042914655295115802L;
    /** Name of content provider */
    private String name;
    /** Url of login to content provider */
    private String url;
    /** DistributorId to be used with content provider */
    private String distribid;
    /** Logo of content provider as byte array */
    private byte[] logo;
    /** Transient Image representation of logo */
    private transient Image logoImage;
    
    /**
     * Creates an empty ContentProvider
     */
    public ContentProvider() { }
    
    /**
     * Create a ContentProvider include logo
     * @param name Name of provider
     * @param url Login Url
     * @param distribid Distributor id to be used
     * @param logo Logo as byte array
     */
    public ContentProvider(String name, String url, String distribid, byte[] logo) {
        // The logo array is stored as given, not copied, so later changes to the caller's array
        // show up here. A logo image that was already created is not rebuilt from such changes.
        this.name = name;
        this.url = url;
        this.distribid = distribid;
        this.logo = logo;
    }
    
    /**
     * Check for equal ContentProviders. Does not compare icons.
     * @param obj Object to compare this to.
     * @return True of equal
     */
    public boolean equals(Object obj) {
    	// Only name, url and distribid are compared; the logo takes no part in equality. For each
    	// field, null matches only null.
    	if (obj == null) {
    		return false;
    	}
        
        if (!(obj instanceof ContentProvider)) {
            return false;
        }
        
        if (this == obj) {
            return true;
        }
        
        // The cast cannot fail because the instanceof check above already ruled out other types.
        ContentProvider p = (ContentProvider) obj;
        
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
        
        if (distribid != null) {
            result = result && distribid.equals(p.getDistribId());
        } else {
            result = result && p.getDistribId() == null;
        }
        
        return result;
    }
    
    /**
     * Return a hash code of objects attributes
     * @return a hash code for this object
     */
    public int hashCode() {
    	// equals ignores the logo, so any change to the fields compared there must keep this hash
    	// consistent with equals for hashed collections.
    	return HashUtil.getSecuredHashKey(this);
    }
    
    /**
     * Return a textual representation of this object
     * @return a textual representation
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(512);
        sb.append(ContentProvider.class.getName());
        sb.append(" {");
        sb.append(" name=");
        sb.append(name);
        sb.append(", url=");
        sb.append(url);
        sb.append(", distribud=");
        sb.append(distribid);
        sb.append(", logo=");
        // Only the logo size is printed, for example "logo=2048 bytes", never its content.
        sb.append(logo == null ? "None" : logo.length + " bytes");
        sb.append("}");
        return sb.toString();
    }
    
    /**
     * Return logo as byte array
     * @return the logo as byte array
     */
    public byte[] getLogo() {
    	return logo;
    }
    
    /**
     * Return logo as Image
     * @return the logo as an Image
     */
    public Image getLogoAsImage() {
        // With no logo bytes there is nothing to decode, so callers must handle a null image.
        if(logo == null) {
            return null;
        }
    	// The image is decoded once and cached in a transient field, so it is never part of the
    	// serialized form.
    	if (logoImage == null) {
    		logoImage = Toolkit.getDefaultToolkit().createImage(logo); 
    	}
        return logoImage;
    }
    
    /**
     * Return name
     * @return the contentproviders name
     */
    public String getName() {
        return name;
    }

    /**
     * Set name
     * @param name New name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Return url
     * @return the contentproviders login url
     */
    public String getUrl() {
        return url;
    }

    /**
     * Set url
     * @param url New url
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Return distribId
     * @return the contentproviders distributor id
     */
    public String getDistribId() {
        return distribid;
    }

    /**
     * Set distributor id
     * @param distribid New distributor id
     */
    public void setDistribId(String distribid) {
        this.distribid = distribid;
    }
    
    /**
     * Writes this object to the stream
     * @param out Stream to write object as bytes
     * @throws IOException When io goes wrong..
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // Version tag 1. readExternal accepts any value of 1 or more and reads the same layout.
        out.writeInt(1); // Version of object in stream
        
        // Each String goes as a flag (true means null) followed by the value only when present.
        // writeUTF fails with UTFDataFormatException above 65535 encoded bytes. The logo is not
        // written, so a deserialized instance has no logo and getLogoAsImage returns null.
        out.writeBoolean(name == null);
        if (name != null) {
            out.writeUTF(name);
        }

        out.writeBoolean(url == null);
        if (url != null) {
            out.writeUTF(url);
        }

        out.writeBoolean(distribid == null);
        if (distribid != null) {
            out.writeUTF(distribid);
        }
    }
    /**
     * Reads this object from the stream
     * @param in Stream to read object from
     * @throws IOException When io goes wrong ..
     * @throws ClassNotFoundException Can never happend...
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Read order must mirror writeExternal exactly: name, url, distribid. A version below 1
        // leaves every field at its default.
        int ver = in.readInt();
        
        if (ver >= 1) {
            // A flag of true means the value was null and no UTF string follows.
            if (!in.readBoolean()) {
                name = in.readUTF();
            }
            
            if (!in.readBoolean()) {
                url = in.readUTF();
            }
            
            if (!in.readBoolean()) {
                distribid = in.readUTF();
            }
        }
    }
    
}
