/*
 * Checks authenticateUser by login and by User object, each returning the signed-in user, and its
 * refusals.
 */
package oracle.iam.userrole.providers.oimdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import oracle.security.idm.AuthenticationException;
import oracle.security.idm.IMException;
import oracle.security.idm.User;
import oracle.security.idm.UserManager;

/** Signs in through the JAAS entry xellerate of stubs/jaas.config, which lists jdoe. */
public class OIMDBUserManagerTest extends OIMDBTestSupport {

    @Test
    public void authenticatesByLoginAndByUser() throws IMException {
        UserManager users = store.getUserManager();
        // Success needs the exact password: "Welcome1" passes here, while "welcome1" is refused
        // below.
        assertEquals("jdoe", users.authenticateUser("jdoe", "Welcome1".toCharArray()).getName());
        User jdoe = store.searchUser("jdoe");
        assertEquals("jdoe", users.authenticateUser(jdoe, "Welcome1".toCharArray()).getUniqueName());
    }

    @Test
    public void wrongPasswordOrNoUserIsRefused() throws IMException {
        UserManager users = store.getUserManager();
        try {
            users.authenticateUser("jdoe", "welcome1".toCharArray());
            fail("wrong password taken");
        } catch (AuthenticationException expected) {
        }
        try {
            // The cast picks the User overload; a null user gives AuthenticationException rather
            // than a NullPointerException.
            users.authenticateUser((User) null, "Welcome1".toCharArray());
            fail("null user taken");
        } catch (AuthenticationException expected) {
        }
    }
}
