// Stand-in for the User and Role API, the host that loads the provider: only what the provider calls or overrides.
package oracle.security.idm;

public interface RoleProfile extends Role {
    Property getProperty(String name) throws IMException;

    void setName(String name) throws IMException;

    SearchResponse getGrantees(SearchFilter filter, boolean direct) throws IMException;

    SearchResponse getOwners(SearchFilter filter) throws IMException;

    SearchResponse getOwners(SearchFilter filter, boolean direct) throws IMException;
}
