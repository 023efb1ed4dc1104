package net.jalrevan.security.framework.logging;

import java.util.UUID;

/**
 * <p> Internal static class. This class keeps track of a UUID across a request to a webservice. When a service is invoked,
 * the same thread is processing the message up to the point where any data is written to the destination. This Id can therefore
 * be associated to the thread. Some handlers will use the current RequestId, other (like server handlers) will create a new RequestId
 * if message is inbound.
 */
public class RequestId
{
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Define the property name of the RequestId. This name can be used to expose the request id to a service
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final String REQUEST_ID_PROPERTY_NAME = "net_jalrevan_security_framework_logging_RequestId";

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Local reference to RequestId Uuid
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    private final static ThreadLocal<UUID> uuid = new ThreadLocal<UUID>() {@Override protected UUID initialValue() {return UUID.randomUUID();}};

    /**
     * Get the UUID associated with the current request. If a UUID did not already exist for the receiving thread, then one is created.
     *
     * @return the UUID associated with the request.
     */
    public static UUID getCurrentRequestId() {
        // The first call on a thread creates a random UUID. On a reused thread the value stays
        // until clear or getNewRequestId.
        return uuid.get();
    }

    /**
     * Assign a new UUID to the current request.
     *
     * @return a new UUID.
     */
    public static UUID getNewRequestId() {
        // Removing first makes initialValue generate a fresh random UUID.
        uuid.remove();
        return uuid.get();
    }

    /**
     * Removes the previously set UUID for the current thread. This call should normally be put in a finally block in the request handler.
     */
    public static void clear() {
        uuid.remove();
    }

    /**
     * Set specific UUID for the current request.
     */
	public static void set(UUID value) {uuid.set(value);}
}
