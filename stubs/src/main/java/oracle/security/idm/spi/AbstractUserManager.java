// Stand-in for the User and Role API, the host that loads the provider: only what the provider calls or overrides.
package oracle.security.idm.spi;

import oracle.security.idm.UserManager;

public abstract class AbstractUserManager implements UserManager {
}
