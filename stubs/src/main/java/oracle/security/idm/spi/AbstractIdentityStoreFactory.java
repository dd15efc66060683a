// Stand-in for the User and Role API, the host that loads the provider: only what the provider calls or overrides.
package oracle.security.idm.spi;

import java.util.Hashtable;

import oracle.security.idm.IMException;
import oracle.security.idm.IdentityStore;

/** The host creates a factory with its start-time properties and asks it for stores. */
public abstract class AbstractIdentityStoreFactory {
    public abstract IdentityStore getIdentityStoreInstance() throws IMException;

    public abstract IdentityStore getIdentityStoreInstance(Hashtable props) throws IMException;

    public abstract void close() throws IMException;
}
