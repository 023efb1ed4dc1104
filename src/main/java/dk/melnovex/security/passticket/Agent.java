package dk.melnovex.security.passticket;

import dk.melnovex.security.sessionctrl.IExtendedAgent;

import java.util.Properties;

/**
 * Static access to the agent singleton; all calls are delegated to PTServer.
 */
public final class Agent {
    /**
     * The class-level lock serializes these calls against each other; getInstanceNoCreate and
     * getExtendedInstance do not take it.
     */
    public final synchronized static void setInstance(IAgent aAgent) {
        PTServer.setInstance (aAgent);
    }

    /**
     *
     * @param props Properties
     */
    public final static synchronized void setProperties(Properties props) {
        PTServer.setProperties (props);
    }

    /**
     *
     * @return IPTServer
     */
    public final static IPTServer getInstanceNoCreate() {
        // Throws ClassCastException if the held instance is not an IAgent.
        return (IAgent) PTServer.getInstanceNoCreate();
    }

    /**
     *
     * @return IPTServer
     */
    public final static synchronized IPTServer getInstance() {
        return (IAgent) PTServer.getInstance();
    }

    /**
     *
     * @return IExtendedAgent
     */
    public final static IExtendedAgent getExtendedInstance() {
        return PTServer.getExtendedInstance();
    }

    public final static synchronized void destroyInstance() {
        PTServer.destroyInstance();
    }
}
