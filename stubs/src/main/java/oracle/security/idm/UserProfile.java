// Stand-in for the User and Role API, the host that loads the provider: only what the provider calls or overrides.
package oracle.security.idm;

import java.util.List;

public interface UserProfile extends User {
    Property getProperty(String name) throws IMException;

    PropertySet getProperties(String[] names) throws IMException;

    PropertySet getAllUserProperties() throws IMException;

    void setProperty(ModProperty mprop) throws IMException;

    void setProperties(ModProperty[] mprops) throws IMException;

    String getManager() throws IMException;

    String getTitle() throws IMException;

    String getUserName() throws IMException;

    String getUserID() throws IMException;

    SearchResponse getReportees(boolean direct) throws IMException;

    List getManagementChain(int maxLevels, String upToManagerNamed, String upToTitle) throws IMException;
}
