/*
 * Covers the ways a factory starts and stops. It can start from the connection properties of
 * startProps, from a data source bound in JNDI under DATASOURCE_NAME, or with a
 * ConfigurationSource handed in under CONFIGURATION_OBJ. It also checks that each of the five
 * connection properties is required, and that a closed factory's store can no longer query.
 */
package oracle.iam.userrole.providers.oimdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import javax.naming.InitialContext;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

import oracle.security.idm.ConfigurationException;
import oracle.security.idm.IMException;
import oracle.security.idm.OperationFailureException;
import oracle.security.idm.util.ConfigurationSource;

public class OIMDBIdentityStoreFactoryTest extends OIMDBTestSupport {

    @Test
    public void startsAndFindsActiveUserByLogin() throws IMException {
        // The login matches regardless of case: "JDoe" finds the user whose unique name is "jdoe".
        assertEquals("jdoe", store.searchUser("JDoe").getUniqueName());
    }

    @Test
    public void missingServerPortDatabaseOrCredentialIsConfigurationError() throws IMException {
        // Each pass removes exactly one key from a fresh startProps copy, so a
        // ConfigurationException can only come from that key's absence.
        for (String key : new String[] { "OIMDB_SERVER_NAME", "OIMDB_SERVER_PORT", "OIMDB_DATABASE_NAME",
                "ADF_IM_SECURITY_PRINCIPAL", "ADF_IM_SECURITY_CREDENTIALS" }) {
            Hashtable<String, Object> props = startProps();
            props.remove(key);
            try {
                new OIMDBIdentityStoreFactory(props);
                fail("started without " + key);
            } catch (ConfigurationException expected) {
            }
        }
    }

    @Test
    public void dataSourceNameIsLookedUpInJndi() throws Exception {
        // Simple-JNDI's memory context with sharing on lets the InitialContext the factory opens
        // see the binding made here. These system properties stay set for the rest of the JVM.
        System.setProperty("java.naming.factory.initial", "org.osjava.sj.MemoryContextFactory");
        System.setProperty("org.osjava.sj.jndi.shared", "true");
        JdbcDataSource ds = new JdbcDataSource();
        // Same H2 server and database as startProps, in Oracle mode like the stub
        // OracleDataSource's URL.
        ds.setURL("jdbc:h2:tcp://localhost:" + server.getPort() + "/" + DATABASE + ";MODE=Oracle");
        ds.setUser("oim");
        ds.setPassword("oim");
        new InitialContext().rebind("jdbc/oimdb", ds);

        // With DATASOURCE_NAME alone, none of the five properties required above are needed.
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        props.put("DATASOURCE_NAME", "jdbc/oimdb");
        OIMDBIdentityStoreFactory jndiFactory = new OIMDBIdentityStoreFactory(props);
        assertEquals("jdoe", jndiFactory.getIdentityStoreInstance(new Hashtable()).searchUser("jdoe").getName());

        // An unbound name fails with OperationFailureException, not the ConfigurationException a
        // missing property gives.
        props.put("DATASOURCE_NAME", "jdbc/unbound");
        try {
            new OIMDBIdentityStoreFactory(props);
            fail("started on an unbound data source");
        } catch (OperationFailureException expected) {
        }
    }

    @Test
    public void storeFromConfigurationSourceHandedInByHost() throws IMException {
        Hashtable<String, Object> props = startProps();
        // The host's configuration table is empty, yet the store still finds jdoe. The connection
        // therefore comes from the other start properties, and getIdentityStoreInstance with no
        // argument also works.
        props.put("CONFIGURATION_OBJ", new ConfigurationSource() {
            public Hashtable getStoreConfiguration() {
                return new Hashtable();
            }
        });
        reopen(props);
        assertEquals("jdoe", factory.getIdentityStoreInstance().searchUser("jdoe").getUniqueName());
    }

    @Test
    public void closedFactoryNoLongerReachesDatabase() throws IMException {
        // store came from this factory in openStore. After close its searches fail with
        // OperationFailureException, and the @After method closes the factory once more.
        factory.close();
        try {
            store.searchUser("jdoe");
            fail("searched after close");
        } catch (OperationFailureException expected) {
        }
    }
}
