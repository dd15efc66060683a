package oracle.iam.userrole.providers.oimdb;

import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Hashtable;

import org.h2.tools.RunScript;
import org.h2.tools.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

import oracle.security.idm.IMException;
import oracle.security.idm.IdentityStore;

/**
 * Starts the stand-in OIM database once, an H2 TCP server on a free port holding
 * stubs/oimdb-schema.sql and the tests' rows, and opens a store on it for each test
 * through the factory, as the host does.
 */
public abstract class OIMDBTestSupport {
    static final String DATABASE = "mem:oimdb";
    static Server server;
    static Connection holder;

    protected OIMDBIdentityStoreFactory factory;
    protected IdentityStore store;

    @BeforeClass
    public static void startDatabase() throws Exception {
        if (server != null) {
            return;
        }
        server = Server.createTcpServer("-tcpPort", "0", "-ifNotExists").start();
        holder = DriverManager.getConnection("jdbc:h2:tcp://localhost:" + server.getPort() + "/" + DATABASE, "oim", "oim");
        RunScript.execute(holder, new FileReader("stubs/oimdb-schema.sql"));
        RunScript.execute(holder, new FileReader("src/test/resources/oimdb-test-data.sql"));
    }

    static Hashtable<String, Object> startProps() {
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        props.put("OIMDB_SERVER_NAME", "localhost");
        props.put("OIMDB_SERVER_PORT", String.valueOf(server.getPort()));
        props.put("OIMDB_DATABASE_NAME", DATABASE);
        props.put("ADF_IM_SECURITY_PRINCIPAL", "oim");
        props.put("ADF_IM_SECURITY_CREDENTIALS", "oim");
        props.put("CONNECTION_POOL_MIN_CONNECTIONS", "1");
        props.put("CONNECTION_POOL_MAX_CONNECTIONS", "4");
        return props;
    }

    @Before
    public void openStore() throws IMException {
        factory = new OIMDBIdentityStoreFactory(startProps());
        store = factory.getIdentityStoreInstance(new Hashtable());
    }

    @After
    public void closeFactory() throws IMException {
        factory.close();
    }
}
