// Stand-in for the User and Role API, the host that loads the provider: only what the provider calls or overrides.
package oracle.security.idm.spi;

import oracle.security.idm.IdentityStore;

public abstract class AbstractIdentityStore implements IdentityStore {
}
