/*
 * Carries an eticket response back to a customer application: the user's identity, address and
 * contact strings held by the superclass, plus key label, timestamp, registration number and
 * authenticator. writeExternal writes the superclass part first, then version 1 and each of the
 * four strings behind a null marker. readExternal consumes them in the same order, so the two
 * methods must be changed together. toString builds a readable dump of most fields.
 */
package dk.melnovex.security.authentication.eticket;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * ETicket object used for transmitting
 * eticket responses to a customer application from the eticket server
 * @see RequestTicket
 */
public final class ResponseTicket extends LogonResponseInformation
{
    private static final long serialVersionUID = -6042900583103205914L;
    private String keyLabel = null;
    private String timestamp = null;
    private String regnr = null;
    private String authenticator=null;
    
    /**
     * All eleven user strings go to the superclass constructor; only the last four are kept here.
     */
    public ResponseTicket(String userid, String firstname, String lastname, String street, String house, String floor, String city, String zipcode, String coaddress, String url, String email, String keyLabel, String timestamp, String regnr, String authenticator)
    {
        super(userid, firstname, lastname, street, house, floor, city, zipcode, coaddress, url, email);
        this.keyLabel = keyLabel;
        this.timestamp = timestamp;
        this.regnr = regnr;
        this.authenticator = authenticator;
    }

    /**
     * Leaves the four local strings null so readExternal can fill them from a stream.
     */
    public ResponseTicket() {
        super();
    }

    /**
     * returns the authenticator string which is used for authentication for the customer application
     */
    public String getAuthenticator()
    {
        return authenticator;
    }
    
    /**
     * returns the registration nr.
     */
    public String getRegNumber()
    {
        return regnr;
    }
    /**
     * returns the key label
     */
    public String getKeyLabel()
    {
        return keyLabel;
    }
    /**
     * returns the timestamp
     */
    public String getTimeStamp()
    {
        return timestamp;
    }
    public String toString() {
        // 2048 is only the starting capacity; StringBuffer grows if the appended text is longer.
        StringBuffer sb = new StringBuffer(2048);
        sb = sb.append("ResponseTickte {");
        sb.append("regnr=");
        sb.append(regnr);
        sb.append("authenticator=");
        sb.append(authenticator);
        sb.append("timestamp=");
        sb.append(timestamp);
        sb.append(", firstname=");
        sb.append(this.getFirstname());
        sb.append(", lastname=");
        sb.append(this.getLastname());
        sb.append(", street=");
        sb.append(this.getStreet());
        sb.append(", house=");
        sb.append(this.getStreet());
        sb.append(", house=");
        sb.append(this.getStreet());
        sb.append(", floor=");
        sb.append(this.getFloor());
        sb.append(", city=");
        sb.append(this.getCity());
        sb.append(", zip=");
        sb.append(this.getZipCode());
        sb.append(", co=");
        sb.append(this.getCoAddress());
        sb.append(", url=");
        sb.append(this.getUrl());
        sb.append(", email=");
        sb.append(this.getEmail());
        // The message is appended only when it is non-null and non-empty.
        if(this.getMessage() != null && this.getMessage().length() > 0) {
        	sb.append(", message=");
        	sb.append(this.getMessage());
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * write the object to an object stream
     * @param out
     * @throws IOException
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        super.writeExternal(out);

        // After the superclass data come an int version and then keyLabel, timestamp, regnr and
        // authenticator. Each of these is a boolean that is true when the field is null, followed
        // by its writeUTF text only when it is not null. A null authenticator therefore costs one
        // byte, and any string over 65535 encoded bytes makes writeUTF throw.
        out.writeInt(1); // version header
        // v1
        out.writeBoolean(keyLabel == null ? true : false);
        if (keyLabel != null) out.writeUTF(keyLabel);
        out.writeBoolean(timestamp == null ? true : false);
        if (timestamp != null) out.writeUTF(timestamp);
        out.writeBoolean(regnr == null ? true : false);
        if (regnr != null) out.writeUTF(regnr);
        out.writeBoolean(authenticator == null ? true : false);
        if (authenticator != null) out.writeUTF(authenticator);        
    }

    /**
     * read the object from an object stream
     * @param in
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public void readExternal(ObjectInput in) throws IOException, java.lang.ClassNotFoundException
    {
        super.readExternal(in);
        int ver = in.readInt();
        // A version below 1 skips all four reads and leaves the fields as constructed. At 1 or
        // above, the markers are read in the writer's order, and a false marker means a UTF string
        // follows.
        if (ver >= 1) {
            if (in.readBoolean() == false)
                keyLabel = in.readUTF();
            if (in.readBoolean() == false)
                timestamp = in.readUTF();
            if (in.readBoolean() == false)
                regnr = in.readUTF();
            if (in.readBoolean() == false)
                authenticator = in.readUTF();           
        }
    }
}
