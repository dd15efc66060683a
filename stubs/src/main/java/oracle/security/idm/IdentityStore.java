// Stand-in for the User and Role API, the host that loads the provider: only what the provider calls or overrides.
package oracle.security.idm;

import java.security.Principal;
import java.util.List;

public interface IdentityStore {
    StoreConfiguration getStoreConfiguration();

    UserManager getUserManager() throws IMException;

    RoleManager getRoleManager() throws IMException;

    void close() throws IMException;

    boolean exists(User user) throws IMException;

    boolean exists(Role role) throws IMException;

    SimpleSearchFilter getSimpleSearchFilter(String attrname, int type, Object value);

    ComplexSearchFilter getComplexSearchFilter(SearchFilter[] filters, int operType);

    List getSearchableAttributes() throws IMException;

    SubjectParser getSubjectParser();

    List<String> getUserPropertyNames() throws IMException;

    List<String> getRolePropertyNames() throws IMException;

    SearchResponse search(SearchParameters params) throws IMException;

    SearchResponse searchProfiles(SearchParameters params) throws IMException;

    Role searchRole(int valType, String value) throws IMException;

    SearchResponse searchRoles(int scope, SearchParameters params) throws IMException;

    User searchUser(String name) throws IMException;

    User searchUser(Principal principal) throws IMException;

    User searchUser(int valType, String value) throws IMException;

    SearchResponse searchUsers(SearchParameters params) throws IMException;
}
