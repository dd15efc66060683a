// Stand-in for the User and Role API, the host that loads the provider: only what the provider calls or overrides.
package oracle.security.idm;

public interface UserManager {
    User authenticateUser(String userId, char[] password) throws IMException;

    User authenticateUser(User user, char[] password) throws IMException;

    User createUser(String name, char[] password) throws IMException;

    User createUser(String name, char[] password, PropertySet props) throws IMException;

    void dropUser(User user) throws IMException;

    void dropUser(UserProfile user) throws IMException;

    boolean isCreateUserSupported();

    boolean isDropUserSupported();

    boolean isModifyUserSupported();
}
