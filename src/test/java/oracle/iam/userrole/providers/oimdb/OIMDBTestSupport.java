package oracle.iam.userrole.providers.oimdb;

import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.h2.tools.RunScript;
import org.h2.tools.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

import oracle.security.idm.IMException;
import oracle.security.idm.Identity;
import oracle.security.idm.IdentityStore;
import oracle.security.idm.SearchFilter;
import oracle.security.idm.SearchParameters;
import oracle.security.idm.SearchResponse;

/**
 * Starts the stand-in OIM database once, an H2 TCP server on a free port holding
 * stubs/oimdb-schema.sql and the tests' rows, and opens a store on it for each test
 * through the factory, as the host does.
 */
public abstract class OIMDBTestSupport {
    /**
     * An H2 named in-memory database lives only while a connection is open on it, which is why
     * holder stays open.
     */
    static final String DATABASE = "mem:oimdb";
    static Server server;
    static Connection holder;

    protected OIMDBIdentityStoreFactory factory;
    protected IdentityStore store;

    @BeforeClass
    public static void startDatabase() throws Exception {
        // @BeforeClass runs once per test class. The static server is shared by all classes in the
        // JVM, so only the first class starts it.
        if (server != null) {
            return;
        }
        // Port 0 lets the server take a free port. -ifNotExists lets a remote client create the
        // database, which H2 refuses by default.
        server = Server.createTcpServer("-tcpPort", "0", "-ifNotExists").start();
        holder = DriverManager.getConnection("jdbc:h2:tcp://localhost:" + server.getPort() + "/" + DATABASE, "oim", "oim");
        // Schema first, then the rows that need it. Both paths are relative to the working
        // directory.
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
        // Every test gets a new factory and store, and closeFactory closes them afterwards.
        store = factory.getIdentityStoreInstance(new Hashtable());
    }

    /** Closes this test's factory and opens the store again with other start-time properties. */
    void reopen(Hashtable<String, Object> props) throws IMException {
        // The old factory is closed here. The new one is closed by closeFactory.
        factory.close();
        factory = new OIMDBIdentityStoreFactory(props);
        store = factory.getIdentityStoreInstance(new Hashtable());
    }

    static SearchParameters userParams(SearchFilter filter) {
        SearchParameters params = new SearchParameters();
        params.setFilter(filter);
        // Identity type 2 searches users.
        params.setSearchIdentityType(2);
        return params;
    }

    /** The names of all the identities of a response, in its order. */
    static List<String> names(SearchResponse resp) throws IMException {
        List<String> names = new ArrayList<String>();
        while (resp.hasNext()) {
            Identity identity = resp.next();
            names.add(identity.getName());
        }
        return names;
    }

    @After
    public void closeFactory() throws IMException {
        factory.close();
    }
}
