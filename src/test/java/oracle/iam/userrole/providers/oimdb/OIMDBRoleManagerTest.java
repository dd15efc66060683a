/*
 * Checks RoleManager answers about grants and ownership: roles granted to a user or a role,
 * directly (true) or through nesting (false), whether a role reaches a principal, and which roles
 * a user owns. The assertions compare ordered lists, so the order the store returns is tested too.
 */
package oracle.iam.userrole.providers.oimdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.Principal;
import java.util.Arrays;

import org.junit.Test;

import oracle.security.idm.IMException;
import oracle.security.idm.Role;
import oracle.security.idm.RoleManager;

public class OIMDBRoleManagerTest extends OIMDBTestSupport {

    private Principal user(String login) throws IMException {
        return store.searchUser(login).getPrincipal();
    }

    private Role role(String name) throws IMException {
        // Type 1 looks a role up by name, ignoring case, as "admins" finds "Admins" in
        // OIMDBRoleTest.
        return store.searchRole(1, name);
    }

    @Test
    public void listsRolesGrantedToUser() throws IMException {
        RoleManager roles = store.getRoleManager();
        // jdoe holds only Leads directly. The nested list adds what Leads reaches: Ops and Devs
        // directly, then Admins and Zeta, the same four as for Leads below.
        assertEquals(Arrays.asList("Leads"), names(roles.getGrantedRoles(user("jdoe"), true)));
        assertEquals(Arrays.asList("Leads", "Ops", "Devs", "Admins", "Zeta"),
                names(roles.getGrantedRoles(user("jdoe"), false)));
    }

    @Test
    public void listsRolesGrantedToRole() throws IMException {
        RoleManager roles = store.getRoleManager();
        Principal leads = role("Leads").getPrincipal();
        assertEquals(Arrays.asList("Ops", "Devs"), names(roles.getGrantedRoles(leads, true)));
        assertEquals(Arrays.asList("Ops", "Devs", "Admins", "Zeta"), names(roles.getGrantedRoles(leads, false)));
    }

    @Test
    public void tellsWhetherGrantedThroughNesting() throws IMException {
        RoleManager roles = store.getRoleManager();
        // jdoe is not a direct grantee of Admins, so this passes only by following jdoe to Leads,
        // then Ops or Devs, then Admins.
        assertTrue(roles.isGranted(role("Admins"), user("jdoe")));
        assertTrue(roles.isGranted(role("Zeta"), role("Leads").getPrincipal()));
        // Leads reaches Zeta but Ops does not, so isGranted must not count roles that merely share
        // a parent.
        assertFalse(roles.isGranted(role("Zeta"), role("Ops").getPrincipal()));
    }

    @Test
    public void listsOwnedRolesAndTellsOwnership() throws IMException {
        RoleManager roles = store.getRoleManager();
        // asmith owns Ops and Devs but not Admins, whose owner is bking (see OIMDBRoleTest).
        assertEquals(Arrays.asList("Ops", "Devs"), names(roles.getOwnedRoles(user("asmith"), true)));
        assertTrue(roles.isOwnedBy(role("Devs"), user("asmith")));
        assertFalse(roles.isOwnedBy(role("Admins"), user("asmith")));
    }
}
