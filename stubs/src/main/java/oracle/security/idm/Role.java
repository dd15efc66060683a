// Stand-in for the User and Role API, the host that loads the provider: only what the provider calls or overrides.
package oracle.security.idm;

public interface Role extends Identity {
    RoleProfile getRoleProfile() throws IMException;

    String getDescription() throws IMException;

    boolean isSeeded();

    boolean isApplicationRole();

    boolean isEnterpriseRole();
}
