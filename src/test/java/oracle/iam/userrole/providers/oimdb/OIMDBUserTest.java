/*
 * Covers single users: lookup by login, principal, typed value and GUID, and that dold and unknown
 * logins are not found. It also covers user search, profile properties and the caching of fetched
 * properties. Last come reportees and the management chain, including a chain expected to fail.
 * Per the assertions, jdoe reports to asmith, who reports to bking.
 */
package oracle.iam.userrole.providers.oimdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import oracle.security.idm.IMException;
import oracle.security.idm.ObjectNotFoundException;
import oracle.security.idm.OperationFailureException;
import oracle.security.idm.PropertySet;
import oracle.security.idm.SearchFilter;
import oracle.security.idm.User;
import oracle.security.idm.UserProfile;

public class OIMDBUserTest extends OIMDBTestSupport {

    @Test
    public void findsUserByNamePrincipalLoginAndGuid() throws IMException {
        User user = store.searchUser("jdoe");
        assertEquals("jdoe", store.searchUser(user.getPrincipal()).getName());
        // Type 1 ignores case ("JDOE"), type 2 is given the login as stored, and type 5 takes the
        // GUID, USR_1 for jdoe.
        assertEquals("jdoe", store.searchUser(1, "JDOE").getName());
        assertEquals("jdoe", store.searchUser(2, "jdoe").getName());
        assertEquals("jdoe", store.searchUser(5, "USR_1").getName());
        assertTrue(store.exists(user));
    }

    @Test
    public void inactiveAndUnknownUsersAreNotFound() throws IMException {
        // dold and a login that does not exist both give ObjectNotFoundException, so searchUser
        // does not tell them apart.
        for (String login : new String[] { "dold", "nobody" }) {
            try {
                store.searchUser(login);
                fail(login + " found");
            } catch (ObjectNotFoundException expected) {
            }
        }
    }

    @Test
    public void searchesUsersWithSimpleAndComplexFilters() throws IMException {
        // FIRST_NAME "lee" matches regardless of case. Complex operator 2 joins with OR: jdoe by
        // login, and cwu by a last name starting with W.
        assertEquals(Arrays.asList("loop1", "loop2"),
                names(store.searchUsers(userParams(store.getSimpleSearchFilter("FIRST_NAME", 1, "lee")))));
        SearchFilter[] either = { store.getSimpleSearchFilter("NAME", 1, "jdoe"),
                store.getSimpleSearchFilter("LAST_NAME", 1, "w%") };
        assertEquals(Arrays.asList("jdoe", "cwu"),
                names(store.search(userParams(store.getComplexSearchFilter(either, 2)))));
    }

    @Test
    public void readsUserProperties() throws IMException {
        UserProfile user = store.searchUser("jdoe").getUserProfile();
        assertEquals("USR_1", user.getGUID());
        assertEquals("John Doe", user.getDisplayName());
        // getUserName and getUserID both give JDOE in upper case, while getName gives jdoe and
        // getManager the manager's login.
        assertEquals("JDOE", user.getUserName());
        assertEquals("JDOE", user.getUserID());
        assertEquals("asmith", user.getManager());
        // Requested names are trimmed: " LAST_NAME " comes back under LAST_NAME.
        PropertySet props = user.getProperties(new String[] { "FIRST_NAME", " LAST_NAME " });
        assertEquals("John", props.get("FIRST_NAME").getValues().get(0));
        assertEquals("Doe", props.get("LAST_NAME").getValues().get(0));
        assertEquals("USR_1", user.getAllUserProperties().get("GUID").getValues().get(0));
    }

    @Test
    public void provisioningDateIsAUserProperty() throws IMException {
        UserProfile user = store.searchUser("jdoe").getUserProfile();
        assertNotNull(user.getProperty("USR_PROVISIONING_DATE"));
        assertNotNull(user.getAllUserProperties().get("USR_PROVISIONING_DATE"));
    }

    @Test
    public void fetchesMissingPropertyOnceAndRemembersNull() throws Exception {
        // Both profiles fetch their title before the UPDATE made through holder: cwu's null and
        // jdoe's Engineer. Afterwards the old profiles still give those values, and only a fresh
        // search sees Changed.
        UserProfile cwu = store.searchUser("cwu").getUserProfile();
        UserProfile jdoe = store.searchUser("jdoe").getUserProfile();
        assertNull(cwu.getTitle());
        assertEquals("Engineer", jdoe.getTitle());
        Statement st = holder.createStatement();
        try {
            st.executeUpdate("UPDATE USR SET USR_TITLE = 'Changed' WHERE USR_KEY IN (1, 4)");
            assertNull(cwu.getTitle());
            assertEquals("Engineer", jdoe.getTitle());
            assertEquals("Changed", store.searchUser("cwu").getUserProfile().getTitle());
        } finally {
            // Restores the data for other tests: CASE without ELSE sets key 1 back to Engineer and
            // key 4 to NULL.
            st.executeUpdate("UPDATE USR SET USR_TITLE = CASE USR_KEY WHEN 1 THEN 'Engineer' END WHERE USR_KEY IN (1, 4)");
            st.close();
        }
    }

    @Test
    public void listsDirectAndAllReportees() throws IMException {
        UserProfile bking = store.searchUser("bking").getUserProfile();
        // Directly only asmith reports to bking; at all levels jdoe and cwu are added, who reach
        // bking through asmith.
        assertEquals(Arrays.asList("ASMITH"), names(bking.getReportees(true)));
        assertEquals(Arrays.asList("ASMITH", "JDOE", "CWU"), names(bking.getReportees(false)));
    }

    private List<String> chain(String login, int levels, String manager, String title) throws IMException {
        List<String> names = new ArrayList<String>();
        // levels -1 means no depth limit. The manager and title arguments end the chain at that
        // manager, who is still included.
        for (Object mgr : store.searchUser(login).getUserProfile().getManagementChain(levels, manager, title)) {
            names.add(((User) mgr).getName());
        }
        return names;
    }

    @Test
    public void followsManagementChain() throws IMException {
        // Unbounded, jdoe's chain is asmith then bking. One level stops at asmith, and so does a
        // stop at manager ASMITH or at title "director".
        assertEquals(Arrays.asList("asmith", "bking"), chain("jdoe", -1, null, null));
        assertEquals(Arrays.asList("asmith"), chain("jdoe", 1, null, null));
        assertEquals(Arrays.asList("asmith"), chain("jdoe", -1, "ASMITH", null));
        assertEquals(Arrays.asList("asmith"), chain("jdoe", -1, null, "director"));
    }

    @Test
    public void loopInManagementChainIsAnError() throws IMException {
        try {
            // The chain from loop1 is expected to end in OperationFailureException when walked
            // without a depth limit.
            chain("loop1", -1, null, null);
            fail("loop not seen");
        } catch (OperationFailureException expected) {
        }
    }
}
