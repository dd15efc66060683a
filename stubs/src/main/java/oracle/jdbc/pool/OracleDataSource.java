// Stand-in for Oracle JDBC's data source: hands on to H2 in Oracle mode over TCP, pooled by commons-dbcp2.
package oracle.jdbc.pool;

import java.util.Properties;

import org.apache.commons.dbcp2.BasicDataSource;

public class OracleDataSource extends BasicDataSource {
    private String serverName;
    private int portNumber;
    private String databaseName;

    /** Only the thin driver exists here: the URL is always H2's TCP one. */
    public void setDriverType(String driverType) {
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
        setUrl();
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
        setUrl();
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
        setUrl();
    }

    private void setUrl() {
        setUrl("jdbc:h2:tcp://" + serverName + ":" + portNumber + "/" + databaseName + ";MODE=Oracle");
    }

    public void setUser(String user) {
        setUsername(user);
    }

    /** Connections are always cached here. */
    public void setConnectionCachingEnabled(boolean enabled) {
    }

    /** MinLimit, InitialLimit and MaxLimit size the connection cache. */
    public void setConnectionCacheProperties(Properties props) {
        if (props.getProperty("MinLimit") != null) {
            setMinIdle(Integer.parseInt(props.getProperty("MinLimit")));
        }
        if (props.getProperty("InitialLimit") != null) {
            setInitialSize(Integer.parseInt(props.getProperty("InitialLimit")));
        }
        if (props.getProperty("MaxLimit") != null) {
            setMaxTotal(Integer.parseInt(props.getProperty("MaxLimit")));
        }
    }
}
