// Stand-in for the User and Role API, the host that loads the provider: only what the provider calls or overrides.
package oracle.security.idm.spi;

import java.util.List;

import oracle.security.idm.IMException;
import oracle.security.idm.Property;
import oracle.security.idm.UserProfile;

/** Reads the well-known user properties through getProperty. */
public abstract class AbstractUserProfile implements UserProfile {
    /** The first value of the property, or null when the user has none. */
    public Object getPropertyVal(String name) throws IMException {
        Property property = getProperty(name);
        if (property == null) {
            return null;
        }
        List<Object> values = property.getValues();
        return values.isEmpty() ? null : values.get(0);
    }

    public String getManager() throws IMException {
        return (String) getPropertyVal("MANAGER");
    }

    public String getTitle() throws IMException {
        return (String) getPropertyVal("TITLE");
    }

    public String getUserName() throws IMException {
        return (String) getPropertyVal("USER_NAME");
    }

    public String getUserID() throws IMException {
        return (String) getPropertyVal("USER_ID");
    }
}
