/*
 * Exposes one user of the OIM database store as a read-only identity user profile. A property read
 * first tries the cache in the user's property set. On a cache miss it borrows a connection from
 * the store, loads the values from the database and then releases the connection. Logical property
 * names are mapped to native attribute names through the store. GUID values get a "USR_" prefix,
 * and MANAGER values are resolved to the manager's unique name by searching the store. The
 * management chain is built by following each profile's manager upward, reportees come from a
 * dedicated search response, and setters throw OperationNotSupportedException.
 */
package oracle.iam.userrole.providers.oimdb;

import java.security.Principal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import oracle.security.idm.IMException;
import oracle.security.idm.ModProperty;
import oracle.security.idm.ObjectNotFoundException;
import oracle.security.idm.OperationFailureException;
import oracle.security.idm.OperationNotSupportedException;
import oracle.security.idm.Property;
import oracle.security.idm.PropertySet;
import oracle.security.idm.SearchResponse;
import oracle.security.idm.User;
import oracle.security.idm.UserProfile;
import oracle.security.idm.spi.AbstractUserProfile;

/**
  * OIMDBUser implements the <code>User</code> interface for the OIMDB store.
  * <p>
  * Properties are read from the property cache and fetched from the
  * database on a cache miss.
  * It inherits the <code> AbstractUserProfile </code> class.
  */
public class OIMDBUser extends AbstractUserProfile 
{
  /** Class Name of the class */
  private static String classname =
          "oracle.iam.userrole.providers.oimdb.OIMDBUser";

  /** Pointer to the owning OIMDBStore */
  protected OIMDBIdentityStore store = null;
  /** Principal associated with the user */
  protected OIMDBUserPrincipal principal = null;
  /** Name of the user */
  private String user_login = null;
  
  /** Cached OIMDBPropertySet */
  private OIMDBPropertySet oimdbPset = null;


  /**
   * Constructor
   * @param store of type OIMDBIdentityStore
   * @param user_login of type String
   * @param oimdbPset property set holding the user's cached properties
   * @exception  IMException  if the user cannot be created
   */
  public OIMDBUser(OIMDBIdentityStore store, String user_login,
                    OIMDBPropertySet oimdbPset) throws IMException
  {
    this.store = store;
    this.user_login = user_login;
    // The principal must be created after user_login is assigned, because the principal's
    // constructor reads this user's getName(); moving it earlier would leave the principal with a
    // null name.
    this.principal = new OIMDBUserPrincipal(this);
    this.oimdbPset = oimdbPset;
  }

  /** Returns the GUID of the user
   *  @throws IMException if there is an error getting the value
   *  @return String GUID of the user
   */    
  public String getGUID () throws IMException
  {
    return (String)getPropertyVal("GUID");
  }
  
  /**
   * Return the Display Name of the user
   */
  public String getDisplayName() throws IMException
  {
    return (String)getPropertyVal("DISPLAY_NAME");
  }

  @Override
  public String getName () throws IMException
  {
    // The login doubles as both the plain name and the unique name.
    return this.user_login;
  }

  public Principal getPrincipal () throws IMException
  {
   return this.principal;
  }

  @Override
  public String getUniqueName () throws IMException
  {
    return this.user_login;
  }

  public UserProfile getUserProfile () throws IMException
  {
    return this;
  }

  public void setProperties (ModProperty[] mprops) throws IMException
  {
    throw new OperationNotSupportedException("setProperties() not supported");
  }

  public void setProperty (ModProperty mprop) throws IMException
  {
    throw new OperationNotSupportedException("setProperty() not supported");
  }

  public Property getProperty (String propName) throws IMException
  {
    // Stays null for a null or "*" name, an unknown name, a missing or empty value, or a manager
    // key that matches no user.
    Property property =null;

    if((propName != null) && (!propName.equals("*")))
    {
      Connection conn = null;

      // The native name, not propName, is the key used for both the cache lookup and the result
      // set.
      String nativeProp = store.getMappedOIMDBAttribute(propName); 
      //Find if this is a known user attribute
      if(store.getUserPropertyNames().contains(propName))
      {
        // Only one native attribute is requested, but on a cache miss the store's minimum
        // attribute set is passed along with it.
        String[] attrs = {nativeProp};
        PropertySet propset = null;

        try
        {
          // Get the attribute from the Cache
          propset = oimdbPset.getPropertiesFromCache(attrs);
          store.factory.logr.logp(Level.FINE, classname,
                                  "getProperty(String propName)",
                                  "Cache Found !!! for propName : "+propName);
        }
        catch (OIMDBCacheMissException cme)
        {
          store.factory.logr.logp(Level.FINE, classname,
                                  "getProperty(String propName)",
                                  "Cache Miss, so fetching from the database"+
                                  " for propName : "+propName);
          try 
          {     
            // Cache Miss, so get the property from the Store
            conn=store.acquireConnection();
            propset = oimdbPset.getProperties(conn, attrs, 
                      store.storeConfig.getUserMinimumAttrSet());
          }
          finally
          {
            // The connection is released even when the fetch fails. A release failure is swallowed
            // so that it cannot hide the fetched result or the original exception.
            try 
            {
              if (conn != null)
              {
                store.releaseConnection(conn);
              }
            }
            catch (IMException ne) {}
          }
        }
        Property prop = propset.get(nativeProp);

        // A missing property and one with no values are treated alike, as size 0.
        int sz = prop != null? prop.getValues().size():0;

        if (sz > 0)
        {
          if (propName.equalsIgnoreCase("GUID"))
          {
            Object value = prop.getValues().get(0);
            // Only the first value is used; a stored value 42 becomes "USR_42".
            property = new Property (propName, "USR_" + value);      
          }
          else if (propName.equalsIgnoreCase("MANAGER"))
          {
            String manager = null;
            // The first value is taken as the manager's key. Key 7 leads to a search for "USR_7",
            // and the manager's unique name, not the key, is returned.
            String mgr_key = prop.getValues().get(0).toString();
            
            if (mgr_key != null)
            {
              User usr = store.searchUser
                         (5, "USR_" + mgr_key);

              if (usr != null)
              {
                manager = usr.getUniqueName();
                property = new Property(propName, manager);
              }
            }
          }
          else
          {
            // Properties other than GUID and MANAGER keep every stored value under the logical
            // name.
            property = new Property (propName, prop.getValues());      
          }
        }
        store.factory.logr.logp(Level.FINE, classname,
                                "getProperty(String propName)",
                                "Returning property : "+property);
      }
    }
    return property;
  }

  public PropertySet getProperties (String[] props) throws IMException
  {
    Property property = null;
    PropertySet propset = null;
    Connection conn = null;

    // A mapping from OIMDB attributes to IDM attributes 
    Map<String, String> propsMap = new HashMap<String, String>();
    int len= props.length;
    String[] nativeprops = null;
    // Logical names already handled, so each appears at most once in the result.
    HashSet set = new HashSet();
    // Native names that were turned into logical properties. Whatever else the fetch returns is
    // copied through later.
    HashSet extractedNative = new HashSet();
    PropertySet nativepset = null;

    // Each name is trimmed in place, so the caller's array is changed. A null element throws
    // NullPointerException.
    for (int i = 0; i < len ; i++)
    {
      //Trim the spaces
      props[i] = props[i].trim(); 
      String nProp = store.getMappedOIMDBAttribute(props[i]); 

      //Find if this is a known user attribute
      if ((nProp !=null) && (nProp.equals("*")|| 
          (store.getUserPropertyNames().contains(props[i]))))
      {
        // The map is keyed by native name. If two logical names map to the same native attribute,
        // the later one replaces the earlier. The condition guarantees nProp is non-null, so the
        // key is always nProp.
        propsMap.put( (nProp == null?props[i]:nProp), props[i]);
      }
    }

    // If nothing was recognised, an empty set is returned without touching the cache or the
    // database.
    if (propsMap.size() == 0 )
    { return new PropertySet(); }
  
    try 
    {
      
      //Search in the Cache
      int keys_len = propsMap.keySet().size();  
      nativeprops = propsMap.keySet().toArray(new String[keys_len]);

      nativepset = oimdbPset.getPropertiesFromCache(nativeprops);

      store.factory.logr.logp(Level.FINE, classname,
                              "getProperties(String[] props)",
                              "Cache Found !!!");
    }
    catch (OIMDBCacheMissException cme)
    {
      store.factory.logr.logp(Level.FINE, classname,
                              "getProperties(String[] props)",
                              "Cache Miss, so fetching from the database");
      try 
      {     
        //Cache Miss, so fetch from the database
        conn=store.acquireConnection();
        // This uses the same cache-miss fallback as getProperty: one connection, the minimum
        // attribute set, and a release in finally.
        nativepset = oimdbPset.getProperties(conn, nativeprops,
                                     store.storeConfig.getUserMinimumAttrSet());
      }
      finally
      {
        try 
        {
          if (conn != null)
          {
            store.releaseConnection(conn);
          }
        }
        catch (IMException ne) {}
      }
    }

    propset = new PropertySet();
    String propname = null;
    String nativeName = null;
    len = propsMap.size();

    for (Iterator it = propsMap.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry entry = (Map.Entry) it.next();
      nativeName = (String)entry.getKey();
      propname = (String) entry.getValue();

      if (set.contains(propname))
      { continue; }

      Property nprop = nativepset.get(nativeName);
      int sz = nprop != null? nprop.getValues().size():0;
      // Only properties with at least one value are added and recorded in extractedNative; missing
      // or empty ones are left out.
      if(sz > 0)
      {
        if (propname.equalsIgnoreCase("GUID"))
        {
          Object value = nprop.getValues().get(0);
          property = new Property (propname, "USR_"+value);      
        }
        else if (propname.equalsIgnoreCase("MANAGER"))
        {
          String manager = null;
          // Unlike getProperty, a manager key that matches no user still yields a MANAGER
          // property, with a null value.
          String mgr_key = nprop.getValues().get(0).toString();
          if (mgr_key != null)
          {
            User usr = store.searchUser
                       (5, "USR_"+mgr_key);

            if (usr != null) 
            { manager = usr.getUniqueName(); }

            property = new Property(propname, manager);
          }
        }
        else
        {
          property = new Property (propname, nprop.getValues());      
        }
          propset.put(property);
          extractedNative.add(nativeName);
      }
      set.add(propname);
    }

    // Any extra native properties, such as those brought in by the minimum attribute set or a "*"
    // mapping, are copied under their native names. For example, if 2 were extracted from 5
    // fetched, the other 3 are added unchanged.
    if (nativepset.size() > extractedNative.size())
    {
      Iterator itr = nativepset.getAll();
      while(itr.hasNext())
      {
        Property nprop = (Property) itr.next();
        if (! extractedNative.contains(nprop.getName()))
        {
          propname = nprop.getName();
          propset .put(nprop);
        }
      }
    }
    store.factory.logr.logp(Level.FINE, classname,
                            "getProperties(String[] props)",
                            "Returning propertyset : "+propset);
    return propset;
  }
  
  public PropertySet getAllUserProperties() throws IMException
  {
    store.factory.logr.logp(Level.FINE, classname,
                            "getAllUserProperties()",
                            "Returning all the properties of the User : "+
                            this.user_login);
    // Requests every known logical name, so getProperties also copies through any extra native
    // attributes that were fetched.
    List<String> list= store.getUserPropertyNames();
    int len = list.size();
    String[] props = list.toArray(new String[len]);
    return getProperties(props);
  }
  
  public SearchResponse getReportees(boolean onlyDirectReportees) 
                                     throws IMException 
  {
    store.factory.logr.entering(classname,
                           "getReportees(direct) : " +onlyDirectReportees);
    try 
    {
      OIMDBUserReporteesSearchResponse rptrs = null;

      // The search response gets this user's login and the negation of onlyDirectReportees.
      rptrs = new OIMDBUserReporteesSearchResponse
                  (store, this.getName(), !onlyDirectReportees);
      return rptrs;
    }
    finally 
    {
      store.factory.logr.exiting(classname,
                                 "getReportees(direct) : "+onlyDirectReportees);
    }
  }

/**
 * Walks up from this user one manager per level and collects each manager found, nearest first.
 */
public List getManagementChain(int maxlevels, String upToManagerNamed, String upToTitle) throws IMException { 
  store.factory.logr.entering(classname,"getManagementChain()");
  UserProfile currentUser = this.getUserProfile();
  List list = new ArrayList();
  Set visited = new HashSet();
  
  // A negative maxlevels removes the level limit. Zero returns an empty list.
  boolean tillEnd = maxlevels < 0;
  StringBuilder message = new StringBuilder("getManagementChain within ");
	message.append(tillEnd?"all levels":maxlevels + "levels");
	if (upToManagerNamed != null)
		message.append(" OR untill manager with name=" + upToManagerNamed + " is found");
	if (upToTitle != null)
		message.append(" OR untill manager with tile=" + upToTitle + " is found");
	store.factory.logr.logp(Level.FINEST, this.getClass().getName(), "getManagementChain()",
                      message.toString());
  for (int i=0; i < maxlevels || tillEnd; i++)
  {
    String mgrDN = currentUser.getManager();
    // A manager name seen earlier in the walk means the chain loops, so it fails instead of
    // running forever. Null is never stored in visited, because a null manager breaks out before
    // it would be added.
    if (visited.contains(mgrDN)) {
      throw new OperationFailureException("Loop has been detected in the " +
                                          "management chain.");
    }
    User mgr = null;
    // No manager means the top of the chain has been reached
    if (mgrDN == null)
    {
      break;
    }
		try {
			    // A manager name that cannot be found ends the chain quietly, keeping the managers
			    // already collected.
			    mgr=store.searchUser(2, mgrDN);
		} catch(ObjectNotFoundException onfx) {
		  	break;
		}      
    list.add(mgr);
    visited.add(mgrDN);
    UserProfile currentManager = mgr.getUserProfile();
    String nName = currentManager.getName();
	String nTitle = currentManager.getTitle();
    store.factory.logr.logp(Level.FINEST, this.getClass().getName(), "getManagementChain()",
	                  "Found manager with name = " + nName + " and title = " +
                      nTitle + " at level " + i);
    // The matching manager is added before the break, so it is the last element.
    // equalsIgnoreCase(null) is false, so a null criterion never matches. Example: for U → M1 → M2
    // → M3 with M2's title equal to upToTitle, the result is [M1, M2].
    if ( (nName != null && nName.equalsIgnoreCase(upToManagerNamed)) ||
		 (nTitle != null && nTitle.equalsIgnoreCase(upToTitle))
	   )
	   break;
	currentUser = currentManager;
  }
  store.factory.logr.exiting(classname, "getManagementChain()");
  return list;
}

}
