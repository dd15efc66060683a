/*
 * Gives a role that a store and its per-role attribute cache back, with the role name fixed at
 * construction. Every attribute read goes through getProperty, which first asks the
 * OIMDBPropertySet cache and only on a miss borrows a connection from the store to fill it.
 * getGUID and getPropertyVal are built on getProperty. getGrantees and getOwners turn an optional
 * simple filter into a user or role filter and return search responses that run the member or
 * owner queries.
 */
package oracle.iam.userrole.providers.oimdb;

import java.security.Principal;
import java.sql.Connection;
import java.util.List;
import java.util.logging.Level;

import oracle.security.idm.ComplexSearchFilter;
import oracle.security.idm.ConfigurationException;
import oracle.security.idm.IMException;
import oracle.security.idm.OperationFailureException;
import oracle.security.idm.OperationNotSupportedException;
import oracle.security.idm.Property;
import oracle.security.idm.PropertySet;
import oracle.security.idm.RoleProfile;
import oracle.security.idm.SearchFilter;
import oracle.security.idm.SearchResponse;
import oracle.security.idm.spi.AbstractRoleProfile;

public class OIMDBRole extends AbstractRoleProfile {
  // Role types
  public static final String SIMPLE_ROLE = "OIMDBROLE_SIMPLE_ROLE";
  public static final String FUNCTIONAL_ROLE = "OIMDBROLE_FUNTIONAL_ROLE";
  public static final String DYNAMIC_ROLE = "OIMDBROLE_DYNAMIC_ROLE";

  private static String classname = 
    "oracle.iam.userrole.providers.oimdb.OIMDBRole";

  protected OIMDBIdentityStore store = null; // instance of OIMDBIdentityStore
  protected OIMDBRolePrincipal principal = null;
  /**
   * Cached attribute values for this role; getProperty reads from it and, on a miss, fills it
   * through a database fetch.
   */
  private OIMDBPropertySet oimdbPset = null;

  /**
   * getName, getDisplayName and getUniqueName all return this value, and setName refuses changes,
   * so it stays fixed for the object's life.
   */
  private String grp_name = null;

  /**
   * Constructs a new instance of a OIMDBRole with the name specified by 
   * grp_name parameter and an associated OIMDBPropertySet that exposes all 
   * role attributes.
   */

  public OIMDBRole(OIMDBIdentityStore store, String grp_name, 
                    OIMDBPropertySet oimdbPset) 
                    throws IMException {
    this.store = store;
    this.grp_name = grp_name;
    // The principal wraps this role object itself, so getPrincipal hands back the same instance on
    // every call.
    this.principal = new OIMDBRolePrincipal(this);
    this.oimdbPset = oimdbPset;
  }

  public String getGUID() throws IMException {
    // getProperty maps "GUID" to ROLE_GUID and prefixes the stored value with ROLEGUID, so a
    // stored key of 42 comes back as "UGP_42".
    return (String) getPropertyVal("GUID");
  }

  public Object getPropertyVal(String prop) throws IMException{
     Object value = null;

     // Only the first of the property's values is returned; the result is null when getProperty
     // finds nothing.
     Property property = this.getProperty(prop);

     if (property != null) {
       List list = property.getValues();
       value = list.get(0); 
     }

     return value;
  }

  public String getDescription() throws IMException {
     return null;
  }

  public String getDisplayName() throws IMException {
     return this.grp_name;
  }

  public String getName() throws IMException {
    return this.grp_name;
  }

  public Principal getPrincipal() throws IMException {
    return principal;
  }

  @Override
  public String getUniqueName() throws IMException {
    return this.grp_name;
  }

  public RoleProfile getRoleProfile() throws IMException {
    return this;
  }

  public boolean isSeeded() {
    return false;
  }

  public boolean isApplicationRole() {
    return false;
  }

  public boolean isEnterpriseRole() {
    return false;
  }

  /**
   * This method applies the filter either to the user members or to the 
   * role members, depending on which property set holds the filter attribute.
   */

  public SearchResponse getGrantees(SearchFilter filter, boolean direct) 
                                     throws IMException {
    store.factory.logr.entering(classname, "getGrantees()");

    try {
      SearchFilter user_filter = null, role_filter = null, str_filter = null;

      String nativeProp = null;

      // Complex filters are rejected here, before the casts below treat any other non-null filter
      // as an OIMDBSimpleSearchFilter.
      if (filter instanceof ComplexSearchFilter) {
        throw new ConfigurationException("Complex filter is not allowed for getGrantees()");
      }

      if (filter != null) {
        String attrName = ((OIMDBSimpleSearchFilter)filter).getAttributeName();
        String value = (String)((OIMDBSimpleSearchFilter)filter).getValue();

        // A value carrying the role GUID prefix refers to a role attribute, 
        // so the attribute name is prefixed with "ROLE_" before it is looked up. 
        if (value.contains(OIMDBPropertySet.ROLEGUID)) { 
         attrName = "ROLE_" + attrName;
        }

        nativeProp = store.getMappedOIMDBAttribute(attrName);
        // User property names are checked first, so a name found in both lists becomes a user
        // filter. A name in neither list leaves both filters null.
        if (store.getUserPropertyNames().contains(attrName)) {
            user_filter = filter;
        } else if (store.getRolePropertyNames().contains(attrName)) {
           role_filter = filter;
        }
      }

      store.factory.logr.logp(Level.FINE, classname,
         "getGrantees()", "Role Name : " + getName() + " is nested ?? : " + !direct);

      // The caller's direct flag is inverted into the response's nested flag, so direct=true asks
      // for direct members only.
      return (new OIMDBRoleMembersSearchResponse(store, getName(), user_filter, 
                                                 role_filter, !direct));

    } catch (OIMDBInvalidFilterException e) {
      store.factory.logr.logp(Level.FINEST, classname, "getGrantees()", e.getMessage(), e);
      throw new OperationFailureException(e);
    } finally {
      store.factory.logr.exiting(classname, "getGrantees()");
    }
  }

  public SearchResponse getOwners(SearchFilter filter) throws IMException {
    // The one-argument form asks for direct owners.
    return getOwners(filter, true);
  }


  public SearchResponse getOwners(SearchFilter filter, boolean direct) 
                                     throws IMException {
    store.factory.logr.entering(classname, "getOwners()");

    try {
      SearchFilter user_filter = null;

      if (filter instanceof ComplexSearchFilter) {
        throw new ConfigurationException("Complex filter is not allowed for getOwners()");
      }

      if (filter != null) {
        String attrName = ((OIMDBSimpleSearchFilter)filter).getAttributeName();
        String value = (String)((OIMDBSimpleSearchFilter)filter).getValue();

        // A value carrying the role GUID prefix refers to a role attribute, 
        // so the attribute name is prefixed with "ROLE_" before it is looked up. 
        if (value.contains(OIMDBPropertySet.ROLEGUID)) { 
         attrName = "ROLE_" + attrName;
        }

        // Only a user filter is built for owners; a filter on any other attribute is dropped and
        // user_filter stays null.
        if (store.getUserPropertyNames().contains(attrName)) {
           user_filter = filter;
        } 
      }

      store.factory.logr.logp(Level.FINE, classname,
         "getOwners()", "Role Name : " + getName() + " is nested ?? : " + !direct);

      // The nested flag passed here is always false; direct appears only in the log line above.
      return (new OIMDBRoleOwnersSearchResponse(store, getName(), user_filter, 
                                                false));

    } catch (OIMDBInvalidFilterException e) {
      throw new OperationFailureException(e);
    } finally {
       store.factory.logr.exiting(classname, "getOwners()");
    }
  }

  public void setName(String name) throws IMException {
    throw new OperationNotSupportedException("setName() not supported");
  }

  /**
   * This method returns the requested role property. It first looks it up in 
   * the cached OIMDBPropertySet; on a cache miss the missing attributes are 
   * fetched from the database and merged into the cache before the required 
   * property is returned.
   */

  public Property getProperty(String propName) throws IMException {
    Property property = null;

    // A null name or "*" returns null at once, because this method serves a single named
    // attribute.
    if (propName == null || propName.equals("*")) return property;

    String attrName = propName;

    // "GUID" is matched case-insensitively and looked up under the role attribute name ROLE_GUID.
    if (propName.equalsIgnoreCase("GUID")) {
       attrName = "ROLE_GUID";
    }

    Connection conn = null;
    String nativeProp = null;

    nativeProp = store.getMappedOIMDBAttribute(attrName);

    // Names that are not role properties return null without touching the cache or the database.
    if (!store.getRolePropertyNames().contains(attrName)) {
        return property;
    }

    String[] attrs = new String[] { nativeProp };
    PropertySet propset = null;

    try { 
      // The cache throws OIMDBCacheMissException when the attribute is neither cached nor in its
      // list of recent null values; a hit needs no connection.
      propset = oimdbPset.getPropertiesFromCache(attrs);
      store.factory.logr.logp(Level.FINE, classname,
         "getProperty(String propName)", "Cache Found !!! for propName : " + propName);
    } catch (OIMDBCacheMissException cme) {
      store.factory.logr.logp(Level.FINE, classname,
              "getProperty(String propName)", "Cache Miss, so fetching from the" + 
               " database for propName : " + propName);

      try {
        conn = store.acquireConnection();

        // The role minimum attribute set is passed so that the first database fetch also loads
        // those attributes. The finally block releases the connection even when the fetch fails,
        // and any failure to release it is ignored.
        propset = oimdbPset.getProperties(conn, attrs, store.storeConfig.getRoleMinimumAttrSet());
      } finally {
        try { if (conn != null) store.releaseConnection(conn); } catch(IMException ne) {}
      }
    }

    // The value is found under the native column name but returned under the caller's propName.
    Property prop = propset.get(nativeProp);

    int sz = (prop != null) ? prop.getValues().size() : 0;

    // A property that is missing or has no values yields null.
    if (sz > 0) {
     if (propName.equalsIgnoreCase("GUID")) {
       Object value = prop.getValues().get(0);
       // Only the first value is kept for GUID, prefixed with ROLEGUID, matching what getGUID
       // returns.
       property = new Property(propName, OIMDBPropertySet.ROLEGUID + value);
     } else {
       property = new Property(propName, prop.getValues());
     }
    }

    store.factory.logr.logp(Level.FINE, classname,
              "getProperty(String propName)", "Returning property : " + property);

    return property;
  }

}
