/*
 * Static facade that lets request-handling code ask a shared session agent about the current user:
 * session state, permission checks, logon and logoff, and identity lookups. The agent is found or
 * built lazily by getInstance and cached in a static field, while the request's session token is
 * kept per thread, so most no-argument methods depend on setUSIToken having run earlier on the
 * same thread. Permission checks allow access when the agent reports an unknown ACL and wrap other
 * agent errors in USIException. CN and principal lookups go through a shared semaphore. A
 * configuration listener, registered on first use, supplies the optional permission log and the
 * ACL filter that decides which checks are logged.
 */
package com.fennotro.security;

import com.fennotro.security.cmds.client.ADCommands;
import com.fennotro.security.dataauth.client.PermissionCheck;
import com.fennotro.security.dto.PersonId;
import com.fennotro.security.log.IPermissionLog;
import com.fennotro.util.CnStripper;

import dk.melnovex.log.Logger;
import dk.melnovex.security.exception.ConfigServerException;
import dk.melnovex.security.exception.ConfigurationException;
import dk.melnovex.security.passticket.AclNotFoundException;
import dk.melnovex.security.passticket.IConfigListener;
import dk.melnovex.security.passticket.IPTServer;
import dk.melnovex.security.passticket.PTAgentImpl;
import dk.melnovex.security.passticket.PTException;
import dk.melnovex.security.passticket.PTServer;
import dk.melnovex.security.sessionctrl.IExtendedAgent;
import dk.melnovex.security.utils.StringMatcher;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;

import net.jalrevan.security.framework.concurrent.Semaphore;
import net.jalrevan.security.framework.configuration.ConfigurationParameterBuilder;
import net.jalrevan.security.framework.configuration.ConfigurationRegistry;
import net.jalrevan.security.framework.configuration.MapConfigurationParameter;
import net.jalrevan.security.framework.configuration.StringConfigurationParameter;
import net.jalrevan.security.property.PropertyBag;
import net.jalrevan.security.util.client.SAMLGenerator;

public class USIServerAPI
{
	/** Name of the logger used by this package */
	private static final String loggerName = "SVRAPI";

	/**
	 * Log channel for agent creation and configuration-file errors, separate from the loggerName
	 * channel used by the request-level calls.
	 */
	private static final String agentLoggerName = "SCAGENT";


  /**
   * Session token of the request served on the current thread; every no-argument call reads it, so
   * setUSIToken must run first on that thread, and a pooled thread keeps its previous value until
   * it is set again.
   */
  static ThreadLocal<String> usiToken = new ThreadLocal<String>();

  /**
   * Per-thread flag written by setIsLoginRequired; an unset value reads as false in
   * isLoginRequired.
   */
  static ThreadLocal<Boolean> loginRequired = new ThreadLocal<Boolean>();
  /**
   * Per-thread record of the resource that triggered a login, read back by
   * getResourceThatRequiredLogin.
   */
  static ThreadLocal<String> resourceRequiredLogin = new ThreadLocal<String>();

  /**
   * Settings read only when the agent is first built; null means createInstance falls back to the
   * JVM system properties.
   */
  private static Properties props = null;
  /**
   * Cached agent shared by every thread; null until getInstance finds or builds one, and null
   * again after destroyInstance or a failed build.
   */
  private static IPTServer ptServer = null;
  /**
   * Created once by getConfigListener; holds the permission log and ACL filter used by the
   * permission-log entry methods.
   */
  private static ConfigListener configListener = null;
  /**
   * Gate shared by both CN-based permission checks and getSessionIdByLoggedOnPrincipal, so their
   * remote session lookups all pass through the same limit.
   */
  private static Semaphore semaphore = new Semaphore("USIServerAPI", 4);

  private static PropertyBag propertyBag = null;

private static final String WEB_INTERNAL = "3";
private static final String WEB_EXTERNAL = "4";
private static final String WEB_USER = "6";
private static final String THIRD_PARTY_USER = "7";
private static final String WEB_USER_AFTER_CERT_MIGRATE = "3";


// Certificate CNs are one or more words followed by a line id in parentheses
	public static final StringConfigurationParameter MAERSK_LINE_CERT_PATTERN =
			ConfigurationParameterBuilder.getStringConfigurationParameter("maerskline.certificate.pattern",
					"^[A-Za-z0-9 ]+\\(Maersk Line ID:[0-9]{2,}\\)$");

	/**
	 * Second certificate CN pattern; getLoggedOnPrincipalFromCn strips a CN that matches either
	 * this or the public pattern above, reading both through get() on each call.
	 */
	private static final StringConfigurationParameter SAFMARINE_CERT_PATTERN = ConfigurationParameterBuilder.getStringConfigurationParameter("safmarine.certificate.pattern", "^[A-Za-z0-9 ]+\\(SAFID SAF[0-9]{2,}\\)$");

	/**
	 * Configured map from carrier name to logon profile name, empty by default, so
	 * logonWithCarrier fails for every carrier until entries are configured.
	 */
	private static MapConfigurationParameter<StringConfigurationParameter, String> CARRIER_PROFILE_LIST =
			ConfigurationParameterBuilder.getMapWithStringConfigurationParameter("carrier.profile.list", new HashMap<String,String>());

	/**
	 * Drops the process-wide server instance and both cached references, so the next getInstance
	 * call builds a fresh agent and creates and registers a new listener.
	 */
	public static void destroyInstance()
	{
		PTServer.destroyInstance();
		ptServer = null;
		configListener = null;
	}

  /**
   * Only affects an agent built later: createInstance reads these properties once, so they must be
   * set before the first call that needs the agent.
   */
  public static final synchronized void setProperties(Properties props)
  {
    USIServerAPI.props = props;
  }

  /**
   * Builds the agent from settings in a fixed order: the given or system properties, then
   * /ptserver.properties on the classpath, then /usi.properties, each file consulted only while
   * the server name is still unknown. A loaded file replaces both the server name and the config
   * server list, even with null, while the broadcast address always comes from the first source.
   * The agent is assigned to ptServer before init, and getInstance resets it to null if init
   * throws.
   */
  private static IPTServer createInstance()
    throws IOException, ConfigServerException
  {
    if (props == null)
    {
      // No explicit properties were given: use the JVM system properties and keep them in the
      // field for any later build.
      props = System.getProperties();
    }

    String cfgServer = props.getProperty("portalprotect.config.servers");
    String serverName = props.getProperty("portalprotect.server.name");
    String broadcastAddress = props.getProperty("portalprotect.broadcast.address");

    if (serverName == null)
    {
      try
      {
        InputStream is = USIServerAPI.class.getResourceAsStream("/ptserver.properties");
        if (is != null)
        {
          // This local Properties shadows the static field; only the server name and config server
          // list are taken from it.
          Properties props = new Properties();
          try
          {
            props.load(is);
          }
          finally
          {
            // Closed in finally so the classpath stream is released even when load fails; that
            // IOException is then logged below and the next source is tried.
            is.close();
          }
          serverName   = props.getProperty("server.name");
          cfgServer    = props.getProperty("config.servers");
        }
      }
      catch (IOException e)
      {
        Logger.error(agentLoggerName, "SCAGENT10001", "Configuration or classpath error",
                     "Could not load PTS configuration file ptserver.properties", e);
      }
    }

    if (serverName == null)
    {
      try
      {
        InputStream is = USIServerAPI.class.getResourceAsStream("/usi.properties");
        if (is != null)
        {
          Properties props = new Properties();
          try
          {
            props.load(is);
          }
          finally
          {
            is.close();
          }
          serverName   = props.getProperty("servername");
          cfgServer    = props.getProperty("usiservers");
        }
      }
      catch (IOException e)
      {
        Logger.error(agentLoggerName, "SCAGENT10001", "Configuration or classpath error",
                     "Could not load PTS configuration file usi.properties", e);
      }
    }

    if (serverName == null || serverName.length() == 0)
    {
      Logger.error(agentLoggerName, "SCAGENT10002", "Configuration or classpath error",
                   "The system property servername must be set to the name of this server");
      System.err.println("**********************************************************************");
      System.err.println("The system property server.name must be set to the name of this server");
      System.err.println("**********************************************************************");
      // A placeholder name lets startup continue; the problem is both logged and printed to
      // stderr.
      serverName = "unspecified";
    }

    ptServer = new PTAgentImpl(serverName, cfgServer, broadcastAddress);
    ((PTAgentImpl)ptServer).init();
    // The configuration registry is initialised with the agent only after the agent's own init has
    // completed.
    ConfigurationRegistry.getInstance().init(ptServer);
    return ptServer;
  }

  /**
   * Returns the shared agent, preferring one already held by PTServer and building one only when
   * none exists, then publishing it with PTServer.setInstance. Any failure is logged and leaves
   * ptServer null, so the next call tries again. It is synchronized on the class, as is
   * getConfigListener, which it calls on every path.
   */
  private static final synchronized IPTServer getInstance()
  {
    try
    {
      if (ptServer == null)
      {
        ptServer = PTServer.getInstanceNoCreate();
      }

      if (ptServer == null)
      {
        ptServer = createInstance();
        PTServer.setInstance(ptServer);
      }
    }
    catch (Throwable e)
    {
      Logger.error(agentLoggerName, "SCAGENT10003", "Unknown error, contact support",
              "Exception creating PTServerImpl - passticket server unavailable", e);
      ptServer = null;
    }

    //-------------------------------------------------------------------------
    // Make sure the configuration listener is registered

    getConfigListener();

    return ptServer;
  }

  /**
   * Replaces the cached agent directly, bypassing the PTServer lookup and creation; passing null
   * makes the next getInstance look up or build one again.
   */
  public static final synchronized void setAgentInstance(IPTServer instance)
  {
    ptServer = instance;
  }


  /**
   * Callers needing getProxyFor or getStateObject require the agent to implement IExtendedAgent;
   * otherwise this cast throws ClassCastException.
   */
  private static final IExtendedAgent getExtendedInstance()
  {
    return (IExtendedAgent)getInstance();
  }


  /**
   * Splits the session's customercodes value on semicolons; StringTokenizer skips empty tokens, so
   * "A;;B" yields {"A","B"} and an empty string yields an empty array, while a missing value or
   * any failure yields null.
   */
  public static String[] getCustomerCodes(HttpServletRequest req)
  {
    try
    {
      String usitoken = usiToken.get();
      String codes = getInstance().getStateVariable(usitoken, "customercodes");
      if (codes == null) return null;
      StringTokenizer st = new StringTokenizer(codes, ";");
      Vector v = new Vector();

      while (st.hasMoreTokens())
        v.addElement(st.nextToken());

      String[] result = new String[v.size()];
      v.copyInto(result);
      return result;
    }
    catch (Throwable e)
    {
      Logger.warn(loggerName, "SVRAPI20001", "Problem in getCustomerCodes", e);
      return null;
    }
  }


  public static String getGaPersonId(HttpServletRequest req)
  {
    return getGaPersonId();
  }

  /**
   * Reads the employeeid variable of the current thread's session; any failure is logged and
   * returned as null.
   */
  public static String getGaPersonId()
  {
    try
    {
      String usitoken = usiToken.get();
      return getInstance().getStateVariable(usitoken, "employeeid");
    }
    catch (Throwable e)
    {
      Logger.warn(loggerName, "SVRAPI20002", "Problem in getGAPersonId", e);
      return null;
    }
  }

  /**
   * Reads the policy array stored as a state object under userpolicydata; a value of another type
   * fails the cast and ends in the catch, returning null.
   */
  public static UserPolicyData[] readUserPolicyData()
  {
    String usitoken = usiToken.get();

    try
    {
      return (UserPolicyData[])getExtendedInstance().getStateObject(usitoken, "userpolicydata");
    }
    catch (Throwable e)
    {
      Logger.warn(loggerName, "SVRAPI20003", "Problem in readuserPolicyData", e);
      return null;
    }
  }

  /**
   * Keeps only entries whose protection key equals the argument, in their original order; e.g.
   * keys {K1,K2,K1} filtered by K1 give two entries. No matches give an empty array, while no data
   * at all gives null.
   */
  public static UserPolicyData[] readUserPolicyData(String protectionKey)
  {
    UserPolicyData[] upd = readUserPolicyData();

    if (upd == null)
    {
      return null;
    }

    Vector v = new Vector();


    for (int i = 0; i < upd.length; i++)
    {
      if (upd[i].getUsiProtectionKey().equals(protectionKey))
      {
        v.addElement(upd[i]);
      }
    }

    upd = new UserPolicyData[v.size()];
    v.copyInto(upd);

    return upd;
  }

  public static void setUSIToken(String token)
  {
    usiToken.set(token);
  }

  /**
   * Tasks are checked as ACLs named with the ###TASK### prefix, so task "export" is checked as
   * "###TASK###export". A missing ACL allows access; any other failure denies it.
   */
  public static boolean isTaskAccessAllowed(String task)
  {
    String usitoken = usiToken.get();

    try
    {
      return getInstance().checkPermission(usitoken, "###TASK###" + task);
    }
    catch (AclNotFoundException e)
    {
      if (Logger.isDebugEnabled(loggerName))
        Logger.debug(loggerName, "SVRAPI50001", "Task " + task + " not found, access permitted");
      return true;
    }
    catch (Throwable e)
    {
      Logger.warn(loggerName, "SVRAPI20004", "Problem in isTaskAccessAllowed", e);
      return false;
    }
  }

  /**
   * Asks the agent about the current thread's session; failures are logged and read as not
   * internal.
   */
  public static boolean isInternalUser()
  {
    String usitoken = usiToken.get();

    try
    {
      return getInstance().isInternalUser(usitoken);
    }
    catch (Throwable e)
    {
      Logger.warn(loggerName, "SVRAPI20005", "Problem in isInternalUser", e);
      return false;
    }
  }

  /**
   * The parameter shadows the thread-local field of the same name, so the argument, not the
   * thread's token, is checked; this works on threads where setUSIToken never ran, and errors
   * count as not logged on.
   */
  public static boolean isLoggedOn(String usiToken)
  {
    try
    {
      return getInstance().isLoggedOn(usiToken);
    }
    catch (Throwable e)
    {
      Logger.warn(loggerName, "SVRAPI20006", "Problem in isLoggedOn", e);
      return false;
    }
  }

  /**
   * Same pattern as isLoggedOn: the argument, which shadows the thread-local field, is checked and
   * any error reads as invalid.
   */
  public static boolean isValid(String usiToken)
  {
    try
    {
      return getInstance().isValid(usiToken);
    }
    catch (Throwable e)
    {
      Logger.warn(loggerName, "SVRAPI20016", "Problem in isValid", e);
      return false;
    }
  }

  /**
   * Returns the agent's user name for the current thread's session, or null after logging any
   * failure.
   */
  public static String getCn()
  {
    String usitoken = usiToken.get();
    try
    {
      return getInstance().getUserName(usitoken);
    }
    catch (Throwable e)
    {
      Logger.warn(loggerName, "SVRAPI20007", "Problem in getCn", e);
      return null;
    }
  }

  /**
   * Obtains a SAML generator proxy from the extended agent and asks it for a signed token; any
   * failure is logged and yields null.
   */
  public static String requestSigning(String user, String domain, String sessionId, String destination, String bindingName) {

		String signedToken = null;
		try {
			signedToken = ((SAMLGenerator) USIServerAPI.getExtendedInstance().getProxyFor(SAMLGenerator.class))
					.createSignedToken(user, domain, sessionId, destination, bindingName);
		} catch (Throwable e) {
			Logger.warn(loggerName, "SVRAPI20010", "Problem in signedToken", e);

		}

		return signedToken;
  }

  /**
   * Same lookup as getCn() but for an explicit token, with the same null-on-failure rule.
   */
  public static String getCnFromToken(String usitoken)
  {
    try
    {
      return getInstance().getUserName(usitoken);
    }
    catch (Throwable e)
    {
      Logger.warn(loggerName, "SVRAPI20008", "Problem in getCn", e);
      return null;
    }
  }

  /**
   * Maps a person id to a CN through the directory command proxy; the elapsed time is recorded
   * under Agent.getCnByPersonID in finally, so failed lookups are timed too.
   */
  public static String getCnByPersonID( String personId)
  {
    long s = System.currentTimeMillis();
    try
    {
      ADCommands adcmd = (ADCommands)getExtendedInstance().getProxyFor(ADCommands.class);
      return adcmd.mapFromPersonIDToCN(personId);
    }
    catch (Throwable e)
    {
      Logger.warn(loggerName, "SVRAPI20009", "Problem in getCnByPersonID", e);
      return null;
    }
    finally
    {
      getInstance().measureStatistics("Agent.getCnByPersonID", (System.currentTimeMillis() - s));
    }
  }

  /**
   * Keyed by user id rather than session: same proxy lookup, null-on-failure and timing as
   * getCnByPersonID, recorded under Agent.getCn.
   */
  public static String getCn(String gaUserId)
  {
    long s = System.currentTimeMillis();
    try
    {
      ADCommands adcmd = (ADCommands)getExtendedInstance().getProxyFor(ADCommands.class);
      return adcmd.mapFromGAUserToCN(gaUserId);
    }
    catch (Throwable e)
    {
      Logger.warn(loggerName, "SVRAPI20010", "Problem in getCn", e);
      return null;
    }
    finally
    {
      getInstance().measureStatistics("Agent.getCn", (System.currentTimeMillis() - s));
    }
  }

  /**
   * Returns the thread's token as set by setUSIToken, or null on a thread where it was never set.
   */
  public static String getCurrentUSISessionID()
  {
    return usiToken.get();
  }

  /**
   * Only PTException is caught and logged; any other exception reaches the caller.
   */
  public static void logoff()
  {
    try
    {
      getInstance().logoff(usiToken.get());
    }
    catch (PTException e)
    {
      Logger.warn(loggerName, "SVRAPI20011", "Problem in logoff", e);
    }
  }

  public static void logoff(String sessionId)
  {
    try
    {
      getInstance().logoff(sessionId);
    }
    catch (PTException e)
    {
      Logger.warn(loggerName, "SVRAPI20011", "Problem in logoff", e);
    }
  }

  /**
   * Null and FALSE both mean no login is required.
   */
  public static boolean isLoginRequired()
  {
    Boolean b = loginRequired.get();
    if (b == null || b.equals(Boolean.FALSE)) return false;
    return true;
  }

  /**
   * Returns the resource recorded on this thread by setResourceThatRequiredLogin, or null if none
   * was recorded.
   */
  public static String getResourceThatRequiredLogin(String resource)
  {
    return resourceRequiredLogin.get();
  }

  public static void setResourceThatRequiredLogin(String resource)
  {
    resourceRequiredLogin.set(resource);
  }

  public static void setIsLoginRequired(boolean isLoginRequired)
  {
    loginRequired.set(isLoginRequired ? Boolean.TRUE : Boolean.FALSE);
  }

  /**
   * Data-context entries live in session state under a dc_ prefix, so key "region" is stored as
   * "dc_region"; getDataContext adds the same prefix. The value is written only when it differs
   * from the stored one, sparing a remote write; a null value is always written because one of the
   * two tests then succeeds.
   */
  public static void setDataContext(String key, String value)
    throws USIException
  {
    String usitoken = usiToken.get();
    key = "dc_" + key;
    try
    {
      String stored = getInstance().getStateVariable(usitoken, key);
      if (stored == null || !stored.equals(value))
      {
        getInstance().setStateVariable(usitoken, key, value, false);
      }
    }
    catch (PTException e)
    {
      throw new USIException(e);
    }
  }

  /**
   * Explicit-token form of setDataContext; the parameter shadows the thread-local field, so the
   * given session is written.
   */
  public static void setDataContextFromToken(String usiToken, String key, String value)
    throws USIException
  {
    key = "dc_" + key;
    try
    {
      String stored = getInstance().getStateVariable(usiToken, key);
      if (stored == null || !stored.equals(value))
      {
        getInstance().setStateVariable(usiToken, key, value, false);
      }
    }
    catch (PTException e)
    {
      throw new USIException(e);
    }
  }

  /**
   * Reads back what setDataContext stored by adding the same dc_ prefix; PTException is wrapped in
   * USIException.
   */
  public static String getDataContext(String key)
    throws USIException
  {
    String usitoken = usiToken.get();
    key = "dc_" + key;
    try
    {
      return getInstance().getStateVariable(usitoken, key);
    }
    catch (PTException e)
    {
      throw new USIException(e);
    }
  }

  public static String getDataContextFromToken(String usiToken, String key)
    throws USIException
  {
    key = "dc_" + key;
    try
    {
      return getInstance().getStateVariable(usiToken, key);
    }
    catch (PTException e)
    {
      throw new USIException(e);
    }
  }


  /**
   * Resolves the principal to a session through the gated lookup, then checks the operation on
   * that session. A principal without a session is denied, while an ACL unknown to the agent
   * allows access, as in the other permission checks.
   */
  public static boolean checkPermissionByLoggedOnPrincipal(String loggedOnPrincipal, String operation)
    throws USIException
  {
    try
    {

      String sessionId = getSessionIdByLoggedOnPrincipal(loggedOnPrincipal);

      if (sessionId == null)
      {
        return false;
      }
      return getInstance().checkPermission(sessionId, operation);
    }
    catch (AclNotFoundException e)
    {
      if (Logger.isDebugEnabled(loggerName))
        Logger.debug(loggerName, "SVRAPI50001", "Acl " + operation + " not found, access permitted");
      return true;
    }
    catch (PTException e)
    {
      throw new USIException(e);
    }

  }

  /**
   * The cast selects the Object overload; without it this call would resolve to itself and recurse
   * without end.
   */
  public static boolean checkPermissionByLoggedOnPrincipal(String loggedOnPrincipal, Hashtable dataContext, String operation)
    throws USIException
  {
    return checkPermissionByLoggedOnPrincipal(loggedOnPrincipal, (Object)dataContext, operation);
  }

  /**
   * Data-aware variant: the object goes to the agent's three-argument checkPermission, with the
   * same no-session denial and unknown-ACL allowance.
   */
  public static boolean checkPermissionByLoggedOnPrincipal(String loggedOnPrincipal, Object data, String operation)
    throws USIException
  {
    try
    {
      String sessionId = getSessionIdByLoggedOnPrincipal(loggedOnPrincipal);

      if (sessionId == null)
      {
        return false;
      }

      return getInstance().checkPermission(sessionId, operation, data);
    }
    catch (AclNotFoundException e)
    {
      if (Logger.isDebugEnabled(loggerName))
        Logger.debug(loggerName, "SVRAPI50001", "Acl " + operation + " not found, access permitted");
      return true;
    }
    catch (PTException e)
    {
      throw new USIException(e);
    }
  }

  /**
   * Uses the current thread's token; an unknown ACL is logged at debug level and allows access,
   * and other agent errors are wrapped in USIException.
   */
  public static boolean checkPermission(String operation)
    throws USIException
  {
    String usitoken = usiToken.get();

    try
    {
      return getInstance().checkPermission(usitoken, operation);
    }
    catch (AclNotFoundException e)
    {
      if (Logger.isDebugEnabled(loggerName))
        Logger.debug(loggerName, "SVRAPI50001", "Acl " + operation + " not found, access permitted");
      return true;
    }
    catch (PTException e)
    {
      throw new USIException(e);
    }
  }

  /**
   * Explicit-session form of checkPermission with the same unknown-ACL allowance.
   */
  public static boolean checkPermission(String sessionId, String operation)
    throws USIException
  {
    try
    {
      return getInstance().checkPermission(sessionId, operation);
    }
    catch (AclNotFoundException e)
    {
      if (Logger.isDebugEnabled(loggerName))
        Logger.debug(loggerName, "SVRAPI50001", "Acl " + operation + " not found, access permitted");
      return true;
    }
    catch (PTException e)
    {
      throw new USIException(e);
    }
  }

  /**
   * Only the session lookup runs inside the semaphore. The finally block releases it even on the
   * early false return and records two timings: the wait for the gate, and the whole guarded
   * section including that wait. The permission check itself runs after release, so it does not
   * hold the gate.
   */
  public static boolean checkPermissionByCN(String cn,
                                            String operation)
    throws USIException
  {
    long s = System.currentTimeMillis();
    String session = null;

    try
    {
      try
      {
        semaphore.acquireUninterruptibly();
        getInstance().measureStatistics("Agent.checkPermissionByCN.waitingForLock", (System.currentTimeMillis() - s));
        PermissionCheck checker = (PermissionCheck)getExtendedInstance().getProxyFor(PermissionCheck.class);
        session = checker.getSessionForUser(cn);
        // A user with no session is denied without reaching the agent's permission check.
        if (session == null) return false;
      }
      finally
      {
        semaphore.release();
        getInstance().measureStatistics("Agent.checkPermissionByCN", (System.currentTimeMillis() - s));
      }
      try
      {
        return getInstance().checkPermission(session, operation);
      }
      catch (AclNotFoundException e)
      {
        if (Logger.isDebugEnabled(loggerName))
          Logger.debug(loggerName, "SVRAPI50001", "Acl " + operation + " not found, access permitted");
        return true;
      }
    }
    catch (PTException e)
    {
      throw new USIException(e);
    }
  }

  /**
   * The cast selects the Object overload instead of recursing into this method.
   */
  public static boolean checkPermission(Hashtable dataContext, String operation)
    throws USIException
  {
    return checkPermission((Object)dataContext, operation);
  }

  /**
   * Current-thread, data-aware check; the data object is handed to the agent unchanged.
   */
  public static boolean checkPermission(Object data, String operation)
    throws USIException
  {
    String usitoken = usiToken.get();

    try
    {
      return getInstance().checkPermission(usitoken, operation, data);
    }
    catch (AclNotFoundException e)
    {
      if (Logger.isDebugEnabled(loggerName))
        Logger.debug(loggerName, "SVRAPI50001", "Acl " + operation + " not found, access permitted");
      return true;
    }
    catch (PTException e)
    {
      throw new USIException(e);
    }
  }

  /**
   * The cast selects the Object overload instead of recursing into this method.
   */
  public static boolean checkPermission(String sessionId, Hashtable dataContext, String operation)
    throws USIException
  {
    return checkPermission(sessionId, (Object)dataContext, operation);
  }

  public static boolean checkPermission(String sessionId, Object data, String operation)
    throws USIException
  {
    try
    {
      return getInstance().checkPermission(sessionId, operation, data);
    }
    catch (AclNotFoundException e)
    {
      if (Logger.isDebugEnabled(loggerName))
        Logger.debug(loggerName, "SVRAPI50001", "Acl " + operation + " not found, access permitted");
      return true;
    }
    catch (PTException e)
    {
      throw new USIException(e);
    }
  }

  /**
   * The cast selects the Object overload instead of recursing into this method.
   */
  public static boolean checkPermissionByCN(String CN,
                                            Hashtable dataContext,
                                            String operation)
    throws USIException
  {
    return checkPermissionByCN(CN, (Object)dataContext, operation);
  }

  /**
   * Same gated session lookup and timing as the two-argument checkPermissionByCN, then a
   * data-aware permission check on the found session outside the gate.
   */
  public static boolean checkPermissionByCN(String CN,
                                            Object data,
                                            String operation)
    throws USIException
  {
    long s = System.currentTimeMillis();
    String session = null;

    try
    {
      try
      {
        semaphore.acquireUninterruptibly();
        getInstance().measureStatistics("Agent.checkPermissionByCN.waitingForLock", (System.currentTimeMillis() - s));
        PermissionCheck checker = (PermissionCheck)getExtendedInstance().getProxyFor(PermissionCheck.class);
        session = checker.getSessionForUser(CN);
        if (session == null) return false;
      }
      finally
      {
        semaphore.release();
        getInstance().measureStatistics("Agent.checkPermissionByCN", (System.currentTimeMillis() - s));
      }
      try
      {
        return getInstance().checkPermission(session, operation, data);
      }
      catch (AclNotFoundException e)
      {
        if (Logger.isDebugEnabled(loggerName))
          Logger.debug(loggerName, "SVRAPI50001", "Acl " + operation + " not found, access permitted");
        return true;
      }
    }
    catch (PTException e)
    {
      throw new USIException(e);
    }
  }

  /**
   * Returns the session id the agent creates for the client address; it is not stored on the
   * thread here, so callers pass it to setUSIToken themselves.
   */
  public static String newSession(String clientIP)
    throws USIException
  {
    try
    {
      return getInstance().newSession(clientIP);
    }
    catch (PTException e)
    {
      throw new USIException(e);
    }
  }

  public static void logon(String sessionId, int authType, String user, Object credentials)
    throws USIException
  {
    try
    {
      getInstance().logon(sessionId, authType, user, credentials);
    }
    catch (PTException e)
    {
      throw new USIException(e);
    }
  }

  /**
   * Unlike the logon overloads, no session id is passed in; the agent's result is returned to the
   * caller.
   */
  public static String logonWithPWUIDCache (String userName, Object password)
    throws USIException
  {
    try
    {
      return getInstance().logonWithPWUIDCache (userName, password);
    }
    catch (PTException e)
    {
      throw new USIException(e);
    }
  }

  /**
   * Variant carrying both old and new credentials, forwarded unchanged to the agent.
   */
  public static void logon(String sessionId, int authType, String user, Object credentialOld, Object credentialNew)
    throws USIException
  {
    try
    {
      getInstance().logon(sessionId, authType, user, credentialOld, credentialNew);
    }
    catch (PTException e)
    {
      throw new USIException(e);
    }
  }

  /**
   * Same as the five-argument logon plus an explicit profile name; logonWithCarrier derives that
   * name from configuration.
   */
  public static void logon(String sessionId, int authType, String user, Object credentialOld, Object credentialNew, String profileName)
    throws USIException
  {
    try
    {
      getInstance().logon(sessionId, authType, user, credentialOld, credentialNew, profileName);
    }
    catch (PTException e)
    {
      throw new USIException(e);
    }
  }

  public static void logon(String sessionId, int authType, Object credentials)
    throws USIException
  {
    try
    {
      getInstance().logon(sessionId, authType, credentials);
    }
    catch (PTException e)
    {
      throw new USIException(e);
    }
  }

  /**
   * Looks the carrier up in the configured carrier-to-profile map and logs on with that profile. A
   * carrier absent from the map, or mapped to null, ends in a USIException before any logon is
   * attempted; with the default empty map every carrier fails.
   */
  public static void logonWithCarrier(String sessionId, int authType, String user, Object credentialOld, Object credentialNew, String carrier)
		    throws USIException
  {
		  try
		  {
			  String profileName = null;
			  Map<String, String> carrierProfile = CARRIER_PROFILE_LIST.get();
			  if(carrierProfile.containsKey(carrier))
				  profileName = carrierProfile.get(carrier);
			  if(profileName != null)
			  {
				  getInstance().logon(sessionId, authType, user, credentialOld, credentialNew,profileName);
			  }
			  else
			  {
				  throw new USIException("Profile name matching carrier not found!!");
			  }
		  }
		  catch (PTException e)
		  {
			  throw new USIException(e);
		  }
  }

  /**
   * Returns the new session id from the agent; createInitialContextForImpersonation uses it as the
   * thread's token.
   */
  public static String impersonateLogon(String impersonateeCN, String impersonatorCN, String impersonatorPassword, String clientIp)
	    throws USIException
	  {
	    try
	    {
	      return getInstance().impersonateLogon(impersonateeCN, impersonatorCN, impersonatorPassword, clientIp);
	    }
	    catch (PTException e)
	    {
	      throw new USIException(e);
	    }
	  }

  /**
   * Logs on as the impersonated user, makes that session the current thread's token, and builds a
   * JNDI context whose principal is the session id. A supplied env table is modified in place; a
   * null one is replaced by a new table. Later no-argument calls on this thread act for the
   * impersonated session until setUSIToken is called again.
   */
  public static InitialContext createInitialContextForImpersonation(String impersonateeCN, String impersonatorCN, String impersonatorPassword, String clientIp, Hashtable env)
	    throws USIException
  {
	  try
	  {
		  String sessionId = impersonateLogon(impersonateeCN, impersonatorCN, impersonatorPassword, clientIp);
		  setUSIToken(sessionId);
		  if (env == null)
	      {
	        env = new Hashtable();
	      }
	      env.put("java.naming.security.principal", sessionId);
	      env.put("java.naming.security.credentials", "password");
	      return new InitialContext(env);
	  }
	  catch (NamingException e)
	    {
	      throw new USIException(e);
	    }
  }

  /**
   * Maps the user id to a CN and strips it; a failed lookup gives null without calling the
   * stripper.
   */
  public static String getLoggedOnPrincipal(String gaUserID)
  {
    String userCn = USIServerAPI.getCn(gaUserID);
    if (userCn == null) return null;
    return CnStripper.strip(userCn);
  }

  /**
   * Strips the CN only for WEB_INTERNAL and WEB_EXTERNAL sessions; every other user type,
   * including a missing one, gets the CN unchanged. Failures in the state lookup are logged and
   * yield null.
   */
  public static String getLoggedOnPrincipal()
  {
	  String loggedOnPrincipal = null;
	try
	{
		String sessionId = usiToken.get();
		String userType = getInstance().getStateVariable(sessionId, "user_type");
		String userCn = USIServerAPI.getCn();

		if (WEB_INTERNAL.equals(userType) || WEB_EXTERNAL.equals(userType))
		{
			loggedOnPrincipal = CnStripper.strip(userCn);
		}
		else
		{
			loggedOnPrincipal = userCn;
		}
	}
	catch(Exception exc)
	{
		Logger.warn(loggerName, "SVRAPI20002", "Problem in getLoggedOnPrincipal", exc);
	}


    return loggedOnPrincipal;
  }
  /**
   * Strips the CN when it matches either configured certificate pattern and returns any other CN
   * unchanged. cn must not be null, since matches is called on it. With the default patterns a CN
   * needs letters, digits or spaces followed by a parenthesised id ending in at least two digits.
   */
  public static String getLoggedOnPrincipalFromCn(String cn)
  {
	String loggedOnPrincipal = null;

	if (cn.matches(MAERSK_LINE_CERT_PATTERN.get()) || cn.matches(SAFMARINE_CERT_PATTERN.get()))
	{
		loggedOnPrincipal = CnStripper.strip(cn);
	}
	else
	{
		loggedOnPrincipal = cn;
	}
    return loggedOnPrincipal;
  }

  /**
   * Creates the listener once, feeding it the agent's current configuration before registering it
   * for updates. The field is assigned before getInstance is called, which matters because
   * getInstance calls back into this method: the nested call sees a listener and returns instead
   * of recursing. A ConfigurationException means no configuration yet, and the listener is still
   * registered.
   */
  private static synchronized ConfigListener getConfigListener()
  {
    if (configListener == null)
    {
      configListener = new ConfigListener();
      try
      {
        configListener.configUpdated(getInstance().getConfiguration());
      }
      catch (ConfigurationException e)
      {
        //--------------------------------------------------
        // No configuration available yet; updates arrive through the listener
      }
      getInstance().addConfigListener(configListener);
    }
    return configListener;
  }

  /**
   * Holds the permission-log settings derived from agent configuration; configUpdated replaces
   * them and the static entry methods read them through getConfigListener.
   */
  static class ConfigListener
    implements IConfigListener
  {
    private IPermissionLog permissionLog = null;
    private String[] permissionLogCheckACLs = null;

    public IPermissionLog getPermissionLog()
    {
      return permissionLog;
    }

    public String[] getPermissionLogCheckACLs()
    {
      return permissionLogCheckACLs;
    }

    public void configUpdated(String agentName, Properties props)
    {
    }

    /**
     * Reloads the permission log only when the configured class name changes, so repeated updates
     * keep the existing instance, and a blank or absent name turns logging off. The class must
     * offer a public static no-argument getInstance; a load failure is logged and rethrown as
     * RuntimeException, leaving the old log and ACL list in place.
     */
    public void configUpdated(Properties props)
    {
      String permissionLogClass = props.getProperty("permissionLogClass");
      if (permissionLogClass != null)
      {
        permissionLogClass = permissionLogClass.trim();
      }

      if (permissionLogClass == null || permissionLogClass.length() == 0)
      {
        permissionLog = null;
      }
      else if (permissionLog == null ||
               !permissionLog.getClass().getName().equals(permissionLogClass))
      {
        if (Logger.isDebugEnabled(loggerName))
          Logger.debug(loggerName, "SVRAPI40001", "Using PermissionLog: " + permissionLogClass);
        try
        {
          Method m = Class.forName(permissionLogClass).getMethod("getInstance", new Class[0]);
          permissionLog = (IPermissionLog)m.invoke(null, new Object[0]);
        }
        catch (Throwable e)
        {
          Logger.error(loggerName, "SVRAPI10001", "Configuration error or classpath problem",
                       "Unable to load revisionlog class", e);
          throw new RuntimeException("Unable to load permissionlog class: " + e.toString());
        }
      }

      String aclValue = props.getProperty("permissionLogCheckACLs");
      // Cleared first so an update without the property removes the filter, which isMatchingACL
      // treats as matching nothing.
      permissionLogCheckACLs = null;
      if (aclValue != null)
      {
        // Entries are split on semicolons and trimmed, with blanks dropped; e.g. " a ; ;b" becomes
        // {"a","b"}.
        StringTokenizer st = new StringTokenizer(aclValue, ";");
        Vector list = new Vector();
        while (st.hasMoreTokens())
        {
          aclValue = st.nextToken().trim();
          if (!"".equals(aclValue))
          {
            list.add(aclValue);
          }
        }
        permissionLogCheckACLs = new String[list.size()];
        list.toArray(permissionLogCheckACLs);
      }
    }
  }


  /**
   * Drops everything up to and including the first colon before matching, so "app:/orders/list" is
   * tested as "/orders/list"; a name without a colon is used whole. Returns true at the first
   * configured entry that StringMatcher.match accepts, and false when no list is configured. The
   * time spent is recorded in finally on every path.
   */
  private static boolean isMatchingACL(String uri)
  {
    long t = System.currentTimeMillis();
    try
    {
      String[] permissionLogCheckACLs = getConfigListener().getPermissionLogCheckACLs();
      if (permissionLogCheckACLs == null)
      {
        return false;
      }

      int colonIndex = uri.indexOf(':');
      if (colonIndex != -1)
      {
        uri = uri.substring(colonIndex + 1);
      }

      for (int i = 0; i < permissionLogCheckACLs.length; i++)
      {
        if (StringMatcher.match(permissionLogCheckACLs[i], uri))
        {
          return true;
        }
      }

      return false;
    }
    finally
    {
      getInstance().measureStatistics("isMatchingACL", (System.currentTimeMillis() - t));
    }
  }

  /**
   * Starts a log entry only when a permission log is configured and the ACL name passes the
   * filter; otherwise nothing happens.
   */
  public static void beginPermissionLogEntry(String sessionID, String userId, String aclName)
  {
    IPermissionLog permissionLog = getConfigListener().getPermissionLog();

    if (permissionLog != null && isMatchingACL(aclName))
    {
      permissionLog.beginPermissionLogEntry(sessionID, userId, aclName);
    }

  }

  /**
   * Uses the same two conditions as beginPermissionLogEntry, so begin and end calls for one ACL
   * stay paired as long as the configuration does not change between them; the ACL name only
   * selects and is not passed to the log.
   */
  public static void endPermissionLogEntry(String sessionID, String aclName, boolean authResult)
  {
    IPermissionLog permissionLog = getConfigListener().getPermissionLog();

    if (permissionLog != null && isMatchingACL(aclName))
    {
      permissionLog.endPermissionLogEntry(sessionID, authResult);
    }

  }

  /**
   * Looks up the session for a principal through the permission-check proxy inside the shared
   * semaphore; release and both timing records happen in finally, so a failed lookup still frees
   * the gate. Exceptions propagate to the caller, which wraps PTException.
   */
  private static String getSessionIdByLoggedOnPrincipal(String loggedOnPrincipal)
    throws PTException
  {
    long s = System.currentTimeMillis();
    try
    {
      semaphore.acquireUninterruptibly();
      getInstance().measureStatistics("Agent.getSessionForLoggedOnPrincipal.waitingForLock", (System.currentTimeMillis() - s));
      PermissionCheck checker = (PermissionCheck)getExtendedInstance().getProxyFor(PermissionCheck.class);
      return checker.getSessionForLoggedOnPrincipal(loggedOnPrincipal);
    }
    finally
    {
      semaphore.release();
      getInstance().measureStatistics("Agent.getSessionForLoggedOnPrincipal", (System.currentTimeMillis() - s));
    }
  }

  /**
   * Only a stored value equal to "true", in any letter case, counts; a missing or different value
   * gives false, while agent errors propagate as PTException.
   */
  public static boolean isSAMLTokenAdded(String usitoken) throws PTException
  {
    String samlTokenAddedStatus = getInstance().getStateVariable(usitoken, "saml_token_added");

    if (samlTokenAddedStatus != null && samlTokenAddedStatus.equalsIgnoreCase("true"))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Writes the raw key, without the dc_ prefix, and only when the stored value differs.
   */
  public static void setKeyInStateVariable(String usiToken, String key, String value) throws PTException
  {
    String stored = getInstance().getStateVariable(usiToken, key);
    if (stored == null || !stored.equals(value))
    {
      getInstance().setStateVariable(usiToken, key, value, false);
    }
  }

  /**
   * Same compare-then-write as the explicit-token overload, applied to the current thread's
   * session.
   */
  public static void setKeyInStateVariable(String key, String value) throws PTException
  {
    String usitoken = usiToken.get();
    String stored = getInstance().getStateVariable(usitoken, key);
    if (stored == null || !stored.equals(value))
    {
      getInstance().setStateVariable(usitoken, key, value, false);
    }
  }

  /**
   * True only when user_migrated holds "2"; isUserMigratedRequired tests the same variable for
   * "1", so at most one of the two is true for any stored value.
   */
  public static boolean isUserMigrated(String usiToken) throws PTException
	{
		String userMigratedStatus = getInstance().getStateVariable(usiToken, "user_migrated");
		if (userMigratedStatus != null && userMigratedStatus.equalsIgnoreCase("2"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static boolean isUserMigratedRequired(String usiToken) throws PTException
	{
		String userMigratedStatus = getInstance().getStateVariable(usiToken, "user_migrated");
		if(userMigratedStatus != null && userMigratedStatus.equalsIgnoreCase("1"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/*
	 * This method returns the value of the variable for checking the presence of
	 * the alert message for the pre expiration of a password
	 */
	public static boolean isPasswordExpiryAlertSet(String usitoken) throws PTException
	{

		// Case-insensitive "true" test; a missing variable counts as false.
		String expiryAlertStatus = getInstance().getStateVariable(usitoken, "user_expiry_alert");
		if (expiryAlertStatus != null && expiryAlertStatus.equalsIgnoreCase("true"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/*
	 * This method returns the value of the variable for checking the presence of
	 * the alert message for changing a password
	 */
	public static boolean isChangePasswordAlertSet(String usitoken) throws PTException
	{

		String changePasswordAlertStatus = getInstance().getStateVariable(usitoken,
				"change_password_alert");
		if (changePasswordAlertStatus != null && changePasswordAlertStatus.equalsIgnoreCase("true"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

    /**
     * Reads password_change_on_logon_alert, a separate variable from the change_password_alert
     * read by isChangePasswordAlertSet, with the same "true" test.
     */
    public static boolean isPwdChangeOnLogonAlertSet(String usitoken) throws PTException
    {
        String changePasswordAlertStatus = getInstance().getStateVariable(usitoken,
                "password_change_on_logon_alert");

        if (changePasswordAlertStatus != null && changePasswordAlertStatus.equalsIgnoreCase("true"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * No unknown-ACL fallback here: every PTException from the data check is wrapped in
     * USIException.
     */
    public static boolean checkPermissionForData(Map<String, String> dataContext) throws USIException
    {
        String usitoken = usiToken.get();

        try
        {
            return getInstance().checkPermissionForData(usitoken, dataContext);
        }
        catch (PTException e)
        {
            throw new USIException(e);
        }

    }

	public static boolean checkPermissionForData(String sessionId, Map<String, String> dataContext) throws USIException
	{
	    try
	    {
	        return getInstance().checkPermissionForData(sessionId, dataContext);
	    }
	    catch (PTException e)
	    {
	        throw new USIException(e);
	    }

	}

    /**
     * Retrieve the persisted person id
     * @return person id
     */
    public static PersonId getPersonID()
    {
        String sessionId = usiToken.get();
        return getPersonID(sessionId);
    }

    /**
     * Retrieve the persisted person id based on given session id
     * @return person id
     */
    public static PersonId getPersonID(String sessionId)
    {
    	// A PersonId is always returned, never null; after a failure it holds whatever fields were
    	// set before the exception.
    	PersonId personId = new PersonId();
        try
        {
            String gaUserId = getInstance().getStateVariable(sessionId, "employeeid");
            String user = getInstance().getStateVariable(sessionId, "user_type");
            getInstance().getStateVariable(sessionId, "user_migrated");
            String officeName = getInstance().getStateVariable(sessionId, "employee_office");
            String authenticationType = getInstance().getStateVariable(sessionId, "authentication_type");
            // A missing authentication_type becomes empty, which matches no code and falls through
            // to AUTHTYPE_UNKNOWN.
            if (authenticationType == null)
                authenticationType = "";
            String scvPersonId = getInstance().getStateVariable(sessionId, "scvPersonId");
            // Stored codes are compared as decimal strings; e.g. a stored "26" selects
            // AUTHTYPE_SPNEGO and "18" selects AUTHTYPE_SSLCLIENTCERT, while anything unlisted
            // maps to AUTHTYPE_UNKNOWN.
            if (authenticationType.equalsIgnoreCase(String.valueOf(39)))
            {
            	personId.setAuthenticationType(AuthType.AUTHTYPE_LOGIN_WITH_ADDITIONAL_SECURITY);
            }
            else if(authenticationType.equalsIgnoreCase(String.valueOf(37)))
            {
            	personId.setAuthenticationType(AuthType.AUTHTYPE_FAVQA);
            }
            else if(authenticationType.equalsIgnoreCase(String.valueOf(32)))
            {
            	personId.setAuthenticationType(AuthType.AUTHTYPE_MAERSK_IMPERSONATE_USER);
            }
            else if(authenticationType.equalsIgnoreCase(String.valueOf(38)))
            {
            	personId.setAuthenticationType(AuthType.AUTHTYPE_PINSAFE);
            }
            else if(authenticationType.equalsIgnoreCase(String.valueOf(26)))
            {
            	personId.setAuthenticationType(AuthType.AUTHTYPE_SPNEGO);
            }            
            else if(authenticationType.equalsIgnoreCase(String.valueOf(25)))
            {
            	personId.setAuthenticationType(AuthType.AUTHTYPE_MAERSK_UIDPW);
            }
            else if(authenticationType.equalsIgnoreCase(String.valueOf(18)))
            {
            	personId.setAuthenticationType(AuthType.AUTHTYPE_SSLCLIENTCERT);
            }
            
            else
                personId.setAuthenticationType(AuthType.AUTHTYPE_UNKNOWN);
            // Only WEB_INTERNAL, WEB_EXTERNAL and WEB_USER set a user type here; for any other
            // type it keeps PersonId's default.
            if (user.equals(WEB_INTERNAL) || user.equals(WEB_EXTERNAL)) {
            	// Internal and external web users are identified by their GA user id
            	personId.setUserType(UserType.GAUserID);
                if (gaUserId != null)
                    personId.setGaUserId(gaUserId);
            }
            else if (user.equals(WEB_USER) ) {

                        // Web users are identified by their SCV person id
                        personId.setUserType(UserType.SCVPersonID);
                        if (officeName != null)
                    	    personId.setOfficeName(officeName);
                        if(scvPersonId != null)
                        	personId.setScvPersonId(scvPersonId);
            }

        }
        catch (Exception exc)
        {
            Logger.warn(loggerName, "SVRAPI20002", "Problem in getPersonId", exc);
        }
        return personId;
    }

	/**
	 * Retrieves Cert CNs using session id and returns them if an Web User type is migrated from
	 * certificate to email account
	 *
	 * @param sessionId :
	 *            usiToken
	 * @return Certificate CNs if the user has migrated else null
	 * @throws PTException
	 */
	public static String[] getCertCNsForMigratedUser(String sessionId) throws PTException
	{
		// The value is split on commas without trimming; String.split drops trailing empty parts,
		// so "cn1,cn2," gives {"cn1","cn2"}, while a missing or blank value gives null.
		String migratedUserStatus = getInstance().getStateVariable(sessionId, "migrated_users");
		String[] migratedUsers = null;

		if (migratedUserStatus != null && !migratedUserStatus.trim().equals(""))
		{
			migratedUsers = migratedUserStatus.split(",");

		}
		return migratedUsers;
	}
	/**
	 * Retrieves Cert CNs using current session id and returns them if an Web User type is migrated from
	 * certificate to email account
	 *
	 * @return Certificates CNs if the user has migrated else null
	 * @throws PTException
	 */
	public static String[] getCertCNsForMigratedUser()throws PTException
	{
		String sessionId = usiToken.get();
		return getCertCNsForMigratedUser(sessionId);
	}

	/**
	 * Returns the data the server holds for the given request
	 *
	 * @param request
	 * @return the data
	 * @throws PTException
	 */
	public static String getData(String request)throws PTException
	{
		// Pass-through to the agent; PTException is not wrapped here.
		return getInstance().getData(request);
	}

    /**
     * Retrieve the persisted user's email id
     * @return email id
     */
    public static String getEmail()
    {
    	String sessionId = usiToken.get();
        return getEmail(sessionId);
    }

    /**
     * Retrieve the persisted user's email id based on given session id
     * @param sessionId : session id whose state is read
     * @return email id
     */
    public static  String getEmail(String sessionId)
    {
    	// As in the other single-attribute readers below, any exception is logged and null
    	// returned, so null means either unset or unreadable.
    	String email=null;

    	try
    	{
    		email = getInstance().getStateVariable(sessionId, "email");
    	}
    	catch (Exception e)
    	{
    		 Logger.warn(loggerName, "SVRAPI20002", "Problem in getEmail", e);
		}
    	return email;
    }

    /**
     * Retrieve the persisted user's first name
     * @return first name
     */
    public static String getFirstName()
    {
    	String sessionId = usiToken.get();
        return getFirstName(sessionId);
    }

    /**
     * Retrieve the persisted user's first name based on given session id
     * @param sessionId : session id whose state is read
     * @return first name
     */
    public static  String getFirstName(String sessionId)
    {
    	String firstName=null;
    	try
    	{
    		firstName = getInstance().getStateVariable(sessionId, "firstName");
    	}
    	catch (Exception e) 
    	{
    		Logger.warn(loggerName, "SVRAPI20002", "Problem in getFirstName", e);
		}
    	return firstName;
    }

    /**
     * Retrieve the persisted user's last name
     * @return last name
     */
    public static String getLastName()
    {
    	String sessionId = usiToken.get();
        return getLastName(sessionId);
    }

    /**
     * Retrieve the persisted user's last name based on given session id
     * @param sessionId : session id whose state is read
     * @return last name
     */
    public static  String getLastName(String sessionId)
    {
    	String lastName=null;
    	try
    	{
    		lastName = getInstance().getStateVariable(sessionId, "lastName");
    	}
    	catch (Exception e) 
    	{
    		Logger.warn(loggerName, "SVRAPI20002", "Problem in getLastName", e);
		}
    	return lastName;
    }

    /**
     * Retrieve user's full name
     * @return full name
     */
    public static  String getName()
    {
    	String sessionId = usiToken.get();
        return getName(sessionId);
    }

    /**
     * Retrieve user's full name based on given session id
     * @param sessionId : session id whose state is read
     * @return full name
     */
    public static  String getName(String sessionId)
    {
    	// Builds "last; first"; e.g. last "Doe" and first "Ann" give "Doe; Ann", a first name
    	// alone gives "; Ann", and neither gives an empty string, never null. Each name is read
    	// twice, once to test and once to append, so up to four state reads are made.
    	StringBuffer name = new StringBuffer();

    	try
    	{
    		if(getLastName(sessionId) != null)
    		    name.append(getLastName(sessionId));
    		if(getFirstName(sessionId) != null)
    		{
    			name.append("; ");
    			name.append(getFirstName(sessionId));
    		}
    	}
    	catch (Exception e)
    	{
    		Logger.warn(loggerName, "SVRAPI20002", "Problem in getName", e);
		}
        return name.toString();
    }

    /**
     * Retrieve the persisted user's city
     * @return city
     */
    public static  String getCity()
    {
    	String sessionId = usiToken.get();
        return getCity(sessionId);
    }

    /**
     * Retrieve the persisted user's city based on given session id
     * @param sessionId : session id whose state is read
     * @return city
     */
    public static  String getCity(String sessionId)
    {
    	String city=null;
    	try
    	{
    		city = getInstance().getStateVariable(sessionId, "usercity");
    	}
    	catch (Exception e) 
    	{
    		Logger.warn(loggerName, "SVRAPI20002", "Problem in getCity", e);
		}
    	return city;
    }

    /**
     * Retrieve the persisted user's country
     * @return country
     */
    public static  String getCountry()
    {
    	String sessionId = usiToken.get();
        return getCountry(sessionId);
    }

    /**
     * Retrieve the persisted user's country based on given session id
     * @param sessionId : session id whose state is read
     * @return country
     */
    public static  String getCountry(String sessionId)
    {
    	String country=null;
    	try
    	{
    		country = getInstance().getStateVariable(sessionId, "usercountry");
    	}
    	catch (Exception e) 
    	{
    		Logger.warn(loggerName, "SVRAPI20002", "Problem in getCountry", e);
		}
    	return country;
    }

    /**
     * Retrieve the persisted user's usertype
     * @return user type
     */
    public static  String getUserType(String sessionId)
    {
    	String user_type=null;
    	try
    	{
    		// The key read here is usertype, not the user_type variable that getPersonID and
    		// getLoggedOnPrincipal test.
    		user_type = getInstance().getStateVariable(sessionId, "usertype");
    	}
    	catch (Exception e)
    	{
    		Logger.warn(loggerName, "SVRAPI20002", "Problem in getUserType", e);
		}
    	return user_type;
    }
    
    /**
     * Retrieve the persisted user's workgroup
     * @return workgroup
     */
    public static  String getWorkGroup()
    {
    	String sessionId = usiToken.get();
        return getWorkGroup(sessionId);
    }

    /**
     * Retrieve the persisted user's workgroup based on given session id
     * @param sessionId : session id whose state is read
     * @return workgroup
     */
    public static  String getWorkGroup(String sessionId)
    {
    	String work_group=null;
    	try
    	{
    		work_group = getInstance().getStateVariable(sessionId, "workgroup");
    	}
    	catch (Exception e)
    	{
    		Logger.warn(loggerName, "SVRAPI20002", "Problem in getWorkGroup", e);
		}
    	return work_group;
    }
    
    /**
     * This method will be generic to get any data stored in State variable
     * using its name passed. sessionId is not passed so it gets value from ThreadLocal
     * 
     * @param dataName
     * @return data in String
     */
    public static  String getStateData(String dataName)
    {
    	// Uses the current thread's token; with none set, the overload returns null without
    	// contacting the agent.
    	String sessionId = USIServerAPI.usiToken.get();
    	return getStateData(sessionId, dataName);
    }
    
	/**
     * This method will be generic to get any data stored in State variable
     * using its name and sessionId passed 
     * @param sessionId
     * @param dataName
     * @return data in String
     */
    public static  String getStateData(String sessionId, String dataName)
    {
    	// A null session or name short-circuits to null before the agent is touched; otherwise
    	// failures are logged and null returned.
    	if(sessionId != null && dataName != null)
    	{		
	    	String stateData = null;
	    	try
	    	{
	    		stateData = getInstance().getStateVariable(sessionId, dataName);
	    	}
	    	catch (Exception e)
	    	{
	    		Logger.warn(loggerName, "SVRAPI20002", "Problem in getting value of " + dataName, e);
			}	    	
	    	return stateData;
    	}
		return null;
    }     

}
