/*
 * Carries an eticket request: the logon-request data held by the superclass plus four strings,
 * distributor (cvr) number, registration number, key label and timestamp. writeExternal writes the
 * superclass part first, then a version int, then each string behind a null marker. readExternal
 * must consume them in exactly that order, so the two methods change together. The no-argument
 * constructor leaves all four strings null until readExternal fills them.
 */
package dk.melnovex.security.authentication.eticket;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * ETicket object used for transmitting
 * eticket requests to the eticket server
 * @see ResponseTicket
 */
public final class RequestTicket extends LogonRequestInformation
{
    private static final long serialVersionUID = -6040808334613680666L;
    private String cvrNumber = null;
    private String regNumber = null;
    private String keyLabel = null;
    private String timestamp = null;

    public RequestTicket()
    {
        super();
    }

    /**
     *
     * @param regNumber Registration number
     */
    public RequestTicket(boolean requestUserID, boolean requestUserAddress, boolean requestUserEmail, boolean requestUserURL, String returnURL, String errorURL, String cvrNumber, String regNumber,  String keyLabel, String timestamp)
    {
        super(returnURL, errorURL, requestUserID, requestUserEmail , requestUserAddress, requestUserURL);

        this.cvrNumber=cvrNumber;
        this.regNumber=regNumber;
        this.keyLabel=keyLabel;
        this.timestamp=timestamp;
    }

    /**
     * returns distributor id aka cvr number
     */
    public String getDistribID()
    {
        return cvrNumber;
    }
    /**
     * returns registration number
     */
    public String getRegNumber()
    {
        return regNumber;
    }
    public String getKeyLabel(){
    	return keyLabel;
    }
    /**
     * returns the timestamp
     */
    public String getTimeStamp()
    {
        return timestamp;
    }

    /**
     * write the object to an object stream
     * @param out
     * @throws IOException
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        super.writeExternal(out);
        // readExternal reads the four fields only when this number is at least 1, so a stream
        // holding 0 leaves them all null.
        out.writeInt(1); // version header
        // v1
        out.writeBoolean(cvrNumber==null?true:false);
        if (cvrNumber != null) out.writeUTF(cvrNumber);
        out.writeBoolean(regNumber==null?true:false);
        if (regNumber != null) out.writeUTF(regNumber);
        out.writeBoolean(keyLabel==null?true:false);
        if (keyLabel != null) out.writeUTF(keyLabel);
        out.writeBoolean(timestamp==null?true:false);
        if (timestamp != null) out.writeUTF(timestamp);
    }

    /**
     * read the object from an object stream
     * @param in
     * @throws IOException
     * @throws ClassNotFoundException
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, java.lang.ClassNotFoundException
    {
        super.readExternal(in);
        int ver = in.readInt();
        // The order must match writeExternal: cvr, reg, key label, timestamp. A false marker means
        // a UTF string follows. A true marker leaves the field unchanged, which is null on a
        // freshly constructed object.
        if (ver >= 1) {
            if (in.readBoolean() == false)
                cvrNumber = in.readUTF();
            if (in.readBoolean() == false)
                regNumber = in.readUTF();
            if (in.readBoolean() == false)
                keyLabel = in.readUTF();
            if (in.readBoolean() == false)
                timestamp = in.readUTF();
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(128);
        sb.append("RequestTicket { distribid=");
        sb.append(cvrNumber);
        sb.append(", regnr=");
        sb.append(regNumber);
        sb.append(", timestamp=");
        sb.append(timestamp);
        sb.append(", reqid=");
        sb.append(this.getRequestId());
        sb.append(", reqadr=");
        sb.append(this.getRequestAddress());
        sb.append(", requrl=");
        sb.append(this.getRequestUrl());
        sb.append(", reqemail=");
        sb.append(this.getRequestEmail());
        // The message is appended only when it is non-null and non-empty. keyLabel never appears
        // in this text.
        if(this.getMessage() != null && this.getMessage().length() > 0) {
        	sb.append(", message=");
        	sb.append(this.getMessage());
        }
        
        sb.append("}");
        return sb.toString();
    }
}
