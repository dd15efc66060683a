// Stand-in for the User and Role API, the host that loads the provider: only what the provider calls or overrides.
package oracle.security.idm.util;

import java.util.Hashtable;

/** Handed in by the host under the start-time property CONFIGURATION_OBJ. */
public interface ConfigurationSource {
    Hashtable getStoreConfiguration();
}
