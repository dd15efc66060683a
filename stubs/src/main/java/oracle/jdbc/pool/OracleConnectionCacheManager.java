// Stand-in for Oracle JDBC's connection cache manager: names the commons-dbcp2 pools of OracleDataSource.
package oracle.jdbc.pool;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class OracleConnectionCacheManager {
    private static final OracleConnectionCacheManager instance = new OracleConnectionCacheManager();
    private final Map<String, OracleDataSource> caches = new HashMap<String, OracleDataSource>();
    private int created = 0;

    public static OracleConnectionCacheManager getConnectionCacheManagerInstance() throws SQLException {
        return instance;
    }

    public synchronized String createCache(OracleDataSource ods, Properties props) throws SQLException {
        ods.setConnectionCacheProperties(props);
        String name = "OracleConnectionCache" + (++created);
        caches.put(name, ods);
        return name;
    }

    public synchronized int getNumberOfAvailableConnections(String cacheName) throws SQLException {
        return caches.get(cacheName).getNumIdle();
    }

    public synchronized int getNumberOfActiveConnections(String cacheName) throws SQLException {
        return caches.get(cacheName).getNumActive();
    }
}
