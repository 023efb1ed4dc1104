/*
 * Runs a commons-pool GenericObjectPool whose twelve settings come from registry parameters keyed
 * "objectpool.<poolName>.<setting>". The constructor builds each parameter with a default and
 * registers one listener for all of them. It then applies them once through updateConfiguration,
 * and the listener calls the same method again whenever the registry reports a change. Borrowing
 * only adds debug logging. Returning logs, hands the object back to the pool, then publishes the
 * pool's active and idle counts to statistics.
 */
package net.jalrevan.security.framework.pool;

import java.util.concurrent.TimeUnit;

import net.jalrevan.security.framework.configuration.BooleanConfigurationParameter;
import net.jalrevan.security.framework.configuration.ConfigurationParameterBuilder;
import net.jalrevan.security.framework.configuration.ConfigurationRegistry;
import net.jalrevan.security.framework.configuration.Duration;
import net.jalrevan.security.framework.configuration.EnumConfigurationParameter;
import net.jalrevan.security.framework.configuration.IntegerConfigurationParameter;
import net.jalrevan.security.framework.configuration.TimeUnitConfigurationParameter;
import net.jalrevan.security.framework.logging.Logger;
import net.jalrevan.security.framework.statistics.StatisticsClient;

import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * A configurable object pool.
 * <p/>
 * This class uses the {@link ConfigurationRegistry} to manage settings. Therefore the ConfigurationRegistry must be initialized properly before objects of this type
 * can be created.
 * <p/>
 */
public class ConfigurableGenericObjectPool extends GenericObjectPool implements ObjectPool {
    /**
     * Enumeration defining the different actions that can be taken when the pool is exhausted.
     */
    private static enum WhenExhaustedAction {
        /**
         * Each constant carries GenericObjectPool's own byte code, so updateConfiguration can copy
         * it straight into Config.whenExhaustedAction.
         */
        Fail(GenericObjectPool.WHEN_EXHAUSTED_FAIL), Block(GenericObjectPool.WHEN_EXHAUSTED_BLOCK), Grow(GenericObjectPool.WHEN_EXHAUSTED_GROW);

        private byte byteValue;

        private WhenExhaustedAction(byte byteValue) {
            this.byteValue = byteValue;
        }

        public byte getByteValue() {
            return byteValue;
        }
    }

    private static Logger logger = new Logger(ConfigurableGenericObjectPool.class.getName());
    /**
     * Shared by configuration keys, debug messages and statistics metric names, so all three use
     * the same "objectpool.<poolName>" prefix.
     */
    private static final String PREFIX = "objectpool.";

    private IntegerConfigurationParameter maxActiveCP;
    private IntegerConfigurationParameter maxIdleCP;
    private TimeUnitConfigurationParameter maxWaitCP;
    private TimeUnitConfigurationParameter minEvictableIdleTimeCP;
    private IntegerConfigurationParameter minIdleCP;
    private IntegerConfigurationParameter numTestsPerEvictionRunCP;
    private TimeUnitConfigurationParameter softMinEvictableIdleTimeCP;
    private BooleanConfigurationParameter testOnBorrowCP;
    private BooleanConfigurationParameter testOnReturnCP;
    private BooleanConfigurationParameter testWhileIdleCP;
    private TimeUnitConfigurationParameter timeBetweenEvictionRunsCP;
    private EnumConfigurationParameter<WhenExhaustedAction> whenExhaustedActionCP;

    /**
     * Joined to PREFIX for every key and metric, so a pool named "db" reads
     * "objectpool.db.max.active" and reports "objectpool.db.active".
     */
    private String poolName;

    /**
     * Parametrized constructor.
     * <p/>
     * The following setting values must be maintained in the {@link ConfigurationRegistry}:
     * <p/>
     * objectpool.<poolName>.max.active <p/>
     * objectpool.<poolName>.max.idle <p/>
     * objectpool.<poolName>.max.wait <p/>
     * objectpool.<poolName>.min.evictable.idle.time <p/>
     * objectpool.<poolName>.min.idle <p/>
     * objectpool.<poolName>.num.tests.per.eviction.run <p/>
     * objectpool.<poolName>.soft.min.evictable.idle.time <p/>
     * objectpool.<poolName>.test.on.borrow <p/>
     * objectpool.<poolName>.test.on.return <p/>
     * objectpool.<poolName>.test.while.idle <p/>
     * objectpool.<poolName>.time.between.eviction.runs <p/>
     * objectpool.<poolName>.when.exhausted.action
     *
     * @param factory Object factory implementation.
     */
    public ConfigurableGenericObjectPool(String poolName, PoolableObjectFactory factory) {
        // Until updateConfiguration runs at the end of this constructor, the pool holds
        // GenericObjectPool's built-in defaults.
        super(factory);
        this.poolName = poolName;

        // PREFIX already ends in a dot, so only the suffixes below need a leading dot.
        String prefix = PREFIX + poolName;

        maxActiveCP = ConfigurationParameterBuilder.getIntegerConfigurationParameter(prefix + ".max.active", 8);
        maxIdleCP = ConfigurationParameterBuilder.getIntegerConfigurationParameter(prefix + ".max.idle", 8);
        // A default of -1 ms is a negative maxWait, which GenericObjectPool treats as waiting
        // without limit when the exhausted action is Block.
        maxWaitCP = ConfigurationParameterBuilder.getTimeUnitConfigurationParameter(prefix + ".max.wait", TimeUnit.MILLISECONDS, new Duration(-1L, TimeUnit.MILLISECONDS));
        // The default of 1800000 ms is 30 minutes of idleness before an idle object may be
        // evicted.
        minEvictableIdleTimeCP = ConfigurationParameterBuilder.getTimeUnitConfigurationParameter(prefix + ".min.evictable.idle.time", TimeUnit.MILLISECONDS,
                new Duration(1800000L, TimeUnit.MILLISECONDS));
        minIdleCP = ConfigurationParameterBuilder.getIntegerConfigurationParameter(prefix + ".min.idle", 0);
        numTestsPerEvictionRunCP = ConfigurationParameterBuilder.getIntegerConfigurationParameter(prefix + ".num.tests.per.eviction.run", 3);
        softMinEvictableIdleTimeCP = ConfigurationParameterBuilder.getTimeUnitConfigurationParameter(prefix + ".soft.min.evictable.idle.time", TimeUnit.MILLISECONDS,
                new Duration(-1L, TimeUnit.MILLISECONDS));
        testOnBorrowCP = ConfigurationParameterBuilder.getBooleanConfigurationParameter(prefix + ".test.on.borrow", false);
        testOnReturnCP = ConfigurationParameterBuilder.getBooleanConfigurationParameter(prefix + ".test.on.return", false);
        testWhileIdleCP = ConfigurationParameterBuilder.getBooleanConfigurationParameter(prefix + ".test.while.idle", false);
        // A non-positive time between eviction runs, as in this -1 default, means
        // GenericObjectPool starts no evictor.
        timeBetweenEvictionRunsCP = ConfigurationParameterBuilder.getTimeUnitConfigurationParameter(prefix + ".time.between.eviction.runs", TimeUnit.MILLISECONDS,
                new Duration(-1L, TimeUnit.MILLISECONDS));
        // With the Fail default, borrowing from a pool that already has maxActive objects out
        // throws instead of waiting or growing.
        whenExhaustedActionCP = ConfigurationParameterBuilder.getEnumConfigurationParameter(prefix + ".when.exhausted.action", WhenExhaustedAction.Fail);

        // The same listener is registered for all twelve parameters, so a change to any one of
        // them re-applies the whole set.
        ConfigurationRegistry.getInstance().registerNotificationListener(new NotificationListener(), maxActiveCP, maxIdleCP, maxWaitCP, minEvictableIdleTimeCP, minIdleCP,
                numTestsPerEvictionRunCP, softMinEvictableIdleTimeCP, testOnBorrowCP, testOnReturnCP, testWhileIdleCP, timeBetweenEvictionRunsCP, whenExhaustedActionCP);

        // Without this first call, registry values would only take effect after the first change
        // notification.
        updateConfiguration();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object borrowObject() throws Exception {
        // Logging happens after the borrow so the borrowed object can be included; a failed borrow
        // propagates without being logged.
        Object result = super.borrowObject();

        if (logger.isEnabledForDebug()) {
            logger.debug(PREFIX + poolName + ": Borrowing object from pool", result);
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void returnObject(Object object) throws Exception {
        if (logger.isEnabledForDebug()) {
            logger.debug(PREFIX + poolName + ": Returning object to pool", object);
        }

        // The object is handed back before the counts are read, so the published figures already
        // include this return; if returnObject throws, nothing is published.
        super.returnObject(object);

        // Counts are published only on return, not on borrow, so the figures change only when
        // objects come back.
        StatisticsClient.measure(PREFIX + poolName + ".active", getNumActive());
        StatisticsClient.measure(PREFIX + poolName + ".idle", getNumIdle());
    }

    private void updateConfiguration() {
        // All twelve values are gathered into one Config and applied with a single setConfig call,
        // instead of being set one field at a time through separate setters.
        Config config = new Config();

        config.maxActive = maxActiveCP.get();
        config.maxIdle = maxIdleCP.get();
        // The parameter was built with TimeUnit.MILLISECONDS, and its raw length goes into a
        // millisecond field; for example, a Duration of 5000 ms gives maxWait 5000.
        config.maxWait = maxWaitCP.get().getLength();
        config.minEvictableIdleTimeMillis = minEvictableIdleTimeCP.get().getLength();
        config.minIdle = minIdleCP.get();
        config.numTestsPerEvictionRun = numTestsPerEvictionRunCP.get();
        config.softMinEvictableIdleTimeMillis = softMinEvictableIdleTimeCP.get().getLength();
        config.testOnBorrow = testOnBorrowCP.get();
        config.testOnReturn = testOnReturnCP.get();
        config.testWhileIdle = testWhileIdleCP.get();
        config.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsCP.get().getLength();
        // Converts the configured enum constant to the byte code the pool expects; for example,
        // Grow becomes WHEN_EXHAUSTED_GROW.
        config.whenExhaustedAction = whenExhaustedActionCP.get().getByteValue();

        setConfig(config);

        // Each value is read again from its parameter for the log message, and durations are
        // written through their own string form rather than as the millisecond numbers placed in
        // Config.
        logger.info(LogMessageId.PoolConfigUpdated, "Pool configuration '" + poolName + "' has been updated.(" + "maxActive: " + maxActiveCP.get() + ", " + "maxIdle: "
                + maxIdleCP.get() + ", " + "maxWait: " + maxWaitCP.get() + ", " + "minEvictableIdleTime: " + minEvictableIdleTimeCP.get() + ", " + "minIdle: " + minIdleCP.get()
                + ", " + "numTestsPerEvictionRun: " + numTestsPerEvictionRunCP.get() + ", " + "sofMinEvictableIdleTime: " + softMinEvictableIdleTimeCP.get() + ", "
                + "testOnBorrow: " + testOnBorrowCP.get() + ", " + "testOnReturn: " + testOnReturnCP.get() + ", " + "testWhileIdle: " + testWhileIdleCP.get() + ", "
                + "timeBetweenEvictionRunsMillis: " + timeBetweenEvictionRunsCP.get() + ", " + "whenExhaustedAction: " + whenExhaustedActionCP.get() + ")");
    }

    /**
     * Runnable implementation used as the notification listener for configuration changes. If any parameters have changed, this listener will
     * recall the updateConfiguration method.
     */
    private class NotificationListener implements Runnable {
        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
            // Runs on every registry notification and re-reads all twelve parameters, whichever
            // one actually changed.
            updateConfiguration();
        }
    }
}
