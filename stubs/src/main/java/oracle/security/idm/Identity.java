// Stand-in for the User and Role API, the host that loads the provider: only what the provider calls or overrides.
package oracle.security.idm;

import java.security.Principal;

public interface Identity {
    String getName() throws IMException;

    String getUniqueName() throws IMException;

    String getGUID() throws IMException;

    String getDisplayName() throws IMException;

    Principal getPrincipal() throws IMException;
}
