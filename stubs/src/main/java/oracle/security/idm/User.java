// Stand-in for the User and Role API, the host that loads the provider: only what the provider calls or overrides.
package oracle.security.idm;

public interface User extends Identity {
    UserProfile getUserProfile() throws IMException;
}
