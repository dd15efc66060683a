// Stand-in for the User and Role API, the host that loads the provider: only what the provider calls or overrides.
package oracle.security.idm;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class PropertySet {
    private final Map<String, Property> properties = new LinkedHashMap<String, Property>();

    public void put(Property property) {
        properties.put(property.getName(), property);
    }

    public Property get(String name) {
        return properties.get(name);
    }

    public Iterator<Property> getAll() {
        return properties.values().iterator();
    }

    public int size() {
        return properties.size();
    }
}
