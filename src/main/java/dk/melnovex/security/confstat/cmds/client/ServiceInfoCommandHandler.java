/*
 * Answers a ServiceInfoCommand with service information from the ConfigClient passed as the user
 * object, picking between details for one action, details for all, and the plain info.
 */
package dk.melnovex.security.confstat.cmds.client;

import dk.melnovex.managed.service.client.ConfigClient;
import dk.melnovex.peer2peer.AbstractCommandHandler;
import dk.melnovex.peer2peer.ICommsCommand;

public class ServiceInfoCommandHandler extends AbstractCommandHandler{

    public boolean execute(ICommsCommand cmd, Object userObject) {
        if(userObject instanceof ConfigClient){
            // The cast is unchecked, so a command of any other type causes a ClassCastException
            // here.
            ServiceInfoCommand sic = (ServiceInfoCommand) cmd;

            if(sic.getShowDetails()==true)
                if(sic.getAction()!=null)
                    sic.setRemoteServiceInfo(((ConfigClient)userObject).getServiceInfoDetails(sic.getAction()));
                else    
                    sic.setRemoteServiceInfo(((ConfigClient)userObject).getServiceInfoDetails());
            else{
                sic.setRemoteServiceInfo(((ConfigClient)userObject).getServiceInfo());
            }
        }
        // Returns true in every case, including when the user object is not a ConfigClient and the
        // command is left unchanged.
        return true;
    }
}
