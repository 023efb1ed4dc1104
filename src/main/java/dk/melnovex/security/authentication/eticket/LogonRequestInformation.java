package dk.melnovex.security.authentication.eticket;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This class represents the information sent in request to <code>ETicketController</code><br>
 * To generate a ticket for the <code>ContentProvider</code>.
 */
public class LogonRequestInformation implements Externalizable {
	/**
     * Unique id for serialization purposes.
     */
	private static final long serialVersionUID = -4889992551604706842L;
	/** Url of the request */
    private String url;
    /** Url of the error handler call */
    private String errorurl;
    /** Explanation to users */
    private String besked = null;
    /** Subscriptionid for provider */
    private int subid = 1;
    /** Request UserId */
    private boolean requestID;
    /** Request Users Email-address */
    private boolean requestEmail;
    /** Request Users address */
    private boolean requestAddress;
    /** Request UserProviderUrl to provider */
    private boolean requestUrl;

    /**
     * Create a empty <code>RequestInformation</code>
     */
    public LogonRequestInformation() { }    

	/**
	 * Create a <code>RequestInformation</code> object withe parameters set
	 */
	public LogonRequestInformation(String url, String errorurl, boolean requestID, boolean requestEmail,
                                   boolean requestAddress, boolean requestUrl) {
		// This constructor sets neither subid nor the message. subid stays at its default of 1 and
		// the message stays null until the setters are used.
		this.url = url;
        this.errorurl = errorurl;
        this.requestID = requestID;
        this.requestEmail = requestEmail;
        this.requestAddress = requestAddress;
        this.requestUrl = requestUrl;
	}

    /**
     * Return a textual presentation of this class
     * @return what is stored in RequestInformation
     */
	public String toString() {
		// url, errorurl and subid are left out. The message is shown only when non-empty.
		StringBuffer sb = new StringBuffer(128); 
        sb = sb.append("LogonRequestInformation {");
        sb.append("reqid="); sb.append(getRequestId());
        sb.append(", reqadr="); sb.append(getRequestAddress());
        sb.append(", requrl="); sb.append(getRequestUrl());
        sb.append(", reqemail="); sb.append(getRequestEmail());
        if (getMessage() != null && getMessage().length() > 0) { sb.append(", message="); sb.append(getMessage()); }
		sb.append("}");
		return sb.toString();
	}

    /**
     * Return ErrorUrl
     * @return the errorurl
     */
	public String getErrorUrl() {
		return errorurl;
	}

    /**
     * Return the url
     * @return the url
     */
	public String getUrl() {
		return url;
	}

    /**
     * Return if RequestID should be requested
     * @return If RequestID should be requested
     */
    public boolean getRequestId() {
        return requestID;
    }

    /**
     * Return if Requestemail should be requested
     * @return the requestemail
     */
    public boolean getRequestEmail() {
        return requestEmail;
    }

    /**
     * Return if RequestAddress should be requested
     * @return the requestaddress
     */
    public boolean getRequestAddress() {
        return requestAddress;
    }

    /**
     * Return if RequestUrl should be requested
     * @return the requestUrl
     */
    public boolean getRequestUrl() {
        return requestUrl;
    }

    /**
     * Return SubscriptionID to use with eTicketLogon
     * @return subid
     */
    public int getSubID() {
        return subid;
    }

    /**
     * Set SubScriptionID to use with eTicketLogon
     * @param id SubscriptionId
     */
    public void setSubID(int id) {
        this.subid = id;
    }

    /**
     * Find message that should be shown to users
     * @return message to the user
     */
    public String getMessage() {
        return besked;
    }

    /**
     * Set message to be displayed to user
     * @param msg message to be displayed to user
     */
    public void setMessage(String msg) {
        besked = msg;
    }

    /**
     * Writes this object to the stream
     * @param out Stream to write object as bytes
     * @throws IOException When io goes wrong..
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // Stream layout after version 1 is errorurl, url, message, the four request flags, then
        // subid. readExternal depends on this exact order.
        out.writeInt(1); // Version of object in stream

        // A flag of true means null and no value follows.
        out.writeBoolean(errorurl == null);
        if (errorurl != null) {
            out.writeUTF(errorurl);
        }

        out.writeBoolean(url == null);
        if (url != null) {
            out.writeUTF(url);
        }

        out.writeBoolean(besked == null);
        if (besked != null) {
            // The message goes as a serialized byte[] rather than through writeUTF, so the
            // 65535-byte limit does not apply. getBytes uses the platform default charset, and
            // readExternal decodes with the default charset of the reading side, so both sides
            // need the same default charset for non-ASCII text.
            out.writeObject(besked.getBytes());
        }
        
        out.writeBoolean(requestID);
        out.writeBoolean(requestEmail);
        out.writeBoolean(requestAddress);
        out.writeBoolean(requestUrl);
        out.writeInt(subid);
    }

    /**
     * Reads this object from the stream
     * @param in Stream to read object from
     * @throws IOException When io goes wrong ..
     * @throws ClassNotFoundException If the class of the stored message cannot be found
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // A version below 1 leaves every field at its default, including subid of 1.
        int ver = in.readInt();

        if (ver >= 1) {
            if (!in.readBoolean()) {
                errorurl = in.readUTF();
            }

            if (!in.readBoolean()) {
                url = in.readUTF();
            }

            if (!in.readBoolean()) {
                // readObject can throw ClassNotFoundException, and the cast fails unless the
                // stream holds a byte[] at this point.
                besked = new String( (byte[]) in.readObject());
            }
            requestID = in.readBoolean();
            requestEmail = in.readBoolean();
            requestAddress = in.readBoolean();
            requestUrl = in.readBoolean();
            // subid is read last, matching writeInt at the end of writeExternal.
            subid = in.readInt();
        }
    }

}
