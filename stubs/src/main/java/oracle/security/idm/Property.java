// Stand-in for the User and Role API, the host that loads the provider: only what the provider calls or overrides.
package oracle.security.idm;

import java.util.ArrayList;
import java.util.List;

public class Property {
    private final String name;
    private final List<Object> values = new ArrayList<Object>();

    public Property(String name, Object value) {
        this.name = name;
        values.add(value);
    }

    public Property(String name, List values) {
        this.name = name;
        this.values.addAll(values);
    }

    public String getName() {
        return name;
    }

    public List<Object> getValues() {
        return values;
    }
}
