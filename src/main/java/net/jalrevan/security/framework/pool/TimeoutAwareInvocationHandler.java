package net.jalrevan.security.framework.pool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.pool.PoolableObjectFactory;

/**
 * A dynamic proxy handler for {@link PoolableObjectFactory} implementations. It provides the ability to invalidate active objects when the
 * configured connection timeout value has been reached. Only the
 * {@link PoolableObjectFactory#makeObject()}, {@link PoolableObjectFactory#destroyObject(Object)}, and {@link PoolableObjectFactory#validateObject(Object)}
 * methods are modified.
 * 
 * 
 */
public class TimeoutAwareInvocationHandler implements InvocationHandler {
    /**
     * Entries are matched through the pooled objects' equals and hashCode. ConcurrentHashMap
     * rejects null keys, so a null from makeObject fails at put.
     */
    private final ConcurrentHashMap<Object, PooledObjectMetadata> objectToMetadata = new ConcurrentHashMap<Object, PooledObjectMetadata>();
    private final long timeOut;
    private final PoolableObjectFactory poolFactory;

    /**
     * Parametrized constructor.
     * 
     * @param poolFactory
     *            Object factory implementation.
     * @param timeOut
     *            The connection timeout value (in milliseconds). If this is -1, timeout of objects are inactive.
     */
    public TimeoutAwareInvocationHandler(PoolableObjectFactory poolFactory, long timeOut) {
        this.poolFactory = poolFactory;
        this.timeOut = timeOut;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            // Every factory method, including activate and passivate, is forwarded unchanged. Only
            // the three names below get extra handling.
            Object result = method.invoke(poolFactory, args);

            if (method.getName().equals("makeObject")) {
                // The timeout counts from when makeObject returns, not from when the object is
                // first borrowed.
                objectToMetadata.put(result, new PooledObjectMetadata());
            } else if (method.getName().equals("destroyObject")) {
                objectToMetadata.remove(args[0]);
            } else if (method.getName().equals("validateObject")) {
                // Validation fails if the factory rejects the object or its age exceeds timeOut.
                // Only objects made through this handler have an entry, and isTimedOut needs one
                // unless timeOut is -1.
                result = (Boolean) result && !isTimedOut(args[0]);
            }

            return result;
        } catch (InvocationTargetException e) {
            if (method.getName().equals("destroyObject")) {
                objectToMetadata.remove(args[0]);
            }
            // The factory's own exception is rethrown instead of the reflection wrapper.
            throw e.getTargetException();
        }
    }

    /**
     * Checks if an object has timed out.
     * 
     * @param o
     *            Object to check.
     * @return True if the object has timed out. False is timeout handling is inactive or the object has not timed out.
     */
    private boolean isTimedOut(Object o) {
        // Only exactly -1 disables the check. A timeOut of 0 expires every object once a
        // millisecond has passed.
        if (timeOut == -1) {
            return false;
        }
        // For example, with timeOut 60000, an object created at time t is still valid at t+60000
        // and timed out at t+60001.
        return System.currentTimeMillis() - objectToMetadata.get(o).getCreationTime() > timeOut;
    }

    /**
     * Value object for the pool objects metadata.
     * 
     * 
     */
    private static class PooledObjectMetadata {
        private long creationTime;

        public PooledObjectMetadata() {
            this.creationTime = System.currentTimeMillis();
        }

        /**
         * Gets the creation time.
         * 
         * @return the creationTime
         */
        public long getCreationTime() {
            return this.creationTime;
        }
    }
}
