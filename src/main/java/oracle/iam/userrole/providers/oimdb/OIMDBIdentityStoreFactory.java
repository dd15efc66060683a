/*
 * Creates and owns the database connection source for OIMDB identity stores, and hands out stores
 * built over it. The constructor sets up the logger from the start-time properties and then calls
 * setup(). setup() copies the properties, prepares either a JNDI-looked-up DataSource or a cached
 * OracleDataSource, and proves it works by taking and returning one connection. Any failure
 * escapes the constructor, so a built factory always has a usable ods. The ods,
 * useOracleConnectionPool and CACHE_NAME fields, set once during setup, decide how
 * acquireConnection, releaseConnection and close behave for every store the factory creates.
 */
package oracle.iam.userrole.providers.oimdb;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.jdbc.pool.OracleConnectionCacheManager;
import oracle.jdbc.pool.OracleDataSource;
import oracle.security.idm.ConfigurationException;
import oracle.security.idm.IMException;
import oracle.security.idm.IdentityStore;
import oracle.security.idm.OperationFailureException;
import oracle.security.idm.spi.AbstractIdentityStoreFactory;
import oracle.security.idm.util.ConfigurationSource;

/**
 * Responsible to initialize the IdentityStore interface with necessary pre-configs.
 *
 */


public class OIMDBIdentityStoreFactory extends AbstractIdentityStoreFactory {
	
	// Start-time property keys
	public static final String ST_SERVER_NAME = "OIMDB_SERVER_NAME";
	/**
	 * Kept as a String and turned into a number with Integer.parseInt in setupConnPool; a
	 * non-numeric value there throws NumberFormatException, which is not wrapped in an
	 * IMException.
	 */
	public static final String ST_SERVER_PORT = "OIMDB_SERVER_PORT";
	public static final String ST_DATABASE_NAME = "OIMDB_DATABASE_NAME";
	/**
	 * Together with the credentials key, this is required whenever the server, port and database
	 * keys are used; it is not read when a data source name is given.
	 */
	public static final String ST_SECURITY_PRINCIPAL = "ADF_IM_SECURITY_PRINCIPAL";
	public static final String ST_SECURITY_CREDENTIALS = "ADF_IM_SECURITY_CREDENTIALS";
	public static final String ST_BINARY_ATTRIBUTES = "BINARY_ATTRIBUTES";
	public static final String ST_LOGGING = "LOGGING";
	public static final String ST_LOG_LEVEL = "LOG_LEVEL";
	public static final String ST_LOGGER_NAME = "LOGGER_NAME";
	public static final String ST_PROPERTY_ATTRIBUTE_MAPPING = "PROPERTY_ATTRIBUTE_MAPPING";
	/**
	 * When this key is present, it takes priority: the server, port, database and credential keys
	 * are ignored and the name is looked up through JNDI.
	 */
	public static final String ST_DATASOURCE_NAME = "DATASOURCE_NAME";

	private static final String classname = "oracle.iam.userrole.providers.oimdb.OIMDBIdentityStoreFactory";
	/**
	 * Holds the name returned by createCache and is used only to query pool statistics for
	 * logging; it stays empty when a JNDI data source is used.
	 */
	private String CACHE_NAME = "";
	
	/**
	 * Starts true and is cleared only on the JNDI path; it decides whether close() closes ods and
	 * whether acquired connections get auto-commit turned off.
	 */
	private boolean useOracleConnectionPool = true;
	
	/**
	 * Shared with the stores and responses, which log through store.factory.logr, so its level
	 * applies to all of them.
	 */
	public Logger logr = null;

	/**
	 * After setup() it refers to a private Hashtable copy, not the map the caller passed, so later
	 * changes to the caller's Hashtable are not seen.
	 */
	private Map startTimeProps = null;

	/**
	 * Assigned only after its setup finishes, so a failure part way leaves it null and the
	 * constructor throws.
	 */
	DataSource ods = null;

	public OIMDBIdentityStoreFactory(Hashtable props) throws IMException {
		
		startTimeProps = props;

		// LOG_LEVEL may be a Level or a String; an unparseable String gives Level.OFF, and any
		// other type leaves the level unchanged.
		String logState = (String) props.get(ST_LOGGING);
		Object obj = props.get(ST_LOG_LEVEL);
		String suppliedLoggerName = (String) props.get(ST_LOGGER_NAME);
		Level level = null;
		if (obj instanceof String) {
			try {
				level = Level.parse((String) obj);
			} catch (IllegalArgumentException ile) {
				level = Level.OFF;
			}
		} else if (obj instanceof Level) {
			level = (Level) obj;
		}

		if (suppliedLoggerName != null) {
			logr = Logger.getLogger(suppliedLoggerName);
			// Extra handler is set to ALL, but records still pass the logger's own level first, so
			// LOG_LEVEL and LOGGING keep filtering them.
			if(suppliedLoggerName.equals("oracle.iam.userroleapi.sysout")) {
				//this special logger name additionally writes all log output to System.out
				StreamHandler ch =  new StreamHandler(System.out, new SimpleFormatter());
				ch.setLevel(Level.ALL);
				logr.addHandler(ch);
			}
		} else {
			logr = Logger.getLogger("oracle.iam.userroleapi");
		}

		if (level != null) {
			logr.setLevel(level);
		}

		// Applied after LOG_LEVEL, so it overrides it: LOG_LEVEL "FINE" with LOGGING "false" ends
		// at OFF. Boolean.valueOf treats anything other than "true" in any case as false.
		if (logState != null) {
			boolean debug = Boolean.valueOf(logState).booleanValue();
			if (!debug) {
				logr.setLevel(Level.OFF);
			}
		}
		logr.logp(
				Level.FINE,
				"oracle.iam.userrole.providers.oimdb.OIMDBIdentityStoreFactory",
				"OIMDBIdentityStoreFactory(Hashtable props)", "Prepared Logger object");

		// Needs logr to be set already, since every setup step logs through it.
		setup();
		logr.logp(
				Level.FINE,
				"oracle.iam.userrole.providers.oimdb.OIMDBIdentityStoreFactory",
				"OIMDBIdentityStoreFactory(Hashtable props)",
				"Setup completed");
	}

	/**
	 * In JNDI mode nothing is closed, because the data source belongs to the container. The cast
	 * holds because ods is only assigned an OracleDataSource while the flag is true.
	 */
	public void close() throws IMException {

			if (useOracleConnectionPool) {
				try {
					if (ods != null) {
						logr.logp(
								Level.FINE,
								"oracle.iam.userrole.providers.oimdb.OIMDBIdentityStoreFactory",
								"close()",
								"Closing Oracle Data Source Connection "
										+ ods);
						((OracleDataSource) ods).close();				
					}
				} catch (SQLException e) {
					logr.logp(
							Level.FINE,
							"oracle.iam.userrole.providers.oimdb.OIMDBIdentityStoreFactory",
							"close()",
							"Problem occurred while closing Oracle Data Source Connection",
							e);
					throw new ConfigurationException(e);
				}

			}

	}

	/**
	 * Returns the internal map itself, so callers share it rather than getting a copy.
	 */
	public Map getStartTimeProperties() {
		return this.startTimeProps;
	}

	/**
	 * The order matters: setupConnPool reads the copied properties, and checkConnectionPool needs
	 * ods from setupConnPool.
	 */
	protected void setup() throws IMException {

		logr.entering(
				"oracle.iam.userrole.providers.oimdb.OIMDBIdentityStoreFactory",
				"setup()");
		try {

			this.startTimeProps = processStartTimeProps(startTimeProps);
			setupConnPool();
			checkConnectionPool();
		} 

		finally {
			logr.exiting(
					"oracle.iam.userrole.providers.oimdb.OIMDBIdentityStoreFactory",
					"setup()");
		}
	}

	/**
	 * A null input gives an empty Hashtable. Otherwise the mappings are copied into a new
	 * Hashtable, with the keys and values shared and not cloned.
	 */
	protected Map processStartTimeProps(Map props) {

		logr.entering(
				"oracle.iam.userrole.providers.oimdb.OIMDBIdentityStoreFactory",
				"processStartTimeProps(Map props)");
		try {

			Map outProps = null;

			if (props == null) {
				outProps = new Hashtable();
			} else {
				outProps = new Hashtable(props);
			}

			return outProps;
		} 

		finally {
			logr.exiting(
					"oracle.iam.userrole.providers.oimdb.OIMDBIdentityStoreFactory",
					"processStartTimeProps(Map props)");
		}

	}

	/**
	 * Mutates the caller's Hashtable; on duplicate keys the start-time value wins, because putAll
	 * overwrites existing entries.
	 */
	public IdentityStore getIdentityStoreInstance(Hashtable props)
			throws IMException {
		logr.entering(
				"oracle.iam.userrole.providers.oimdb.OIMDBIdentityStoreFactory",
				"getIdentityStoreInstance(Hashtable arg0)");

		try {
			if (props != null) {
				props.putAll(startTimeProps);
			} else {

				props = new Hashtable();

			}
			OIMDBIdentityStore fis = new OIMDBIdentityStore(this, props);
			// The store is configured after construction and before it is returned; an IMException
			// from setupStore reaches the caller.
			fis.setupStore();
			return fis;
		} 

		finally {
			logr.exiting(
					"oracle.iam.userrole.providers.oimdb.OIMDBIdentityStoreFactory",
					"getIdentityStoreInstance(Hashtable arg0)");
		}
	}

	public IdentityStore getIdentityStoreInstance() throws IMException {
		logr.entering(
				"oracle.iam.userrole.providers.oimdb.OIMDBIdentityStoreFactory",
				"getIdentityStoreInstance()");
		try {
			// Requires the start-time properties to hold a ConfigurationSource under
			// CONFIGURATION_OBJ; its store configuration then goes through the Hashtable overload.
			ConfigurationSource cfgSrc = (ConfigurationSource) (this
					.getStartTimeProperties().get("CONFIGURATION_OBJ"));

			return this
					.getIdentityStoreInstance(cfgSrc.getStoreConfiguration());
		} 

		finally {
			logr.exiting(
					"oracle.iam.userrole.providers.oimdb.OIMDBIdentityStoreFactory",
					"getIdentityStoreInstance()");
		}
	}

	private void setupConnPool() throws IMException {
		logr.entering("oracle.iam.userrole.providers.oimdb.OIMDBIdentityStoreFactory","setupConnPool()");
		String dataSourceName = (String)startTimeProps.get(ST_DATASOURCE_NAME);
		if(dataSourceName != null) {
			logr.logp(Level.FINE,"oracle.iam.userrole.providers.oimdb.OIMDBIdentityStoreFactory","setupConnPool()","Using the supplied DataSourceName for lookup");
			useOracleConnectionPool = false;
			try {
				// Built with no environment, so the lookup uses the default JNDI settings of the
				// running process.
				Context initContext = new InitialContext();
				ods = (DataSource)initContext.lookup(dataSourceName);
				logr.logp(Level.FINE,"oracle.iam.userrole.providers.oimdb.OIMDBIdentityStoreFactory","setupConnPool()","DataSourceName: "+dataSourceName+" lookup Successfull !!!!!!!!!!!!!!!!! ");
				
			} catch (NamingException e) {
				logr.logp(Level.FINEST,"oracle.iam.userrole.providers.oimdb.OIMDBIdentityStoreFactory","setupConnPool()","Exception occured while lookingup the DataSource: ",e);
				throw new OperationFailureException(e);
			}
			// Returns early so that no Oracle cache is created when a container data source is
			// used.
			return;
		}
		try {

			OracleDataSource temp_ods = new OracleDataSource();

			temp_ods.setDriverType("thin");

			String server = (String) startTimeProps.get(ST_SERVER_NAME);
			String port = (String) startTimeProps.get(ST_SERVER_PORT);
			String dbName = (String) startTimeProps.get(ST_DATABASE_NAME);
			String uname = (String) startTimeProps.get(ST_SECURITY_PRINCIPAL);
			String passwd = (String) startTimeProps.get(ST_SECURITY_CREDENTIALS);

			boolean isInfoSufficient = false;		

			if (server != null && port != null && dbName != null) {
				isInfoSufficient = true;
			}

			// Both failure cases raise the same "Missing configuration parameter(s)" error: a
			// missing server, port or database, or a missing user or password once those three are
			// given.
			if (isInfoSufficient) {
				if (uname == null || passwd == null) {
					ConfigurationException e =  new ConfigurationException(
							"Missing configuration parameter(s)");

					logr.logp(
							Level.FINEST,
							"oracle.iam.userrole.providers.oimdb.OIMDBIdentityStoreFactory",
							"setupConnPool()", e.getMessage(),e);
					
					throw e;
				}

			} else {
				ConfigurationException e =  new ConfigurationException(
						"Missing configuration parameter(s)");
				
				logr.logp(
						Level.FINEST,
						"oracle.iam.userrole.providers.oimdb.OIMDBIdentityStoreFactory",
						"setupConnPool()", e.getMessage(),e);
				
				throw e;
			}

			temp_ods.setServerName(server);
			temp_ods.setPortNumber(Integer.parseInt(port));
			temp_ods.setDatabaseName(dbName);

			temp_ods.setUser(uname);
			temp_ods.setPassword(passwd);

			Properties cacheProp = new Properties();

			// Initial settings
			String min_size = (String) (startTimeProps
					.get("CONNECTION_POOL_MIN_CONNECTIONS"));
			String max_size = (String) (startTimeProps
					.get("CONNECTION_POOL_MAX_CONNECTIONS"));

		
			// Example: min 5 and max 20 give MinLimit 5, InitialLimit 5 and MaxLimit 20. Only max
			// 20 gives InitialLimit 20 and MaxLimit 20. If neither is given, the properties stay
			// empty and the cache uses its own defaults.
			if (min_size != null) {
				cacheProp.setProperty("MinLimit", min_size);
				cacheProp.setProperty("InitialLimit", min_size);
			}			
			if (max_size != null) {
				cacheProp.setProperty("MaxLimit", max_size);
				if(min_size == null)
				cacheProp.setProperty("InitialLimit", max_size);

			}

			
			temp_ods.setConnectionCachingEnabled(true);
			temp_ods.setConnectionCacheProperties(cacheProp);
			OracleConnectionCacheManager occm = OracleConnectionCacheManager
					.getConnectionCacheManagerInstance();
			// Registers the cache with the process-wide manager; the returned name is what the
			// statistics calls in acquire and release look up.
			CACHE_NAME = occm.createCache(temp_ods, cacheProp);

			logr.logp(
					Level.FINEST,
					"oracle.iam.userrole.providers.oimdb.OIMDBIdentityStoreFactory",
					"setupConnPool()",
					"ConnectionCacheProperties cacheProp : " + cacheProp
							+ "\nConnectionCacheName : " + CACHE_NAME);

			// Published only after the cache exists, so a SQLException above leaves ods unset.
			ods = temp_ods;
			
		} catch (SQLException se) {
			
			
			logr.logp(
					Level.FINEST,
					"oracle.iam.userrole.providers.oimdb.OIMDBIdentityStoreFactory",
					"setupConnPool()", "Exception while connecting to database",se);
			throw new OperationFailureException(se);
		}

		 finally {
			 logr.exiting("oracle.iam.userrole.providers.oimdb.OIMDBIdentityStoreFactory","setupConnPool()");
		 }
	}

	/**
	 * Acquires and releases one connection to prove the source can connect, so a bad host or bad
	 * credentials fail at construction rather than at first use.
	 */
	private void checkConnectionPool() throws IMException {
		logr.entering(
				"oracle.iam.userrole.providers.oimdb.OIMDBIdentityStoreFactory",
				"checkConnectionPool()");
		try {
			Connection conn = this.acquireConnection();
			logr
					.logp(
							Level.FINE,
							classname,
							"checkConnectionPool()",
							"###### acquired sucessfully");

			releaseConnection(conn);
			logr.logp(Level.FINE, classname, "checkConnectionPool()",
					"###### ended sucessfully");

		} catch (IMException e) {

			// Rethrown unchanged; the finally block still logs the exit.
			throw e;
		}

		finally {
			logr.exiting(
					"oracle.iam.userrole.providers.oimdb.OIMDBIdentityStoreFactory",
					"checkConnectionPool()");
		}
	}

	/**
	 * Each connection returned here must be handed back through releaseConnection. A SQLException
	 * from the data source becomes an OperationFailureException.
	 */
	public Connection acquireConnection() throws IMException {
		Connection conn = null;
		try {
			conn = ods.getConnection();
			if(useOracleConnectionPool) {
				// In cache mode, callers get a connection with auto-commit off and must commit
				// their own changes. JNDI connections keep whatever auto-commit setting the
				// container gives them.
				conn.setAutoCommit(false);
				OracleConnectionCacheManager occm = OracleConnectionCacheManager
							.getConnectionCacheManagerInstance();
				logr
						.logp(
								Level.FINE,
								"oracle.iam.userrole.providers.oimdb.OIMDBIdentityStoreFactory",
								"acquireConnection()",
								"Acquire ******************************** name : "
										+ CACHE_NAME);
				logr
						.logp(
								Level.FINE,
								"oracle.iam.userrole.providers.oimdb.OIMDBIdentityStoreFactory",
								"acquireConnection()",
								"Available ******************************** # conns: "
										+ occm
												.getNumberOfAvailableConnections(CACHE_NAME));
				logr
						.logp(
								Level.FINE,
								"oracle.iam.userrole.providers.oimdb.OIMDBIdentityStoreFactory",
								"acquireConnection()",
								"Active ******************************** # conns: "
										+ occm
												.getNumberOfActiveConnections(CACHE_NAME));
			}else {
				logr.logp(Level.FINE,"oracle.iam.userrole.providers.oimdb.OIMDBIdentityStoreFactory","acquireConnection()","Using externally configured DataSource: Connection acquired");
			}
			return conn;

		} catch (SQLException se) {
			logr
					.logp(
							Level.FINE,
							"oracle.iam.userrole.providers.oimdb.OIMDBIdentityStoreFactory",
							"acquireConnection()",
							"Problem while acquiring the connection",
							se);
			throw new OperationFailureException(se);
		}

		

	}

	/**
	 * A null connection is skipped, and only the statistics are logged. In both modes, closing is
	 * how the connection is given back to its data source.
	 */
	public void releaseConnection(Connection conn) throws IMException {
		try {
			
			if(conn != null)
				conn.close();
			
			if(useOracleConnectionPool) {
				OracleConnectionCacheManager occm = OracleConnectionCacheManager
						.getConnectionCacheManagerInstance();
					logr
							.logp(
									Level.FINE,
									"oracle.iam.userrole.providers.oimdb.OIMDBIdentityStoreFactory",
									"releaseConnection()",
									"Release ####################### name : "
											+ CACHE_NAME);
					logr
							.logp(
									Level.FINE,
									"oracle.iam.userrole.providers.oimdb.OIMDBIdentityStoreFactory",
									"releaseConnection()",
									"Available ######################## conns: "
											+ occm
													.getNumberOfAvailableConnections(CACHE_NAME));
					logr
							.logp(
									Level.FINE,
									"oracle.iam.userrole.providers.oimdb.OIMDBIdentityStoreFactory",
									"releaseConnection()",
									"Active ######################## conns: "
											+ occm
													.getNumberOfActiveConnections(CACHE_NAME));
			}else {
				logr.logp(Level.FINE,"oracle.iam.userrole.providers.oimdb.OIMDBIdentityStoreFactory","releaseConnection()","Using externally configured DataSource: Connection released");
			}

		} catch (SQLException se) {
			logr
					.logp(
							Level.FINE,
							"oracle.iam.userrole.providers.oimdb.OIMDBIdentityStoreFactory",
							"releaseConnection()",
							"Problem while releasing connection",
							se);
			throw new OperationFailureException(se);
		}

	}

}
