package dk.melnovex.statistics;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
<p>Can be used by <code>java.lang.reflect.Proxy.newProxyInstance()</code>
to record execution times for a set of methods.</p>

@see java.lang.reflect.Proxy
 */
public class StatisticsInvocationHandler implements InvocationHandler
{
    private Statistics statistics;
    private Object target;
    private String logPrefix;

    public StatisticsInvocationHandler(Statistics statistics, Object target, String logPrefix)
    {
        this.statistics = statistics;
        this.target = target;
        this.logPrefix = logPrefix;
    }

    /**
     * Processes a method invocation on a proxy instance and returns the result. 
     * This method will be invoked on an invocation handler when a method is 
     * invoked on a proxy instance that it is associated with.
     */
    public Object invoke(Object proxy, Method method, Object[] args)
        throws Throwable
    {
        boolean failure = false;
        long startTime = System.currentTimeMillis();
        long timeUsed = 0;

        try {
            // Lets the proxy time non-public methods of the target too.
            method.setAccessible(true);

            Object result = method.invoke(target, args);

            timeUsed = System.currentTimeMillis() - startTime;
            return result;
        } catch(InvocationTargetException e) {
            failure = true;
            // Unwraps the target's own exception so proxy callers see it as if the target had been
            // called directly.
            throw e.getTargetException();
        } catch(Exception e) {
            failure = true;
            // Other reflection failures are rethrown unchecked, keeping the original exception as
            // the cause.
            throw new RuntimeException("unexpected invocation exception: " + e.getMessage(), e);
        } finally {
            // On success timeUsed was already set before the return. On failure it is measured
            // here.
            if (failure)
                timeUsed = System.currentTimeMillis() - startTime;

            // Prefix "Orders" and method "save" give "Orders.save", or "Orders.save - failed"
            // after an exception. Failures therefore land on a separate timer. Overloads share one
            // timer, because only the method name is used.
            statistics.getTimer(logPrefix + "." + method.getName() + (failure ? " - failed" : "")).add(timeUsed);
        }
    }
}//StatisticsInvocationHandler
