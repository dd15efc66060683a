package oracle.iam.userrole.providers.oimdb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import oracle.security.idm.IMException;
import oracle.security.idm.OperationFailureException;
import oracle.security.idm.Property;
import oracle.security.idm.PropertySet;

/*
 * The JDBC ResultSet class wraps around the rows returned from a search query
 * to the database. JDBC query statement and the result set need to be closed
 * when all the data from them has been extracted. This class copies the
 * attributes of a user or role row into a PropertySet object, so the result
 * set can be closed at the end of processing of a search request. Attributes
 * that were not copied initially are fetched from the database on demand and
 * cached here.
 */

public class OIMDBPropertySet {
  /**
   * Upper bound on nullSet: with 50 names remembered, recording a 51st new name drops the least
   * recently used one.
   */
  public static final int CACHE_MAXIMUM_SIZE = 50;
  public static final String USERGUID = "USR_"; 
  /**
   * Prefix put before role GUID values by OIMDBRole.getProperty, so a stored value of 42 is
   * returned as "UGP_42"; OIMDBRole also treats filter values containing it as role values.
   */
  public static final String ROLEGUID = "UGP_"; 

  private static final String classname = 
    "oracle.iam.userrole.providers.oimdb.OIMDBPropertySet";
  private PropertySet pset = null;
  /**
   * Names of every non-null column seen in a "*" fetch. While empty, a request for "*" counts as
   * missing.
   */
  private Set<String> starAttrNameSet = new HashSet<String>();
  /**
   * Attribute names known to have no value, least recently used first.
   */
  private List<String> nullSet = null;
  /**
   * Set after the first database lookup that also pulled in retAttr; later lookups fetch only the
   * names still missing.
   */
  private boolean fullSetFetch = false;
  private PreparedStatement sqlStatement = null;
  /**
   * Reassigned by every fetchMissingAttributes call and closed in its finally block;
   * mergeResultSet reads it only while it is open.
   */
  protected ResultSet resultSet = null;
  private OIMDBIdentityStore store = null;
  private String [] reqAttrs = null;
  private String tableName = "";
  private String columnName = "";

  /**
   * Copies the minimum attribute set out of the current row of createResultSet, so the caller can
   * close that result set afterwards; it is not closed here.
   */
  public OIMDBPropertySet(OIMDBIdentityStore store, boolean isUser,
                          ResultSet createResultSet)
                          throws IMException {
    this.store = store;
    pset = new PropertySet();
    nullSet = new ArrayList<String>(); 

    if (isUser) {
       tableName = "USR";
       columnName = "USR_KEY";
       reqAttrs = store.storeConfig.getUserMinimumAttrSet();
    } else {
       tableName = "UGP";
       columnName = "UGP_KEY";
       reqAttrs = store.storeConfig.getRoleMinimumAttrSet();
    }

    int len = (reqAttrs != null) ? reqAttrs.length : 0;

    for (int i=0; i<len; i++) {
      String attrname = reqAttrs[i].trim();
      // "*" is not copied here, so starAttrNameSet stays empty and a later "*" request still loads
      // the full row.
      if (attrname == null || attrname.equals("*")) {
        continue;
      }

      String attrVal = null;
      try {
        attrVal = createResultSet.getString(attrname);
        // Only the user USER_ID is lower-cased; mergeResultSet keeps existing entries, so later
        // fetches do not replace this value.
        if (attrVal != null && isUser && attrname.equals("USER_ID")) {
          attrVal = attrVal.toLowerCase();
        }
      } catch (SQLException e) { 
        throw new IMException(e);
      }

      // A null column is recorded in nullSet so later requests for it need no database lookup.
      if (attrVal == null) {
        if (nullSet.contains(attrname))
          addAttrToNullSet(attrname, true);
        else
          addAttrToNullSet(attrname, false);
      } else {
        pset.put(new Property(attrname, attrVal));
      }
    } 
  }

  /**
   * This method returns the requested attributes, if current property set 
   * object has them. It throws OIMDBCacheMissException if an attribute value 
   * is missing that requires a database lookup. This uses the cached 
   * properties and the list of recently searched null attributes. 
   */

  public PropertySet getPropertiesFromCache(String[] nativeNames) throws IMException {
    Property prop;
    String name;

    PropertySet returnPset = new PropertySet();
    HashSet processed = new HashSet();

    // An empty array is rejected before any lookup.
    int len = nativeNames.length;
    if (len == 0) {
      throw new IMException("Incorrect arguments to OIMDBPropetySet.getPropertiesFromCache()");
    }

    // Checked up front so a partial result is never returned; callers catch
    // OIMDBCacheMissException and go to the database.
    Set<String> missing = checkMissingAttributes(nativeNames);
    store.factory.logr.logp(Level.FINE, classname, 
      "getPropertiesFromCache(String[] nativeNames)", "missing : " + missing);

    // If there are missing attributes, we can't get the complete 
    // result from the cache i.e. database lookup required
    if (missing != null && missing.size() > 0) {
      throw new OIMDBCacheMissException("couldn't find property.");
    }

    try {
      len = nativeNames.length;
      
      for (int i=0; i<len; i++) {
        prop = null;
        name = nativeNames[i].trim();

        // Skips names already returned, e.g. a column asked for by name and also covered by "*".
        if (processed.contains(name)) {
          continue;
        }

        if (name.equals("*")) {
          for (String starAttr : starAttrNameSet) {
            prop = pset.get(starAttr);
            if (!processed.contains(starAttr)) {
              if (prop != null) {
                returnPset.put(prop);
              }
              processed.add(starAttr);
            }
          }
        } else {
          prop = pset.get(name);
          if (prop != null) {
            returnPset.put(prop);
            processed.add(name);
          }
        }
      }

      return returnPset;

    } catch (Exception e) {
      if (e instanceof IMException)
        throw (IMException)e;
      else
        throw new OperationFailureException(e);
    }
  }

  /**
   * This method is used to check for missing attributes in the current 
   * OIMDBPropertySet object. "*" counts as missing until the full row has 
   * been fetched; other attributes count as missing unless they are cached 
   * or recently found to be null.
   */

  private Set<String> checkMissingAttributes(String[] nativeNames) {
    Set<String> missingSet = new HashSet<String>();

    int len = nativeNames.length;
    for (int i=0; i<len; i++) {
      Property prop = null;
      String attrname = nativeNames[i].trim();

      if (attrname == null) {
        continue;
      }
      else if (attrname.equals("*")) {
        if (starAttrNameSet.size() == 0) {
          missingSet.add(attrname);
        }
        continue;
      }

      prop = pset.get(attrname);

      // If the attribute is not found, add it to missing set, which 
      // is checked and corresponding attribute value is fetched from the 
      // database. Before adding it to missing set, search the internal null 
      // attribute list of this OIMDBPropertySet class, which gives the list 
      // of recently searched but null attributes. 
      if (prop == null) {
        // A known-null hit is moved to the end of nullSet so it is evicted last.
        if (nullSet.contains(attrname))
          addAttrToNullSet(attrname, true);
        else
          missingSet.add(attrname);
      }
    }

    return missingSet;
  }


  /**
   * This method is used to add all null attributes searched into 
   * an internal list of OIMDBPropertySet class. This list is used 
   * to remember attributes which have no value in the database, 
   * so that repeated database hits for them are avoided. The least 
   * recently used entry is dropped from the list, if the list reaches 
   * OIMDBPropertySet's max CACHE SIZE.
   */

  private void addAttrToNullSet(String attrname, boolean alreadyExists) {
    if (alreadyExists) {
      // If already exists, move this attribute to the end of the list
      nullSet.remove(attrname);
      nullSet.add(attrname);
    } else if (nullSet.size() >= CACHE_MAXIMUM_SIZE) {
      // If null set reaches CACHE_MAXIMUM_SIZE, remove an attribute from
      // the beginning of the list and add the attribute to the end of the list
      nullSet.remove(0);
      nullSet.add(attrname);
    } else {
      nullSet.add(attrname);
    }
  }

  /**
   * This method returns a set of attributes for a user/role entry, fetching 
   * any missing ones from the database and storing them in the 
   * OIMDBPropertySet internal hash structure. On the first database lookup 
   * the attributes given in retAttr are fetched along with the missing ones.
   */

  public PropertySet getProperties(Connection conn, String[] nativeNames, 
                                    String[] retAttr) throws IMException {
    Property prop;
    String name;

    HashSet processed = new HashSet();
    Set<String> retAttrSet = null;
    if (retAttr != null) {
      // retAttr is optional; when given, its names ride along with the first database lookup.
      retAttrSet = new HashSet<String>(Arrays.asList(retAttr));
    }

    int len = nativeNames.length;
    if (len == 0) {
      throw new IMException("Incorrect arguments to OIMDBPropetySet.getProperties()");
    }

    Set<String> missingSet = checkMissingAttributes(nativeNames);

    // If there are missing attributes, search for them in the database.

    if (missingSet != null && missingSet.size() > 0) {
      // "*" is loaded first because the full row may already supply the other missing names; the
      // recheck then keeps only names that are still absent.
      if (missingSet.contains("*")) {
        // First lookup '*' and then other attribute values that are missing
        fetchMissingAttributes(conn, new String[] { "*" });
        missingSet.remove("*");

        missingSet = checkMissingAttributes(missingSet.toArray(new String[missingSet.size()]));

        // The follow-up query runs only if no lookup with retAttr has happened yet; otherwise
        // names still missing after "*" stay unfetched.
        if (missingSet != null && missingSet.size() > 0 && !fullSetFetch) {
          if (retAttrSet != null) {
            missingSet.addAll(retAttrSet);
          }

          fetchMissingAttributes(conn, missingSet.toArray(new String[missingSet.size()]));
          fullSetFetch = true;
        }
      }
      else if (!fullSetFetch) {
        if (retAttrSet != null) {
          missingSet.addAll(retAttrSet);
        }

        fetchMissingAttributes(conn, missingSet.toArray(new String[missingSet.size()]));
        fullSetFetch = true;
      }
      else {
        // After the first lookup only the missing names are requested.
        fetchMissingAttributes(conn, missingSet.toArray(new String[missingSet.size()]));
      }
    }

    PropertySet returnSet = new PropertySet();

    len = nativeNames.length;
    for (int i=0; i<len; i++) {
      prop = null;
      name = nativeNames[i].trim();

      if (processed.contains(name)) {
        continue;
      }

      if (name.equals("*")) {
        for (String starAttr : starAttrNameSet) {
          prop = pset.get(starAttr);
          if (!processed.contains(starAttr)) {
            if (prop != null) {
              returnSet.put(prop);
            }
            processed.add(starAttr);
          }
        }
      } else {
        prop = pset.get(name);
        if (prop != null) {
          returnSet.put(prop);
        }
        // Marked processed even with no value, so a repeated name is looked up once; names without
        // a value are left out of the result.
        processed.add(name);
      }
    }

    return returnSet;
  }


  /**
   * This method fetches the row of this user or role by its key and stores 
   * the values of the given attribute names into the OIMDBPropertySet hash 
   * structure.
   */

  private void fetchMissingAttributes(Connection conn, String[] missing) throws IMException {
    // The row key comes from the cached USR_KEY or UGP_KEY value, which the constructor copies
    // when the minimum attribute set includes it.
    Property prop = pset.get(columnName);
    String key = "";
    if (prop != null) {
      List list_values = prop.getValues();
      key = (String) list_values.get(0);
    }
    // The whole row is selected; mergeResultSet keeps only the columns asked for.
    String searchQuery = "SELECT * FROM " + tableName + " WHERE " + columnName + " = " + key;

    try {
      sqlStatement = conn.prepareStatement(searchQuery, 
                      ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

      resultSet = sqlStatement.executeQuery();

      store.factory.logr.logp(Level.FINEST, classname, "fetchMissingAttributes()",
                "Search for missing attributes: " + System.getProperty("line.separator"));

      // With no matching row nothing is merged and no name is marked null.
      if (resultSet.next()) {
        mergeResultSet(missing);
      }
    } catch(SQLException e) {
      throw new OperationFailureException(e);
    } finally {
      // Closed in finally so each fetch releases its statement even on failure; close errors are
      // ignored so they cannot hide the original exception. The connection stays with the caller.
      try { if (resultSet != null) resultSet.close(); } catch(SQLException se) {}
      try { if (sqlStatement != null) sqlStatement.close(); } catch(SQLException se) {}
    }
  }

  /**
   * This method stores the desired attribute values of the current result set 
   * row into the OIMDBPropertySet's hash table. It is called by 
   * fetchMissingAttributes() to merge a more complete list of attributes and 
   * their values for a user/role if the PropertySet instance currently holds 
   * just a subset.
   */

  private void mergeResultSet(String[] fetchedAttrs) throws IMException {
    // Requires resultSet to be positioned on a row.
    Set<String> fetchedAttrSet = new HashSet<String>(Arrays.asList(fetchedAttrs));
    boolean star = fetchedAttrSet.contains("*");

    Object fetchAttrVal;
    String column;

    try {
      ResultSetMetaData rsmd = resultSet.getMetaData();
      int colCount = rsmd.getColumnCount();

      // Copies every non-null column and records its name, even when already cached, so "*"
      // expands to it later.
      if (star) {
        for (int i = 1; i <= colCount; i++) {
          column = rsmd.getColumnName(i);
          fetchAttrVal = resultSet.getObject(column);

          if (fetchAttrVal != null) {
            Property propAlreadyExists = pset.get(column);
            if (propAlreadyExists != null && 
                propAlreadyExists.getName().equalsIgnoreCase(column)) {
                 store.factory.logr.logp(Level.FINE, classname, 
                   "mergeResultSet(String[], fetchedAttrs)", "star case : " + column +
                   " already exists so not adding again in to pset.");
            } else {
                pset.put(new Property(column, fetchAttrVal));
            }
            starAttrNameSet.add(column);
          }
        }
      } else {
        for (int i = 0; i < fetchedAttrs.length; i++) {
          fetchAttrVal = null;
          try {
            // A name that is not a column of the table fails the whole merge with IMException.
            fetchAttrVal = resultSet.getObject(fetchedAttrs[i]); 
          } catch(SQLException e) {
            throw new IMException(e);
          }

          if (fetchAttrVal != null) {
            Property propAlreadyExists = pset.get(fetchedAttrs[i]);
            if (propAlreadyExists != null && 
                propAlreadyExists.getName().equals(fetchedAttrs[i])) {
                 store.factory.logr.logp(Level.FINE, classname, 
                   "mergeResultSet(String[], fetchedAttrs)", fetchedAttrs[i] +
                   " already exists so not adding again in to pset.");
            } else {
               pset.put(new Property(fetchedAttrs[i], fetchAttrVal));
            }
          }
        }
      }

      // Requested names still without a value are marked null so the next request does not query
      // again.
      Iterator it = fetchedAttrSet.iterator();
      while (it.hasNext()) {
        String attrname = (String) it.next();
        if (attrname == null || attrname.equals("*")) {
          continue;
        }

        Property prop = pset.get(attrname);
        if (prop == null) {
          if (nullSet.contains(attrname)) {
            addAttrToNullSet(attrname, true);
          } else {
            addAttrToNullSet(attrname, false);
          }
        }
      }
    } catch (Exception e) {
      if (e instanceof IMException)
        throw (IMException)e;
      else
        throw new OperationFailureException(e);
    }
  }

  /**
   * Drops everything, including the attributes copied at construction.
   */
  public void clearCache() {
     starAttrNameSet.clear();
     nullSet = new LinkedList<String>();
     pset = new PropertySet();
     fullSetFetch = false;
  }

}
