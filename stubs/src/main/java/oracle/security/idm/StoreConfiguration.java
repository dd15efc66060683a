// Stand-in for the User and Role API, the host that loads the provider: only what the provider calls or overrides.
package oracle.security.idm;

import java.util.Map;

public interface StoreConfiguration {
    Object getProperty(String name);

    Object setProperty(String name, Object value);

    void setProperties(Map props);
}
