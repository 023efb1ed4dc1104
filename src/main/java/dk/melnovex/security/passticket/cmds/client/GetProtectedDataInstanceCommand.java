/*
 * Holds a request for protected data instances and its result in one serialized object. The inputs
 * are a plugin type, a data context given as a list of string maps, an identifier and an ACL name,
 * and the results are a list of ProtectedDataInstance or a PTException. writeContents and
 * readContents fix the wire layout: a version int, the plugin type, the context object, four
 * presence flags, then only the present optional values in flag order. Any change to one method
 * must be made in the other.
 */
package dk.melnovex.security.passticket.cmds.client;

import dk.melnovex.peer2peer.AbstractCommand;
import dk.melnovex.security.authorization.client.ProtectedDataInstance;
import dk.melnovex.security.passticket.PTException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Map;

public class GetProtectedDataInstanceCommand extends AbstractCommand {
    /**
     * Written with writeObject and no presence flag, so a null list is sent as null and read back
     * as null.
     */
    private List <Map<String,String>> dataContext;
    /**
     * Stays 0 when built with the no-argument constructor or the three-argument constructor.
     */
    private int authorizationPluginType;
    private String identifier;
    private String aclName;
    /**
     * Optional, and sent only when non-null; the fourth presence flag tells the reader whether it
     * follows.
     */
    private PTException exception;
    private List<ProtectedDataInstance> pdis;


    public GetProtectedDataInstanceCommand() {
    }

    public GetProtectedDataInstanceCommand(int type, List<Map<String,String>> context,
                                           String id,
                                           String aName) {
        authorizationPluginType = type;
        dataContext = context;
        identifier = id;
        aclName = aName;
    }

    /**
     * Same as the four-argument constructor with plugin type 0.
     */
    public GetProtectedDataInstanceCommand(List<Map<String,String>> context,
                                           String id,
                                           String aName) {
        authorizationPluginType = 0;
        dataContext = context;
        identifier = id;
        aclName = aName;
    }


    public List <Map<String,String>> getDataContext() {
        return dataContext;
    }

    public void setDataContext(List<Map<String,String>> dataContext) {
        this.dataContext = dataContext;
    }


    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getAclName() {
        return aclName;
    }

    public void setAclName(String aclName) {
        this.aclName = aclName;
    }


    public PTException getException() {
        return exception;
    }


    public void setException(PTException exception) {
        this.exception = exception;
    }


    public int getAuthorizationPluginType() {
        return authorizationPluginType;
    }


    public void setAuthorizationPluginType(int authorizationPluginType) {
        this.authorizationPluginType = authorizationPluginType;
    }


    public List<ProtectedDataInstance> getPdis() {
        return pdis;
    }


    public void setPdis(List<ProtectedDataInstance> pdis) {
        this.pdis = pdis;
    }


    /**
     * Reads in exactly the order writeContents writes. The leading version int is read and
     * discarded. Each optional field is read only when its flag is true and is otherwise set to
     * null, so a field absent on the wire clears any earlier value.
     */
    protected void readContents(ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        boolean acl, id, s, exc;

        stream.readInt(); // skip version
        authorizationPluginType = stream.readInt();
        // Raw unchecked cast, so the list's element types are not checked here; a wrong element
        // type fails only where an element is later used.
        dataContext = (List) stream.readObject();
        acl = stream.readBoolean();
        id = stream.readBoolean();
        s = stream.readBoolean();
        exc = stream.readBoolean();
        // All four flags were read first, so the optional values follow in flag order: ACL name,
        // identifier, pdis, exception.
        aclName = acl ? stream.readUTF() : null;
        identifier = id ? stream.readUTF() : null;
        pdis = (List) (s ? (List<ProtectedDataInstance>) stream.readObject() : null);
        exception = exc ? (PTException) stream.readObject() : null;
    }


    /**
     * Example: with only aclName set, the stream holds 1, the plugin type, the context, true,
     * false, false, false, then the ACL name.
     */
    protected void writeContents(ObjectOutputStream stream) throws IOException {
        boolean acl, id, s, exc;

        stream.writeInt(1); // version

        stream.writeInt(authorizationPluginType);
        stream.writeObject(dataContext);
        // Every flag is written before any optional value, because the reader reads the four flags
        // in a row.
        acl = (aclName != null);
        stream.writeBoolean(acl);
        id = (identifier != null);
        stream.writeBoolean(id);
        s = (pdis != null);
        stream.writeBoolean(s);
        exc = (exception != null);
        stream.writeBoolean(exc);

        // writeUTF allows at most 65535 bytes of encoded text; a longer string throws
        // UTFDataFormatException.
        if (acl) stream.writeUTF(aclName);
        if (id) stream.writeUTF(identifier);
        if (s) stream.writeObject(pdis);
        if (exc) stream.writeObject(exception);
    }

}
