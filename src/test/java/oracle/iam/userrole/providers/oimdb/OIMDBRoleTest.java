/*
 * Exercises single roles: lookup by name or GUID, existence, and search with scope and filters. It
 * also reads a role's properties, its grantees (direct, nested, and filtered by one simple filter)
 * and its owners. Properties, grantees and owners are read from the RoleProfile.
 */
package oracle.iam.userrole.providers.oimdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import oracle.security.idm.ConfigurationException;
import oracle.security.idm.IMException;
import oracle.security.idm.ObjectNotFoundException;
import oracle.security.idm.Role;
import oracle.security.idm.RoleProfile;
import oracle.security.idm.SearchFilter;
import oracle.security.idm.SearchParameters;

public class OIMDBRoleTest extends OIMDBTestSupport {

    private RoleProfile role(String name) throws IMException {
        return store.searchRole(1, name).getRoleProfile();
    }

    @Test
    public void findsAndSearchesRoles() throws IMException {
        // Type 1 matches the name regardless of case; type 5 takes the role GUID, of the form
        // UGP_n.
        Role admins = store.searchRole(1, "admins");
        assertEquals("Admins", admins.getName());
        assertEquals("Ops", store.searchRole(5, "UGP_2").getName());
        assertTrue(store.exists(admins));
        SearchParameters params = new SearchParameters();
        // "%s" becomes a case-blind LIKE, so it keeps names ending in s: Admins, Ops, Devs and
        // Leads, but not Zeta.
        params.setFilter(store.getSimpleSearchFilter("ROLE_NAME", 1, "%s"));
        assertEquals(Arrays.asList("Admins", "Ops", "Devs", "Leads"), names(store.searchRoles(2, params)));
        // In the generic search, identity type 1 selects roles (userParams uses 2 for users), and
        // "zeta team" matches ROLE_DISPLAY_NAME regardless of case.
        params.setSearchIdentityType(1);
        params.setFilter(store.getSimpleSearchFilter("ROLE_DISPLAY_NAME", 1, "zeta team"));
        assertEquals(Arrays.asList("Zeta"), names(store.search(params)));
    }

    @Test
    public void unknownRoleIsNotFound() throws IMException {
        try {
            store.searchRole(2, "Nobody");
            fail("role found");
        } catch (ObjectNotFoundException expected) {
        }
    }

    @Test
    public void readsRoleProperties() throws IMException {
        RoleProfile admins = role("Admins");
        // The GUID is the UGP_ key and getDisplayName gives the role name. The ROLE_DISPLAY_NAME
        // property holds a separate value, "Administrators".
        assertEquals("UGP_1", admins.getGUID());
        assertEquals("Admins", admins.getDisplayName());
        assertEquals("Administrators", admins.getProperty("ROLE_DISPLAY_NAME").getValues().get(0));
    }

    @Test
    public void listsDirectAndNestedGrantees() throws IMException {
        // Direct grantees come roles first, then users under upper-case names. The nested set adds
        // Leads, CWU and JDOE and is compared as a set, since its order is not asserted.
        assertEquals(Arrays.asList("Ops", "Devs", "ASMITH"), names(role("Admins").getGrantees(null, true)));
        assertEquals(new HashSet<String>(Arrays.asList("Ops", "Devs", "ASMITH", "Leads", "CWU", "JDOE")),
                new HashSet<String>(names(role("Admins").getGrantees(null, false))));
    }

    @Test
    public void filtersGranteesByUserOrRoleAndRefusesComplexFilter() throws IMException {
        RoleProfile admins = role("Admins");
        // A USER_NAME filter keeps every role grantee and only matching users, so "nobody" leaves
        // Ops and Devs. A ROLE_NAME filter keeps every user and only matching roles. A UGP_ GUID
        // targets the role key column, so UGP_3 keeps Devs and ASMITH stays.
        assertEquals(Arrays.asList("Ops", "Devs"),
                names(admins.getGrantees(store.getSimpleSearchFilter("USER_NAME", 1, "nobody"), true)));
        assertEquals(Arrays.asList("Ops", "ASMITH"),
                names(admins.getGrantees(store.getSimpleSearchFilter("ROLE_NAME", 1, "ops"), true)));
        assertEquals(Arrays.asList("Devs", "ASMITH"),
                names(admins.getGrantees(store.getSimpleSearchFilter("GUID", 1, "UGP_3"), true)));
        // getGrantees takes only a simple filter; a complex one, here mixing NAME and ROLE_NAME,
        // gives ConfigurationException.
        SearchFilter[] both = { store.getSimpleSearchFilter("NAME", 1, "cwu"),
                store.getSimpleSearchFilter("ROLE_NAME", 1, "Ops") };
        try {
            admins.getGrantees(store.getComplexSearchFilter(both, 1), true);
            fail("complex filter taken");
        } catch (ConfigurationException expected) {
        }
    }

    @Test
    public void listsOwnersWithAndWithoutFilter() throws IMException {
        // Owners come under upper-case names. A filter that matches no owner gives
        // ObjectNotFoundException rather than an empty response.
        assertEquals(Arrays.asList("ASMITH"), names(role("Ops").getOwners(null)));
        assertEquals(Arrays.asList("BKING"),
                names(role("Admins").getOwners(store.getSimpleSearchFilter("NAME", 1, "bking"), true)));
        try {
            role("Admins").getOwners(store.getSimpleSearchFilter("NAME", 1, "asmith"));
            fail("asmith owns Admins");
        } catch (ObjectNotFoundException expected) {
        }
    }
}
