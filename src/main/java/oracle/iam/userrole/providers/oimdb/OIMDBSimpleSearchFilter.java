package oracle.iam.userrole.providers.oimdb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.security.idm.spi.AbstractSimpleSearchFilter;

/**
 * Simple search filter for the OIM DB identity store.
 *
 */
public class OIMDBSimpleSearchFilter extends AbstractSimpleSearchFilter {

    /* class name - used for logging */
    private static final String classname = "oracle.iam.userrole.providers.oimdb.OIMDBSimpleSearchFilter";
    /**
     * Supplies the attribute-to-column mapping and the logger; getNativeRepresentation cannot run
     * without it.
     */
    private  OIMDBIdentityStore store = null;
    private String filterQueryString = null;
    /**
     * Rebuilt on every build of the query, holding exactly one value for the single placeholder in
     * filterQueryString.
     */
    List<Object> parameterValues = null;
    /**
     * Only this marker enters the SQL text. The filter value itself is carried separately in
     * parameterValues.
     */
    private final String PLACE_OF_SUBSTITUTION = "?";

    /**
     * Public Constructor.
     *
     * @param store store
     * @param attrname Name of the attribute in the search filter
     * @param type search operator type
     * @param value value of the attribute in the search filter
     */
    public OIMDBSimpleSearchFilter(OIMDBIdentityStore store, String attrname, int type, Object value) {
        super(attrname, type, value);
        this.store = store;
    }

    /**
     * This is SQL LIKE's wildcard. An equals filter on a text column whose value contains it is
     * built as LIKE instead of "=".
     */
    public String getWildCardChar() {
        return "%";
    }

    public void setValue(Object value) {
        if ((value != null) && (value instanceof String)) {
            this.value = value;
        } else {
            this.value = value;
        }
    }

    public Object getValue() {
        if ((value != null) && (value instanceof String)) {
            return (String) value;
        } else {
            return value;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
	public String toString() {
        // Builds the query again on each call. Throws OIMDBInvalidFilterException if the attribute
        // name or value is null.
        return (String)((Map)getNativeRepresentation()).get("QueryString");
    }

    /**
     * Function - getNativeRepresentation.
     *
     * @return Object
     *
     * @see oracle.security.idm.SearchFilter#getNativeRepresentation
     */
    @Override
    public Object getNativeRepresentation() {


        // Rebuilt on each call, so a value or operator changed after construction is reflected in
        // the query.
        buildQueryAndParameterValues();

        // The search responses read these two entries by the exact keys "QueryString" and
        // "ParameterValues".
        HashMap<String,Object> simpleFilter = new HashMap<String,Object>();
        simpleFilter.put("QueryString", filterQueryString);
        simpleFilter.put("ParameterValues",parameterValues);
        return (simpleFilter);

    }

    /**
     * Function - buildQueryAndParameterValues.
     * Builds the query string and the parameter values of this filter.
     */
     
     
    private void buildQueryAndParameterValues() {
        String queriedAttribute = getAttributeName();

        if (queriedAttribute == null) {
            this.store.factory.logr.logp(Level.FINEST, classname,
                                    "buildQueryAndParameterValues",
                                    "invalid property name");
            throw (new OIMDBInvalidFilterException("invalid property name"));
        }

        // A non-String value fails this cast with ClassCastException before the null check is
        // reached.
        String value = (String)getValue();
        if (value == null) {
            this.store.factory.logr.logp(Level.FINEST,classname, "getNativeRepresentation()",
                                    "invalid property value");
            throw (new OIMDBInvalidFilterException("invalid property value"));
        }
        
        
      /**
       * Supports GUID based search; the prefix tells a role key from a user key.
       */
      if(queriedAttribute.equalsIgnoreCase("GUID")){
      	// The first four characters are dropped, which assumes the prefix leads the value:
      	// "UGP_42" becomes "42". The attribute becomes ROLE_GUID, so it maps to the role column.
      	if(value.contains("UGP_")){
      		value = value.substring("UGP_".length());
      		queriedAttribute = "ROLE_" + queriedAttribute;
      	}else if(value.contains("USR_")){
      		 // A user key keeps the attribute GUID and loses only its prefix: "USR_7" becomes "7".
      		 value = value.substring("USR_".length());
      	 }
      }

        filterQueryString = createQuery(queriedAttribute);
        addParameterValues(queriedAttribute,value);


        // Negation wraps the whole predicate, e.g. " (NOT (UPPER(col) = UPPER(?) ))".
        if (isNegated()) {
        	filterQueryString = " (NOT " + filterQueryString + ")";
        }
    }

   /**
     * Function - addParameterValues.
     *
     * @param attribName String
     * @param value String
     *
     */
    private void addParameterValues(String attribName,String value) {

    	// A fresh list on every build, so repeated getNativeRepresentation calls do not pile up
    	// values.
    	parameterValues = new ArrayList<Object>();

    	/* Well, we have only one attribute that is of type Integer */
    	boolean isAttribIntegerType = false;

    	if(attribName.equalsIgnoreCase("GUID")){
    		if ((value.contains("UGP_") || value.contains("USR_"))){
    			isAttribIntegerType = true;
    		}
    	}
    	
    	if(isAttribIntegerType){
            parameterValues.add(new Integer(value));
        }else{
            parameterValues.add(value);
        }

    }

    /**
     * Function - isAttributeNumberType.
     *
     * @param oimAttrName String - OIMDB Attribute Name
     *
     */
    private boolean isAttributeNumberType(String oimAttrName) {

        boolean isAttribIntegerType = false;

        // Compared case-insensitively against the mapped column name. These columns get a plain
        // comparison without UPPER.
        if(oimAttrName.equalsIgnoreCase("usr_manager_key") || oimAttrName.equalsIgnoreCase("usr_key")||oimAttrName.equalsIgnoreCase("act_key")
        		||oimAttrName.equalsIgnoreCase("ugp_key")){
            isAttribIntegerType = true;
        }
        return (isAttribIntegerType);
    }


    /**
     * Function - createQuery.
     *
     * @param prop String
     *
     * @return Returns String
     *
     */
    @SuppressWarnings("unchecked")
	private String createQuery(String prop) {
        StringBuilder str = new StringBuilder();

        // The name may have been rewritten above, e.g. GUID to ROLE_GUID, before it is mapped.
        String oimdbname = this.store.getMappedOIMDBAttribute(prop);

           this.store.factory.logr.logp(Level.FINE, classname,
                   "getNativeRepresentation()",
                   "\ngiven prop : " + prop + "\toimdbname : " + oimdbname);

        boolean isNumberType = isAttributeNumberType(oimdbname);
        if(isNumberType){
            // Numeric column, e.g. "(USR_KEY =?)".
            str.append("(")
            .append(oimdbname).append(" ")
            .append(getTypeString(isNumberType))
            .append(PLACE_OF_SUBSTITUTION)
            .append(")");

        }else {
            // Text columns compare case-insensitively because both sides are wrapped: "(UPPER(col)
            // LIKE UPPER(?) )".
            str.append("(")
            .append("UPPER(").append(oimdbname).append(")")
            .append(" ")
            .append(getTypeString(isNumberType))
            .append(" ")
            .append("UPPER(").append(PLACE_OF_SUBSTITUTION).append(") ").append(")");

        }

        return (str.toString());
    }

    /**
     * Function - getTypeString.
     *
     * @param isNumberType - true, if the attribute is of NUMBER type
     *
     * @return Returns String
     *
     */
    private String getTypeString(boolean isNumberType) {
        // Converts the internal type value to a string so that the
        // search filter
        // can be created.
        switch (getType()) {
        case 1: // equals

            // Numeric columns always use "=". Text columns use LIKE only when the value contains
            // "%".
            return ((isNumberType || noWildCardChar()) ? "=" : "LIKE");

        case 2: // not equals

            // On text columns, not-equals always uses NOT LIKE, with or without a wildcard.
            return ((isNumberType) ? "!=" : "NOT LIKE");

        case 3: // greater than or equals

            return (">=");

        case 4: // greater than

            return (">");

        case 5: // less than or equals

            return ("<=");

        case 6: // less than

            return ("<");

        // Any other operator code is rejected, so no query is built with an empty operator.
        default:

            this.store.factory.logr.logp(Level.FINEST, classname,
                                    "buildQueryAndParameterValues",
                                    "Invalid Search Operator");
            throw (new OIMDBInvalidFilterException("Invalid Search Operator"));
        }
    }


    /**
     * Tests the raw value, before any GUID prefix is stripped.
     */
    private boolean noWildCardChar() {
        String value = (String) getValue();
        return (!value.contains(getWildCardChar()));
    }

}
