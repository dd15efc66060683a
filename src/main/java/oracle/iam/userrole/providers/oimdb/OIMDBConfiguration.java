/*
 * Holds the OIM database store's settings in one property table that is filled during construction
 * and can't be changed through the public setters afterwards. The constructor registers getter
 * names, then writes defaults: the login and role-name columns plus the full user and group column
 * lists. After that it copies the factory's start-time properties whose keys match the factory's
 * ST_ constants, and it parses an optional PROPERTY_ATTRIBUTE_MAPPING into a user-supplied map.
 * getProperty prefers a registered getter and otherwise reads the table. The minimum user and role
 * attribute sets are built from the store's mapped attribute names on first request and cached.
 */
package oracle.iam.userrole.providers.oimdb;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;

import oracle.security.idm.ConfigurationException;
import oracle.security.idm.IMException;
import oracle.security.idm.OperationNotSupportedException;
import oracle.security.idm.spi.AbstractStoreConfiguration;

public class OIMDBConfiguration extends AbstractStoreConfiguration {
    private Hashtable properties = null;
    private OIMDBIdentityStore parentStore = null;
    private Vector readOnlyProperties = new Vector();
    private String[] minUserAttrArray = null;
    private String[] minRoleAttrArray = null;
    /**
     * Maps profile property names such as USER_NAME to columns; it stays null unless
     * PROPERTY_ATTRIBUTE_MAPPING was given at start time.
     */
    private Map userSuppliedPropertyMap = null;
    /**
     * Property name to the name of a no-argument method that getProperty invokes instead of
     * reading the table.
     */
    private Hashtable getMethodsMap = new Hashtable();
    private Hashtable setMethodsMap = new Hashtable();
    /**
     * Values of the factory's static ST_ fields; only these keys are copied from the start-time
     * map.
     */
    private static String[] factoryLevelProperties = null;
    private static String classname = "oracle.iam.userrole.providers.oimdb.OIMDBConfiguration";
    
    static {
        // Runs once per class load and uses reflection, so a new ST_ constant on the factory is
        // picked up with no change here.
        Vector factoryTemp = null;
        try {
            factoryTemp = new Vector();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class cls = 
                loader.loadClass("oracle.iam.userrole.providers.oimdb.OIMDBIdentityStoreFactory");
            Field flds[] = cls.getDeclaredFields();
            for (int i = 0; i < flds.length; ++i) {
                if (flds[i].getName().startsWith("ST_")) {
                    // get(null) reads a static field, so the collected values are the constants'
                    // values, not their names.
                    factoryTemp.add(flds[i].get(null));
                }
            }
            factoryLevelProperties = 
                    (String[])factoryTemp.toArray(new String[factoryTemp.size()]);
        } catch (Exception e) {
        }
    }

    /**
     * Order matters: getter names first, then defaults, then factory values, so start-time
     * settings overwrite defaults.
     */
    protected OIMDBConfiguration(OIMDBIdentityStore store) throws IMException {
        parentStore = store;
        parentStore.factory.logr.entering(classname, 
                                          "OIMDBConfiguration(OIMDBIdentityStore store)");
        properties = new Hashtable();
        init();
        setupAllConfig();
        parentStore.factory.logr.exiting(classname, 
                                         "OIMDBConfiguration(OIMDBIdentityStore store)");
    }

    private void init() {
        // Map properties to the getter methods that supply them
        try {
            getMethodsMap.put("USER_LOGIN_ATTR", "getUserLoginAttr");
            getMethodsMap.put("GROUP_NAME_ATTR", "getRoleNameAttr");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Kept separate from the constructor so the default-then-override sequence runs as one step.
     */
    private void setupAllConfig() throws IMException {
        parentStore.factory.logr.entering(classname, "initConfig()");
        defaultConfig();
        setFactoryLevelConfig();
        parentStore.factory.logr.exiting(classname, "initConfig()");
    }




     /*
     * Initializing startTime Properties. These are from the Map passed to
        OIMDBIdentityStoreFactory
     */
    protected void setFactoryLevelConfig() throws IMException {
        // Keys absent from the start-time map keep their defaults; a present key replaces the
        // default even if it is one of the column-list keys.
        Map env = parentStore.factory.getStartTimeProperties();
        Object value = null;
        for (int i = 0; i < factoryLevelProperties.length; i++) {
            if ((value = env.get(factoryLevelProperties[i])) != null) {
                properties.put(factoryLevelProperties[i], value);
            }
        }
        
        // Process user defined mapping at startime.
        
        Object obj = env.get("PROPERTY_ATTRIBUTE_MAPPING");
        // The mapping is parsed only when the key is present; otherwise
        // getUserDefinedPropertyMapping returns null.
        if (obj != null) {
            setUserDefinedPropertyMapping(env);
        }

    }
    
    private void defaultConfig() {
        parentStore.factory.logr.logp(Level.FINE, classname, "defaultConfig()", 
                                      "Setting up the Default Configuration");
        // USR_LOGIN and UGP_NAME are the login and role-name columns used unless start-time
        // properties replace them.
        setUserLoginAttribute("USR_LOGIN");
        setRoleNameAttribute("UGP_NAME");
        setUserColumnNames();
        setGroupColumnNames();
    }
    
    private void setUserColumnNames(){
            Set<String> set = new HashSet<String>();
            set.add("USR_LOGIN");
            set.add("USR_LAST_NAME");
            set.add("USR_FIRST_NAME");
            set.add("USR_MIDDLE_NAME");
            set.add("USR_MANAGER_KEY");
            set.add("USR_EMAIL");
            set.add("USR_KEY");
            set.add("USR_LOCATION");
            set.add("USR_FSS");
            set.add("USR_TODO");
            set.add("USR_STATUS");
            set.add("USR_EMP_TYPE");
            set.add("USR_PROVISIONING_DATE");
            set.add("USR_DEPROVISIONING_DATE");
            set.add("USR_DATA_LEVEL");
            set.add("USR_TYPE");
            set.add("USR_TITLE");
            set.add("USR_LOCALE");
            set.add("USR_DISPLAY_NAME");
            
        
            // The array comes from a HashSet, so callers must not rely on the column order.
            properties.put("USER_COLUMN_NAMES", set.toArray(new String[set.size()]));
        }

    private void setGroupColumnNames(){
            Set<String> set = new HashSet<String>();
            set.add("UGP_NAME");
        
            set.add("UGP_KEY");
            set.add("UGP_DISPLAY_NAME");
            set.add("UGP_EMAIL");
            set.add("UGP_VIEWSET");
            set.add("UGP_DATA_LEVEL");
            set.add("UGP_CREATE");
            set.add("UGP_CREATEBY");
            set.add("UGP_UPDATE");
                                                                  
            set.add("UGP_UPDATEBY");
                                                                  
            set.add("UGP_NOTE");
                                                                  
            set.add("UGP_ROWVER");
        
        
            properties.put("GROUP_COLUMN_NAMES", set.toArray(new String[set.size()]));
            }
    /**
     * Accepts either a colon-separated string or a ready Map, then checks it and copies it into a
     * new map.
     */
    private void setUserDefinedPropertyMapping(Map factEnv) throws IMException {
        
        // PROPERTY_ATTRIBUTE_MAPPING
        
        Object suppliedMapping = factEnv.get("PROPERTY_ATTRIBUTE_MAPPING");
        
        if (suppliedMapping instanceof String) {
            createPropertyMap((String)suppliedMapping);
        } else if (suppliedMapping instanceof Map) {
            userSuppliedPropertyMap = (Map)suppliedMapping;
        }
        
        // Runs before the copy, so an inconsistent USER_NAME/USER_ID pair is rejected before the
        // map is replaced.
        verifyPropertyMap();
        
        updateUserConfiguration(factEnv);
    }

    private void updateUserConfiguration(Map factEnv) throws IMException {
        
        // The parsed or supplied map is copied entry by entry into a fresh HashMap, so a caller's
        // Map isn't kept directly.
        Map parseMap = userSuppliedPropertyMap;
        
        userSuppliedPropertyMap = new HashMap();
        
        Set entryset = parseMap.entrySet();
        
        Iterator setItr = entryset.iterator();
        
        while (setItr.hasNext()){
            
            Map.Entry entry = (Map.Entry)setItr.next();
            String prop = (String)entry.getKey();
            String value = (String)entry.getValue();
            
            // A null key or value aborts the whole mapping with ConfigurationException; non-String
            // entries fail the casts above.
            if (prop == null || value == null) {
                throw new ConfigurationException("Error in parsing the mapping. At: "+
                                                 prop + "=" + value + " .");
            } else {
                userSuppliedPropertyMap.put(prop, value);
            }
        }
        
    }
    
    /**
     * Parses text like "USER_NAME=USR_LOGIN:FIRST_NAME = USR_FIRST_NAME" into pairs split on ':'.
     * Each pair is tokenized on '=' and space, so spaces around '=' are dropped.
     */
    private void createPropertyMap(String suppliedMapping) {
        
        userSuppliedPropertyMap = new HashMap();
        
        StringTokenizer st = new StringTokenizer(suppliedMapping,":");
        
        while (st.hasMoreTokens()){
            StringTokenizer stt = new StringTokenizer(st.nextToken(),"= ");
            // A pair without a value throws NoSuchElementException, and any tokens after the value
            // are ignored; a repeated property keeps its last value.
            String prop = stt.nextToken();
            String value = stt.nextToken();
            userSuppliedPropertyMap.put(prop, value);
        }
        
    }
    
    private void verifyPropertyMap() throws IMException{
        String userName = 
            (String)userSuppliedPropertyMap.get("USER_NAME");
        String userId = 
            (String)userSuppliedPropertyMap.get("USER_ID");
        // Both names refer to the user's login identity, so they may differ only if one of them is
        // unmapped; equal values or a single entry pass.
        if (userName != null && userId != null && !userName.equals(userId)) {
            throw new ConfigurationException("User Profile Constants USER_NAME and USER_ID can not be different");
        }
    }
    
    public Object getProperty(String prop) {
        parentStore.factory.logr.logp(Level.FINE, classname, 
                                      "getProperty(String prop) ", 
                                      "Getting the property of prop : " + 
                                      prop);
        // Only USER_LOGIN_ATTR and GROUP_NAME_ATTR have registered getters; every other key is
        // read straight from the table.
        String methodName = (String)getMethodsMap.get(prop);
        if (methodName == null) {
            return (properties.get(prop));
        } else {
            try {
                // getMethod finds only public methods. If the lookup or the invoke fails, the
                // catch returns the table value for the same key, which the getters would return
                // anyway.
                Method m = 
                    this.getClass().getMethod(methodName, null);
                return (m.invoke(this, null));
            } catch (Exception e) {
                return (properties.get(prop));
            }
        }
    }

    /**
     * The exception is caught at once, so this call returns quietly and the configuration is
     * unchanged.
     */
    public void setProperties(Map props) {
        try {
            throw new OperationNotSupportedException("Properties can be set only while creating the Identity Store instance");
        } catch (OperationNotSupportedException e) {
            return;
        }
    }

    /**
     * Unlike setProperties, this one throws to the caller.
     */
    public Object setProperty(String prop, Object value) {
        throw new RuntimeException("Properties can be set only while creating Identity Store instance");
    }

    /** 
     * This method can be overwritten to handle more processing after attribute is set
     * 
     * @param name attribute login attribute name
     * @return previously stored attribute name in configuration
     */
    protected Object setUserLoginAttribute(String name) {
        parentStore.factory.logr.logp(Level.FINE, classname, 
                                      "setUserLoginAttribute(String name)", 
                                      "name : " + name);
        // A null name leaves the current value in place and returns null instead of the previous
        // value.
        if (name != null) {
            return properties.put("USER_LOGIN_ATTR", name);
        }
        return null;
    }

    private Object setRoleNameAttribute(String name) {
        parentStore.factory.logr.logp(Level.FINE, classname, 
                                      "setRoleNameAttribute(String name)", 
                                      "name : " + name);
        if (name != null) {
            return properties.put("GROUP_NAME_ATTR", name);
        }
        return null;
    }
    
    String getRoleNameAttr() {
        parentStore.factory.logr.logp(Level.FINE, classname, 
                                      "getRoleNameAttr() ", 
                                      "Fetching the role name attribute");
        return (String)properties.get("GROUP_NAME_ATTR");
    }

    String getUserLoginAttr() {
        parentStore.factory.logr.logp(Level.FINE, classname, 
                                      "getUserLoginAttr() ", 
                                      "Fetching the user login attribute");
        return (String)properties.get("USER_LOGIN_ATTR");
    }

    public String[] getUserMinimumAttrSet() {
        parentStore.factory.logr.entering(classname, "getUserMinimumAttrSet()");
        // Built once; later calls return the same array, so it must not be changed by callers.
        if (minUserAttrArray != null) {
            parentStore.factory.logr.logp(Level.FINE, classname, 
                                          "getUserMinimumAttrSet()", "minUserAttrArray is already fetched so returning it");
            parentStore.factory.logr.exiting(classname, 
                                             "getUserMinimumAttrSet()");
            return minUserAttrArray;
        }
        // A set is used because several profile properties can map to the same column; e.g. NAME
        // and USER_ID both mapping to USR_LOGIN give one entry, so the array can be shorter than
        // nine.
        Set<String> minUserAttrSet = new HashSet<String>();
        minUserAttrSet.add(parentStore.getMappedOIMDBAttribute("NAME"));
        minUserAttrSet.add(parentStore.getMappedOIMDBAttribute("FIRST_NAME"));
        minUserAttrSet.add(parentStore.getMappedOIMDBAttribute("LAST_NAME"));
        minUserAttrSet.add(parentStore.getMappedOIMDBAttribute("MIDDLE_NAME"));
        minUserAttrSet.add(parentStore.getMappedOIMDBAttribute("USER_ID"));
        minUserAttrSet.add(parentStore.getMappedOIMDBAttribute("BUSINESS_EMAIL"));
        minUserAttrSet.add(parentStore.getMappedOIMDBAttribute("PREFERRED_LANGUAGE"));
        minUserAttrSet.add(parentStore.getMappedOIMDBAttribute("DISPLAY_NAME"));
        // USR_KEY is always included whatever the mappings say.
        minUserAttrSet.add("USR_KEY");
        int len = minUserAttrSet.size();
        minUserAttrArray = minUserAttrSet.toArray(new String[len]);
        parentStore.factory.logr.exiting(classname, "getUserMinimumAttrSet()");
        parentStore.factory.logr.logp(Level.FINE, classname, 
                                      "getUserMinimumAttrSet()", 
                                      "Prepared minUserAttrArray : " + 
                                      minUserAttrArray);
        return minUserAttrArray;
    }

    public String[] getRoleMinimumAttrSet() {
        parentStore.factory.logr.entering(classname, "getRoleMinimumAttrSet()");
        if (minRoleAttrArray != null) {
            parentStore.factory.logr.logp(Level.FINE, classname, 
                                          "getRoleMinimumAttrSet()", 
                                          "minRoleAttrArray is already fetched so returning it");
            parentStore.factory.logr.exiting(classname, 
                                             "getRoleMinimumAttrSet()");
            return minRoleAttrArray;
        }
        Set<String> minRoleAttrSet = new HashSet<String>();
        // Role name and display name come through the mapping; UGP_KEY is always added, for at
        // most three entries.
        minRoleAttrSet.add(parentStore.getMappedOIMDBAttribute("ROLE_NAME"));
        minRoleAttrSet.add(parentStore.getMappedOIMDBAttribute("ROLE_DISPLAY_NAME"));
        minRoleAttrSet.add("UGP_KEY");
        int len = minRoleAttrSet.size();
        minRoleAttrArray = minRoleAttrSet.toArray(new String[len]);
        parentStore.factory.logr.logp(Level.FINE, classname, 
                                      "getRoleMinimumAttrSet()", 
                                      "Prepared minRoleAttrArray : " + 
                                      minRoleAttrArray);
        parentStore.factory.logr.exiting(classname, 
                                         "getRoleMinimumAttrSet()");
        return minRoleAttrArray;
    }
    
    /**
     * Returns the live map, or null when no mapping was supplied at start time.
     */
    public Map getUserDefinedPropertyMapping() {
        return userSuppliedPropertyMap;
    }
    
}
