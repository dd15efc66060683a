// Stand-in for the User and Role API, the host that loads the provider: only what the provider calls or overrides.
package oracle.security.idm;

import java.security.Principal;

public interface RoleManager {
    Role createRole(String name) throws IMException;

    Role createRole(String name, int scope) throws IMException;

    void dropRole(Role role) throws IMException;

    void dropRole(RoleProfile role) throws IMException;

    void grantRole(Role parent, Principal principal) throws IMException;

    void revokeRole(Role parent, Principal principal) throws IMException;

    SearchResponse getGrantedRoles(Principal principal, boolean direct) throws IMException;

    boolean isGranted(Role parent, Principal principal) throws IMException;

    SearchResponse getOwnedRoles(Principal principal, boolean direct) throws IMException;

    boolean isOwnedBy(Role parent, Principal principal) throws IMException;

    boolean isCreateRoleSupported();

    boolean isDropRoleSupported();

    boolean isModifyRoleSupported();
}
