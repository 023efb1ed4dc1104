/*
 * Singleton that merges named Properties sets into one view, pushes the merged values into
 * registered ConfigurationParameter objects, and runs listener Runnables on a short-task pool when
 * relevant keys change. Either init method creates the executor and publishes once. After that,
 * each configUpdated call stores one property set under a name and publishes again. The property
 * sets, the known parameters and the listener map are all guarded by one reentrant read/write
 * lock, and publishing happens under the write lock. getStatusText renders the same state as an
 * HTML status page.
 */
package net.jalrevan.security.framework.configuration;

import dk.melnovex.managed.service.client.IManagedService;
import dk.melnovex.managed.service.client.ManagedService;
import dk.melnovex.security.exception.ConfigurationException;
import dk.melnovex.security.passticket.IConfigListener;
import dk.melnovex.security.passticket.IPTServer;
import dk.melnovex.security.passticket.IStatusTextProvider;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.jalrevan.security.framework.concurrent.Executors;
import net.jalrevan.security.framework.logging.Logger;
import net.jalrevan.security.framework.logging.LoggerNames;

public class ConfigurationRegistry implements IConfigListener, IStatusTextProvider
{
    /**
     * Created eagerly; the private constructor prevents any other instance.
     */
    private static final ConfigurationRegistry instance = new ConfigurationRegistry();

    public static ConfigurationRegistry getInstance()
    {
        return instance;
    }

    private final Logger logger = new Logger(LoggerNames.ConfigurationHandler);
    /**
     * SimpleDateFormat is not thread-safe; it is only used in the field initializer below and
     * while the write lock is held.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
    /**
     * Set by the first init(IPTServer) call. While it is non-null, init(ManagedService) does
     * nothing and configUpdated records timings on it.
     */
    private IPTServer agent;

    /**
     * Assigned by either init method; publishValues submits listeners to it.
     */
    private ExecutorService executor;
    private IManagedService managedService;
    /**
     * Maps each listener to the key prefixes it watches; an empty set means the listener runs on
     * every publish.
     */
    private ConcurrentHashMap<Runnable, Set<String>> notifications = new ConcurrentHashMap<Runnable, Set<String>>();
    private final Map<String, ConfigurationParameter> knownParameters = new HashMap<String, ConfigurationParameter>();
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Property sets keyed by source name; getAllProperties merges all of them.
     */
    private Map<String, Properties> currentProperties = new HashMap<String, Properties>();
    /**
     * Starts at construction time and is reset on each configUpdated call.
     */
    private String lastUpdated = sdf.format(new Date(System.currentTimeMillis()));

    private ConfigurationRegistry()
    {
    }

    /**
     * The parameters' keys are used as prefixes by publishValues, so a key "timeout" also matches
     * a changed "timeoutMax". Registering the same Runnable again replaces its earlier set.
     * Passing no parameters leaves an empty set, so the listener runs on every publish.
     */
    public void registerNotificationListener(Runnable notificationListener, ConfigurationParameter... parameters)
    {
        lock.writeLock().lock();
        try
        {
            Set<String> keys = new HashSet<String>();
            for (ConfigurationParameter paremater : parameters)
            {
                keys.add(paremater.getKey());
            }
            notifications.put(notificationListener, keys);
        } finally
        {
            lock.writeLock().unlock();
        }
    }

    /**
     * Takes raw prefixes instead of parameters; for example, "db." fires on a change to "db.url".
     */
    public void registerNotificationListener(Runnable notificationListener, String... prefixes)
    {
        lock.writeLock().lock();
        try
        {
            Set<String> keys = new HashSet<String>();
            for (String prefix : prefixes)
            {
                keys.add(prefix);
            }
            notifications.put(notificationListener, keys);
        } finally
        {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns a freshly merged Properties object, so changing it does not alter the registry's
     * stored sets.
     */
    public Properties getProperties()
    {
        lock.readLock().lock();
        Properties result = null;
        try
        {
            result = getAllProperties();
        } finally
        {
            lock.readLock().unlock();
        }
        return result;
    }

    /**
     * Looks up one key in the merged view; the result is null when no source defines the key.
     */
    String getPropertyValue(String key)
    {
        lock.readLock().lock();
        String result = null;
        try
        {
            result = getAllProperties().getProperty(key);
        } finally
        {
            lock.readLock().unlock();
        }
        return result;
    }

    /**
     * Returns the lock itself; anyone holding it blocks publishing and status rendering.
     */
    ReadWriteLock getLock()
    {
        return lock;
    }

    /**
     * Returns the live map, not a copy; within this class it is only read while the lock is held.
     */
    Map<String, ConfigurationParameter> getKnownParameters()
    {
        return knownParameters;
    }

    /**
     * Only the first call made while agent is null takes effect. That call registers for status
     * text, creates a short-task pool named after the server, and publishes the current values,
     * all under the write lock.
     */
    public void init(IPTServer instance)
    {
        lock.writeLock().lock();
        try
        {
            if (agent == null)
            {
                agent = instance;
                agent.addStatusTextProvider(this);

                logger.info(LogMessageId.ConfigurationRecieved, "Configuration registry initialized, publishing inital values");
                executor = Executors.getShortTaskPool(instance.getName());
                publishValues();
            }
        } finally
        {
            lock.writeLock().unlock();
        }
    }

    /**
     * Ignored once an IPTServer has been set. Otherwise it stores the service's configuration
     * under the service's name, creates the executor and publishes.
     */
    public void init(ManagedService managedService)
    {
        lock.writeLock().lock();
        try
        {
            if (agent != null)
            {
                return;
            }
            this.managedService = managedService;
            currentProperties.put(managedService.getName(), managedService.getConfiguration());
            logger.info(LogMessageId.ConfigurationRecieved, "Configuration registry initialized, publishing inital values");
            executor = Executors.getShortTaskPool(ManagedService.getContainingServiceName());

            publishValues();
        } catch (ConfigurationException e)
        {
            logger.warn(LogMessageId.InitFailed, "Configuration registry could not be initialised", e, new Object[0]);
            return;
        } finally
        {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void configUpdated(Properties properties)
    {
        // The start time is taken before waiting for the lock, so the recorded time covers the
        // lock wait plus publishing.
        long startTime = System.currentTimeMillis();
        lock.writeLock().lock();
        try
        {
            lastUpdated = sdf.format(new Date(startTime));
            // All unnamed updates share the "no_name" slot, and each one replaces the previous
            // one.
            currentProperties.put("no_name", properties);
            publishValues();
        } finally
        {
            lock.writeLock().unlock();
        }
        // Statistics come from the IPTServer, so the timing is skipped until init(IPTServer) has
        // run.
        if (agent != null)
        {
            agent.getStatistics().getTimer("Configuration Registry: Recieved configuration").add(System.currentTimeMillis() - startTime);
        }

    }

    @Override
    public void configUpdated(String name, Properties properties)
    {
        long startTime = System.currentTimeMillis();
        lock.writeLock().lock();
        try
        {
            lastUpdated = sdf.format(new Date(startTime));
            // An update under an existing name replaces that whole set. Keys absent from the new
            // set drop out of the merged view, and publishValues then passes null for them.
            currentProperties.put(name, properties);
            publishValues();
        } finally
        {
            lock.writeLock().unlock();
        }
        if (agent != null)
        {
            agent.getStatistics().getTimer("Configuration Registry: Recieved configuration").add(System.currentTimeMillis() - startTime);
        }
    }

    @Override
    public String getStatusText()
    {
        // Rendering holds the read lock so that parameters and property sets cannot change partway
        // through the page.
        lock.readLock().lock();
        StringBuilder sb = new StringBuilder();

        try
        {
            sb.append("<b>Configuration last updated: " + lastUpdated + "</b><br>");
            if (!knownParameters.isEmpty())
            {
                sb.append("<b>Single Valued Configuration Parameters:</b>");
                sb.append("<table>");
                sb.append("<tr><th class=body>Name</th><th></th><th class=body>Value</th><th></th><th class=body>Type</th></tr>");
                // Sorts single-key-mode parameters by key name for display.
                SortedSet<ConfigurationParameter> sortedParams = new TreeSet<ConfigurationParameter>(
                        new Comparator<ConfigurationParameter>() {

                            @Override
                            public int compare(ConfigurationParameter o1, ConfigurationParameter o2) {
                                if (o1.isSingleKeyMode() && o2.isSingleKeyMode()) {
                                    return o1.key.compareTo(o2.key);
                                }
                                return -1;
                            }
                        });
                sortedParams.addAll(knownParameters.values());
                for (ConfigurationParameter parameter : sortedParams)
                {
                    sb.append("<tr><td class=body>" + parameter.getKey() + "</td>");
                    sb.append("<td></td>");
                    // Durations are shown in the unit they were configured with, not in the
                    // converted unit.
                    if (parameter instanceof TimeUnitConfigurationParameter)
                    {
                        sb.append("<td class=body>" + ((TimeUnitConfigurationParameter) parameter).prettyPrint(true) + "</td>");
                    } else
                    {
                        sb.append("<td class=body>" + parameter.get() + "</td>");
                    }
                    sb.append("<td></td>");
                    sb.append("<td class=body>" + parameter.consoleType() + "</td>");
                    sb.append("</tr>");
                }
                sb.append("</table>");
            }
            sb.append("<b>Complete Property Set:</b><br>");
            // Lists sources by name, and within each source lists its keys in sorted order.
            SortedSet serverConfigs = new TreeSet(currentProperties.keySet());
            for(Object serverConfigName : serverConfigs)
            {
                sb.append("<table>");
                sb.append("<b>" + serverConfigName + ":</b>");
                sb.append("<tr><th class=body>Name</th><th></th><th class=body>Value</th></tr>");
                for(Object property : new TreeSet(currentProperties.get(serverConfigName).keySet()))
                {
                    sb.append("<tr><td class=body>" + property + "</td>");
                    sb.append("<td></td>");
                    // The value shown comes from the merged view, so when another source also sets
                    // this key, that source's value may appear here instead.
                    sb.append("<td class=body>" + getAllProperties().getProperty((String)property) + "</td></tr>");
                }
                sb.append("</table>");
            }
        } 
        finally
        {
            lock.readLock().unlock();
        }
       

        return sb.toString();
    }

    /**
     * Sets the merged value on each known parameter and collects the keys whose setValue reported
     * a change, then submits listeners. The write lock is reentrant, so callers that already hold
     * it can call this. A listener with an empty set is submitted every time. Any other listener
     * is submitted at most once, and only when a changed key starts with one of its prefixes.
     */
    private void publishValues()
    {
        lock.writeLock().lock();
        try
        {
            Set<String> changedkeys = new HashSet<String>();
            for (ConfigurationParameter parameter : knownParameters.values())
            {
                // A key missing from every source passes null to setValue.
                boolean changed = parameter.setValue(getAllProperties().getProperty(parameter.getKey()));
                if (changed)
                {
                    changedkeys.add(parameter.getKey());
                }

            }
            l1: for (Map.Entry<Runnable, Set<String>> notificationEntry : notifications.entrySet())
            {
                if (notificationEntry.getValue().size() == 0)
                {
                    executor.submit(notificationEntry.getKey());
                    continue;
                }
                for (String limitString : notificationEntry.getValue())
                {
                    for (String changedKey : changedkeys)
                    {
                        if (changedKey.startsWith(limitString))
                        {
                            executor.submit(notificationEntry.getKey());
                            // we only notify once
                            continue l1;
                        }
                    }
                }
            }
        } finally
        {
            lock.writeLock().unlock();
        }

        // Logged after the lock is released, with the last update time as the argument.
        logger.info(LogMessageId.ConfigurationRecieved, "New configuration has been recieved and notifications sent", lastUpdated);
    }

    /**
     * Copies every source in turn into a new Properties object. When two sources share a key, the
     * one copied last wins, and HashMap iteration gives no fixed order.
     */
    private Properties getAllProperties()
    {
        Properties result = new Properties();
        for (Properties props : currentProperties.values())
        {
            result.putAll(props);
        }
        return result;
    }
}
