/*
 * Checks that the start-time properties given to OIMDBIdentityStoreFactory shape the store. The
 * store configuration reports them, and the user and role property name lists include the expected
 * names. PROPERTY_ATTRIBUTE_MAPPING sends a property to another column. Mapping USER_NAME and
 * USER_ID to different columns stops startup. Tests that need other properties reopen the store
 * with an edited copy of startProps.
 */
package oracle.iam.userrole.providers.oimdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;

import org.junit.Test;

import oracle.security.idm.ConfigurationException;
import oracle.security.idm.IMException;
import oracle.security.idm.UserProfile;

public class OIMDBConfigurationTest extends OIMDBTestSupport {

    @Test
    public void readsConfigurationAndPropertyNames() throws IMException {
        assertEquals("localhost", store.getStoreConfiguration().getProperty("OIMDB_SERVER_NAME"));
        // startProps sets no USER_LOGIN_ATTR, so the store supplies USR_LOGIN on its own.
        assertEquals("USR_LOGIN", store.getStoreConfiguration().getProperty("USER_LOGIN_ATTR"));
        assertTrue(store.getUserPropertyNames().containsAll(Arrays.asList("USER_NAME", "MANAGER", "TITLE", "USR_LOCATION")));
        assertTrue(store.getRolePropertyNames().containsAll(Arrays.asList("ROLE_NAME", "ROLE_GUID", "UGP_EMAIL")));
    }

    @Test
    public void mapsPropertiesToOtherColumnsFromStringOrMap() throws IMException {
        Hashtable<String, Object> props = startProps();
        // Colons separate entries and "=" pairs a property with a column. The spaces around the
        // second "=" are expected to be trimmed, since TITLE then reads the first-name column and
        // gives "John".
        props.put("PROPERTY_ATTRIBUTE_MAPPING", "DISPLAY_NAME=USR_EMAIL:TITLE = USR_FIRST_NAME");
        reopen(props);
        UserProfile jdoe = store.searchUser("jdoe").getUserProfile();
        assertEquals("jdoe@example.com", jdoe.getDisplayName());
        assertEquals("John", jdoe.getTitle());
        // A Map from property to column is accepted in place of the string, and getDisplayName on
        // the User itself follows it.
        props.put("PROPERTY_ATTRIBUTE_MAPPING", Collections.singletonMap("DISPLAY_NAME", "USR_LAST_NAME"));
        reopen(props);
        assertEquals("Doe", store.searchUser("jdoe").getDisplayName());
    }

    @Test
    public void userNameAndUserIdOnDifferentColumnsIsConfigurationError() throws IMException {
        Hashtable<String, Object> props = startProps();
        props.put("PROPERTY_ATTRIBUTE_MAPPING", "USER_NAME=USR_LOGIN:USER_ID=USR_EMAIL");
        try {
            // The constructor inside reopen is what throws, after the old factory is closed. The
            // @After method then closes that closed factory again.
            reopen(props);
            fail("USER_NAME and USER_ID mapped apart");
        } catch (ConfigurationException expected) {
        }
    }
}
