/*
 * Exposes an Oracle Identity Manager database as an identity store, answering user and role
 * lookups and reporting which properties users and roles carry. A factory builds the store with an
 * environment table, and setupStore must run next, because it creates the configuration and the
 * property-name-to-column map that later calls read. User and role searches build simple filters
 * on mapped property names and hand the cloned parameters to search-response objects, while
 * connections are borrowed from and returned to the factory. Reverse maps from column back to
 * property names are built once, on first use, from the same forward map.
 */
package oracle.iam.userrole.providers.oimdb;

import java.security.Principal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import oracle.security.idm.ComplexSearchFilter;
import oracle.security.idm.ConfigurationException;
import oracle.security.idm.IMException;
import oracle.security.idm.ObjectNotFoundException;
import oracle.security.idm.OperationFailureException;
import oracle.security.idm.OperationNotSupportedException;
import oracle.security.idm.PropertySchema;
import oracle.security.idm.Role;
import oracle.security.idm.RoleManager;
import oracle.security.idm.SearchFilter;
import oracle.security.idm.SearchParameters;
import oracle.security.idm.SearchResponse;
import oracle.security.idm.SimpleSearchFilter;
import oracle.security.idm.StoreConfiguration;
import oracle.security.idm.SubjectParser;
import oracle.security.idm.User;
import oracle.security.idm.UserManager;
import oracle.security.idm.spi.AbstractIdentityStore;

public
class OIMDBIdentityStore 
      extends AbstractIdentityStore {

    /**
     * Passed as the source class name in every logp, entering and exiting call made through the
     * factory's logger.
     */
    private static String classname = "oracle.iam.userrole.providers.oimdb.OIMDBIdentityStore";

    private static List<PropertySchema> propSchemaList = null;

    protected OIMDBConfiguration storeConfig = null;

    /**
     * Raw environment handed in at construction; only the ADF security principal and credentials
     * entries are read here.
     */
    protected Hashtable env = null;

    // security principal and credentials for this identity store
    protected Map poolEnv = null;

    // reference to the factory class. Used for connection management etc
    public OIMDBIdentityStoreFactory factory;
    
    // instance of userManager for this store
    protected OIMDBUserManager userManager = null;

    // store role manager instance
    protected OIMDBRoleManager roleManager = null;

    // map that has attr_name to column_names mapping
    private HashMap adf_oimdbmap = null;

    /**
     * Neither read nor written anywhere in this class.
     */
    private HashMap oimdbattr_to_propmap = null;

    private HashMap<String, String> userSuppliedDataTypeMap = null;

    // reverse mapping of property names. given key value, it returns the
    // properties.
    private Hashtable reversePropertiesMap = null;
    /**
     * Holds only the forward-map entries whose property name starts with "ROLE_", keyed by column;
     * reversePropertiesMap holds all the others.
     */
    private Hashtable reverseGroupPropertiesMap = null;


    //----- constructors and initialization routines ----------

    public
    OIMDBIdentityStore(OIMDBIdentityStoreFactory factory, Hashtable env)
        throws IMException
    { 
	// The constructor only stores its inputs; nothing is usable until setupStore has run.
	super();
        this.env = env;
	this.factory = factory;
        factory.logr.logp(Level.FINE,classname, "OIMDBIdentityStore(factory, env)", 
                          "OIMDBIdentityStore ");
    }

    // do the setup of the instance
    public
    void setupStore() 
        throws IMException 
    {
        // setup the pool env
        setupPoolEnv();

        // now create the Configuration object for this identity store
	factory.logr.logp(Level.FINE, classname, "setupStore()", 
			  "creating configuration instance");
        // The configuration must exist before the mapping is built, because
        // generatePropertyMapping reads its login, role name and user-defined mappings.
        storeConfig = new OIMDBConfiguration(this);
        adf_oimdbmap = generatePropertyMapping();
    }

    // set up the pool env from the security principal and credentials
    protected
    void setupPoolEnv() {
        // Values are cast to String, so a non-String entry under either key fails here with
        // ClassCastException.
        String user = (String)env.get("ADF_IM_SECURITY_PRINCIPAL");
        String password = (String)env.get("ADF_IM_SECURITY_CREDENTIALS");
        // if security principal is present, set up the pool env. else it
        // stays null
        if(user!=null) {
            // The credentials are stored even when null, since HashMap accepts null values;
            // without a principal poolEnv stays null.
            poolEnv = new HashMap();
            poolEnv.put("java.naming.security.principal",user);
            poolEnv.put("java.naming.security.credentials", password);
        }
    }

    /*
     * create the ADF attribute to OIMDB Property name mappings here.
     *
     */
    protected
    HashMap generatePropertyMapping() 
        throws IMException {

        // Defaults come first so that putAll lets a supplied mapping for the same property name
        // replace the default column, while defaults with no supplied entry survive.
        HashMap attrMap = get_PropOIMDBAttr_map();

        Map suppliedMap = storeConfig.getUserDefinedPropertyMapping();
        // If user supplied mappings where specified, over-write the default ones
        if (suppliedMap != null) {
            attrMap.putAll(suppliedMap);
        }
        
        return attrMap;

    }

    protected
    HashMap get_PropOIMDBAttr_map() 
        throws IMException
    {
        HashMap map = new HashMap();

        //attributes which need special handling
        String user_login = "USR_LOGIN";
        // Default column names, used only until the configuration lookups below succeed; if either
        // lookup throws, the method fails instead of falling back.
        String role_name = "UGP_NAME";

        try {
            user_login = storeConfig.getUserLoginAttr();
            role_name = storeConfig.getRoleNameAttr();
        } catch(Exception e) {
            // Any failure while reading the two attributes, checked or unchecked, surfaces as a
            // ConfigurationException wrapping the cause.
            throw new ConfigurationException(e);
        }

        // NAME, USER_ID and USER_NAME all point at the same login column, so a reverse lookup on
        // that column yields all three property names.
        map.put("NAME", user_login);
        map.put("USER_ID", user_login);
        map.put("USER_NAME", user_login);
        map.put("LAST_NAME", "USR_LAST_NAME"); 
        map.put("FIRST_NAME", "USR_FIRST_NAME");
        map.put("MIDDLE_NAME", "USR_MIDDLE_NAME");
        map.put("MANAGER", "USR_MANAGER_KEY");
        map.put("BUSINESS_EMAIL", "USR_EMAIL");
        map.put("GUID", "USR_KEY");
        map.put("TITLE", "USR_TITLE");
        map.put("PREFERRED_LANGUAGE", "USR_LOCALE");
        map.put("DISPLAY_NAME", "USR_DISPLAY_NAME"); 

        // Role properties share the "ROLE_" prefix; createReversePropertyMapping relies on that
        // prefix to separate role entries from user entries.
        map.put("ROLE_NAME", role_name);
        map.put("ROLE_DISPLAY_NAME", "UGP_DISPLAY_NAME"); 
        map.put("ROLE_GUID", "UGP_KEY");

        return map;
    }

    public
    StoreConfiguration getStoreConfiguration() {
        return storeConfig;
    }

    
/*=============================================================
 *====   Implementation of the AbstractIdentityStore interface 
 *=============================================================*/

    public
    RoleManager getRoleManager()
        throws IMException
    {
        // Each manager is created on first request and the same instance is returned afterwards.
        if (roleManager == null) {
            roleManager = new OIMDBRoleManager(this);
        }
        return roleManager;
    }

    public
    UserManager getUserManager()
        throws IMException
    {
        if (userManager == null) {
            userManager = new OIMDBUserManager(this);
        }
        return userManager;
    }

    public
    void close()
        throws IMException
    {
    }

    public
    boolean exists(User user)
        throws IMException
    {
        String user_login = user.getUniqueName();
        boolean exists = false;

        try {
            // The literal 2 selects the NAME filter in searchUser. The user counts as existing
            // unless that call throws ObjectNotFoundException; any other IMException propagates to
            // the caller.
            searchUser(2, user_login);
            exists = true;
        } catch(ObjectNotFoundException onfe) {
            exists = false;
        }
        return exists;
    }

    public
    boolean exists(Role role)
        throws IMException
    {
        String rolename = role.getUniqueName();
        boolean exists = false;

        try {
            // Same pattern for roles: searchRole with 2 filters on ROLE_NAME, and only
            // ObjectNotFoundException maps to false.
            searchRole(2, rolename);
            exists = true;
        } catch(ObjectNotFoundException onfe) {
            exists = false;
        }
        return exists;
    }

    public
    ComplexSearchFilter getComplexSearchFilter(SearchFilter[] sfarr, int oper_type)
    {
        return new OIMDBComplexSearchFilter(sfarr,oper_type);
    }

    public
    List getSearchableAttributes()
        throws IMException
    {
        throw new OperationNotSupportedException("getSearchableAttributes() not supported");
    }

    public
    SimpleSearchFilter getSimpleSearchFilter(String attrname, int type, Object value) 
    {
        // The filter receives this store, which lets it reach the store's property mapping.
        return new OIMDBSimpleSearchFilter(this, attrname, type, value);
    }

    public
    SubjectParser getSubjectParser()
    {
        return null;
    }

    public
    List<String> getUserPropertyNames()
        throws IMException
    {
        // The configuration must supply USER_COLUMN_NAMES as a String array; a null or differently
        // typed value makes this method throw.
        String [] userColumnNames = (String[])storeConfig.getProperty("USER_COLUMN_NAMES");

        List returnList = null;

        returnList = new ArrayList();

        // Builds both reverse maps on the first call only; later calls reuse them.
        createReversePropertyMapping();
            
        // include any properties for which no mapping is defined
        List propertiesWithoutConstant = new ArrayList();
        // For columns {USR_LOGIN, USR_FOO} under the default mapping, the loop adds NAME, USER_ID
        // and USER_NAME for USR_LOGIN, and USR_FOO, having no property name, is appended raw after
        // every mapped name.
        for (int i = 0; i < userColumnNames.length; i++) {
            Object obj = reversePropertiesMap.get(userColumnNames[i]);
            if (obj == null) {
                propertiesWithoutConstant.add(userColumnNames[i]);
            } else {
                List propList = (List)obj;
                returnList.addAll(propList);
            }
        }
        returnList.addAll(propertiesWithoutConstant);

        return returnList;
    }


    public
    List<String> getRolePropertyNames()
        throws IMException
    {
        // Same scheme as getUserPropertyNames but over GROUP_COLUMN_NAMES and the "ROLE_" reverse
        // map, so UGP_KEY yields ROLE_GUID.
        String []groupColumnNames = (String[])storeConfig.getProperty("GROUP_COLUMN_NAMES");

        List returnList = null;

        returnList = new ArrayList();

        createReversePropertyMapping();
            
        // include any properties for which no mapping is defined
        List propertiesWithoutConstant = new ArrayList();
        for (int i = 0; i < groupColumnNames.length; i++) {
            Object obj = reverseGroupPropertiesMap.get(groupColumnNames[i]);
            if (obj == null) {
                propertiesWithoutConstant.add(groupColumnNames[i]);
            } else {
                List propList = (List)obj;
                returnList.addAll(propList);
            }
        }
        returnList.addAll(propertiesWithoutConstant);

        return returnList;
    }



    public
    SearchResponse search(SearchParameters params)
        throws IMException
    {
        factory.logr.entering(classname, "search(SearchParameters params)");
        // get params from SearchParameters
        int search_type = params.getSearchIdentityType();
        String filter_str = null;
        SearchFilter sf = params.getFilter();
        try {
            // Rendering the filter to text happens before dispatch, so a filter rejected with
            // OIMDBInvalidFilterException fails the search as an OperationFailureException.
            filter_str = (sf!=null)?sf.toString():filter_str;
        } catch(OIMDBInvalidFilterException e) {
            throw new OperationFailureException(e);
        }

        SearchResponse response;
        try  {
            // Type 2 returns a user response and type 1 a role response with scope 3; type 3 is
            // rejected and any other type yields null.
            switch(search_type) {
                case 2:
                    return searchUsers(params);
                case 1:
                    response = searchRoles(3, params);
                    break;
                case 3:
                    throw new OperationNotSupportedException("search(params) not supported");
                default:
                    return null;
            }
        } catch(IMException e) {
            throw e;
        } finally {
            // Runs on every exit path, including the early returns inside the switch.
            factory.logr.exiting(classname, "search(SearchParameters params)");
        }

        return response;
    }

    public
    SearchResponse searchProfiles(SearchParameters params)
        throws IMException
    {
        throw new OperationNotSupportedException("searchProfiles() operation not supported !!");
    }

    public
    Role searchRole(int valType, String value)
        throws IMException
    {
        factory.logr.entering(classname, "searchRole()");
        Role role = null;
        SearchResponse resp = null;
        SearchParameters params = new SearchParameters();
        boolean moreRoles = false;
        // Role search type 1 matches the value searchRoles itself forces on its cloned parameters.
        params.setSearchIdentityType(1);
        // based on valType, we construct a search criteria and invoke searchRoles.
        try {
            // Value types 1 and 2 filter on ROLE_NAME and 5 on GUID with filter type 1; any other
            // value leaves resp null and returns null without searching.
            if(valType== 2 || 
                    valType==1) {
                params.setFilter(getSimpleSearchFilter("ROLE_NAME", 
                                1, value));
                resp = searchRoles(3, params);
                role = (Role)resp.next();
                moreRoles = resp.hasNext();
            } else if(valType==5) {
                params.setFilter(getSimpleSearchFilter("GUID",
                                1, value));
                resp = searchRoles(3, params);
                role = (Role)resp.next();
                moreRoles = resp.hasNext();
            }
        } finally {
            // The response is closed before the uniqueness check, so it is released even when the
            // multiple-match exception is thrown.
            if(resp!=null) resp.close();
            factory.logr.exiting(classname, "searchRole()");
        }
        // we have now retrieved one role. if moreRoles then we have a problem
        // as we were searching on unique attributes.
        if(moreRoles) {
            // A second hit on a field searched for one match fails the lookup instead of silently
            // returning the first role.
            throw new IMException("multiple roles found ! ");
        }

        return role;
    }

    public
    SearchResponse searchRoles(int scope, SearchParameters params)
        throws IMException
    {
        factory.logr.entering(classname, "searchRoles()");
        // Cloning keeps the caller's parameters unchanged when the identity type is forced to 1.
        params = (SearchParameters)params.clone();
        params.setSearchIdentityType(1);
        try {
            // Only the response object is built here; the exit log fires once it exists, not after
            // iteration.
            return new OIMDBSimpleRoleSearchResponse(this, params, scope);
        } finally {
            factory.logr.exiting(classname, "searchRoles()");
        }
    }

    public
    User searchUser(int valType, String value)
        throws IMException
    {
        factory.logr.entering(classname, "searchUser(valType, value)");
        // get user, either by login attribute or by guid
        User usr = null;
        SearchResponse resp = null;
        SearchParameters params = new SearchParameters();
        boolean moreUsers = false;
        params.setSearchIdentityType(2);
        // based on valType, we construct a search criteria and invoke searchUsers.
        try {
            // Mirrors searchRole: types 1 and 2 filter on NAME, 5 on GUID, and any other type
            // returns null.
            if(valType==2 || 
               valType==1) {
                params.setFilter(getSimpleSearchFilter("NAME", 
                                1, value));
                resp = searchUsers(params);
                usr = (User)resp.next();
                moreUsers = resp.hasNext();
            } else if(valType==5) {
                params.setFilter(getSimpleSearchFilter("GUID",
                                1, value));
                resp = searchUsers(params);
                usr = (User)resp.next();
                moreUsers = resp.hasNext();
            }
        } finally {
            // Closing in finally releases the response even if next or hasNext throws.
            if(resp!=null) resp.close();
            factory.logr.exiting(classname, "searchUser(valType, value)");
        }

        // we have now retrieved one user. if moreUsers then we have a problem
        // as we were searching on unique attributes.
        if(moreUsers) {
            // Two users sharing one login or GUID make this lookup fail rather than pick either.
            throw new IMException("multiple users found ! ");
        }
        return usr;
    }

    public
    User searchUser(String name)
        throws IMException {
        factory.logr.entering(classname, "searchUser(String)");
        try {
            // Delegates with value type 1, so the name is matched against the NAME property.
            return searchUser(1, name);
        } finally {
            factory.logr.exiting(classname, "searchUser(String)");
        }
    }

    public
    User searchUser(Principal principal)
        throws IMException {
        factory.logr.entering(classname, "searchUser(Principal)");
        try {
            // The principal's name is treated as a login name.
            return searchUser(principal.getName());
        } finally {
            factory.logr.exiting(classname, "searchUser(Principal)");
        }
    }

    public
    SearchResponse searchUsers(SearchParameters params)
        throws IMException {
        factory.logr.entering(classname, "searchUsers()");
        // create a copy of params and set search type
        params = (SearchParameters)params.clone();
        params.setSearchIdentityType(2);
        try {
            return new OIMDBSimpleUserSearchResponse(this, params);
        } finally {
            factory.logr.exiting(classname, "searchUsers()");
        }
    }

    // -------- Helper methods, not part of the public API --------------

    // connection management functions are delegated to the parent factory
    public
    Connection acquireConnection()
        throws IMException
    {
        // Connections come from the factory; each one obtained here should go back through
        // releaseConnection.
        return factory.acquireConnection();
    }

    public
    void releaseConnection(Connection conn)
        throws IMException
    {
        factory.releaseConnection(conn);
    }

    /*
     * getMappedOIMDBAttribute: Internal method for getting attribute mapping
     *
     * This method returns the OIMDB attribute to which the ADF
     * attribute passes in is mapped.
     *
     * If there is no mapping then the input attribute name is returned.
     * 
     */
    public
    String getMappedOIMDBAttribute(String adfAttr) {

        String oimdbname = null;

        // Requires setupStore to have built the map; names with no entry pass through unchanged,
        // so "USR_FOO" returns "USR_FOO".
        if(adf_oimdbmap.containsKey(adfAttr)) {
            oimdbname = (String)adf_oimdbmap.get(adfAttr);
        }
        else oimdbname = adfAttr;

        if(oimdbname == null) return null;

        return oimdbname;
    }

    private void createReversePropertyMapping() {
 
        // Both maps are built together, so both non-null means the work is already done.
        if ((reversePropertiesMap != null) && (reverseGroupPropertiesMap != null)) {
            return;
        }
 
        reversePropertiesMap = new Hashtable();
        reverseGroupPropertiesMap = new Hashtable();

        // Keys are cast to String below, so every key in the forward map, including user-supplied
        // ones, must be a String.
        Set entryset = adf_oimdbmap.entrySet();

        Iterator setItr = entryset.iterator();
            
        while (setItr.hasNext()) {
            Map.Entry entry = (Map.Entry) setItr.next();
            Object key = entry.getKey();
            Object value = entry.getValue();
            // Entries with a null column, such as a null login attribute from the configuration,
            // are left out of both reverse maps.
            if (value == null) {
                continue;
            }
            // A property name counts as a role property only when "ROLE_" starts it; "USER_ROLE_X"
            // stays a user property.
            if ((((String)key).indexOf("ROLE_"))!=0)
            {    if (reversePropertiesMap.get(value) == null) {
                    // Several property names can share one column, so each column maps to a list;
                    // their order follows HashMap iteration and is unspecified.
                    List elem = new ArrayList();
                    elem.add(key);
                    reversePropertiesMap.put(value, elem);
                } else {
                    ((List)reversePropertiesMap.get(value)).add(key);
                 }
            }
            else if ((((String)key).indexOf("ROLE_"))==0)
            {  if (reverseGroupPropertiesMap.get(value) == null) {
                    // Role entries collect the same way: ROLE_NAME lands under the configured role
                    // name column, UGP_NAME by default.
                    List elem = new ArrayList();
                    elem.add(key);
                    reverseGroupPropertiesMap.put(value, elem);
                } else {
                    ((List)reverseGroupPropertiesMap.get(value)).add(key);
                 }
            }
         } // while         
    }
}
