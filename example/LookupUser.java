// Example host: does the User and Role API's part to load the provider on the stand-in OIM database
// (stubs/start-oimdb.sh), then prints the user whose login is given on the command line.
import java.util.Hashtable;

import oracle.iam.userrole.providers.oimdb.OIMDBIdentityStoreFactory;
import oracle.security.idm.IdentityStore;
import oracle.security.idm.UserProfile;

public class LookupUser {
    public static void main(String[] args) throws Exception {
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        props.put("OIMDB_SERVER_NAME", "localhost");
        props.put("OIMDB_SERVER_PORT", System.getenv().getOrDefault("OIMDB_PORT", "9092"));
        props.put("OIMDB_DATABASE_NAME", "oimdb");
        props.put("ADF_IM_SECURITY_PRINCIPAL", "oim");
        props.put("ADF_IM_SECURITY_CREDENTIALS", "oim");
        OIMDBIdentityStoreFactory factory = new OIMDBIdentityStoreFactory(props);
        try {
            IdentityStore store = factory.getIdentityStoreInstance(new Hashtable());
            UserProfile user = store.searchUser(args[0]).getUserProfile();
            System.out.println("login:        " + user.getUniqueName());
            System.out.println("GUID:         " + user.getGUID());
            System.out.println("display name: " + user.getDisplayName());
            System.out.println("manager:      " + user.getManager());
        } finally {
            factory.close();
        }
    }
}
