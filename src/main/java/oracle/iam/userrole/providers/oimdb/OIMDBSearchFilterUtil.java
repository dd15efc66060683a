package oracle.iam.userrole.providers.oimdb;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import oracle.security.idm.SearchFilter;

/**
 * The Class OIMDBSearchFilterUtil helps in generating the SQL query string
 * from a {@link SearchFilter} and in binding its parameter values to a
 * prepared statement.
 */
public class OIMDBSearchFilterUtil {

    public static final String QUERY_STRING = "QueryString";

    public static final String PARAMETER_VALUES = "ParameterValues";

    private static final String SQL_WHERE_OPERATOR = " WHERE ";

    public static final String SQL_AND_OPERATOR = " AND ";

    public static final String SQL_OR_OPERATOR = " OR ";

    public static final String LEFT_PARENTHESIS = " ( ";

    public static final String RIGHT_PARENTHESIS = " ) ";

    /**
     * Created eagerly; every method of this class is static.
     */
    private static OIMDBSearchFilterUtil oimdbUtilInstance = new OIMDBSearchFilterUtil();

    public static OIMDBSearchFilterUtil getInstance () {
	return oimdbUtilInstance;
    }

    /**
     * Private constructor for filter util.
     */
    private OIMDBSearchFilterUtil () {
    }

    /**
     * This method returns the query string to be executed. For building the
     * query string the parent select clause portion of the string shall be
     * passed. The where clause portion of the query string if passed is also
     * appended. The default query string if passed is also appended on the last
     * in the query string generated.
     *
     * @param selectClause
     *            query string containing select and from clauses
     * @param whereClause
     *            query string containing filter portion from the search
     *            filter
     * @param defaultCriteria
     *            default criteria to be applied.
     * @return query string as a string
     */
    public static String getExecutableQuery (String selectClause, String whereClause, String defaultCriteria) {

	// Only the select clause is required. A null where clause or default criteria is simply left
	// out.
	if (selectClause == null || selectClause.length() == 0) {
	    throw new IllegalArgumentException("Error in generation of query string. Invalid select clause passed");
	}

	// Both parts are parenthesised so an OR in either cannot bind across the AND, e.g. "A OR B"
	// and "C" give "WHERE ( A OR B ) AND ( C )".
	if (whereClause != null && defaultCriteria != null) {
	    return selectClause.concat(SQL_WHERE_OPERATOR).concat(LEFT_PARENTHESIS).concat(whereClause)
		    .concat(RIGHT_PARENTHESIS).concat(SQL_AND_OPERATOR).concat(LEFT_PARENTHESIS)
		    .concat(defaultCriteria).concat(RIGHT_PARENTHESIS);
	}

	else if (whereClause != null) {
	    // On its own, the where clause is appended without parentheses.
	    return selectClause.concat(SQL_WHERE_OPERATOR).concat(whereClause);
	}

	else if (defaultCriteria != null) {
	    return selectClause.concat(SQL_WHERE_OPERATOR).concat(LEFT_PARENTHESIS).concat(defaultCriteria)
		    .concat(RIGHT_PARENTHESIS);
	}

	return selectClause;
    }

    /**
     * Binds the values to the prepared statement provided as the input
     * argument. The parameters are supplied as a list and bound to the
     * prepared statements in the same order as the list.
     *
     * @param sqlStatement
     * @param parameterValues
     * @throws SQLException
     */
    public static void bindParameterValues (PreparedStatement sqlStatement, List<Object> parameterValues)
		    throws SQLException {
	if (sqlStatement == null) {
	    throw new IllegalArgumentException(
		    "Error in binding parameter values to prepared statement. Null statement passed");
	}

	// A null or empty list binds nothing.
	if (parameterValues == null || parameterValues.size() <= 0) {
	    return;
	}

	Object parameterValue = null;
	// JDBC parameters are 1-based, so list position i binds placeholder i+1. The list order must
	// match the placeholder order in the query.
	for (int i = 0; i < parameterValues.size(); ++i) {
	    parameterValue = parameterValues.get(i);

	    if (parameterValue instanceof String) {
		sqlStatement.setString(i + 1, (String) parameterValue);
	    }

	    else if (parameterValue instanceof Integer) {
		sqlStatement.setInt(i + 1, ((Integer) parameterValue));
	    }

	    else {
		// Only String and Integer can be bound; any other type, including a null element, is
		// rejected.
		throw new IllegalArgumentException(
			"Error in binding parameter values to prepared statement. Invalid Datatype in filter");
	    }
	}
    }

    /**
     * This method returns the loggable query string by replacing the
     * parameters in the query with that of the values obtained from the query
     * parameters. This method is only for the sake of logging the query
     * string which is constructed by the above getExecutableQuery and is
     * corresponding to the prepared statement.
     *
     * This method should not be used to execute the query as it does not take
     * care of the type of the parameters.
     *
     * @param filter
     *            SearchFilter object
     * @return loggable query string.
     */
    public static String getLoggableQueryString (SearchFilter filter) {

	if (filter == null) {
	    return null;
	}

	Map<String, Object> filterObject = (Map<String, Object>) filter.getNativeRepresentation();

	return getLoggableQueryString((String) filterObject.get(QUERY_STRING),
		(List<Object>) filterObject.get(PARAMETER_VALUES));
    }

    /**
     * This method returns the loggable query string by replacing the
     * parameters in the query with that of the values obtained from the query
     * parameters. This method is only for the sake of logging the query
     * string which is constructed by the above getExecutableQuery and is
     * corresponding to the prepared statement.
     *
     * This method should not be used to execute the query as it does not take
     * care of the type of the parameters.
     *
     * @param query
     *            native string query from the filter
     * @param valuesToBeSubstituted
     *            values to be substituted into the above query string.
     * @return string query.
     */
    public static String getLoggableQueryString (String query, List<Object> valuesToBeSubstituted) {

	// Returns null, not the bare query, when there are no values to substitute.
	if (query == null || valuesToBeSubstituted == null || valuesToBeSubstituted.size() == 0) {
	    return null;
	}

	StringBuilder oldQuery = new StringBuilder(query);
	StringBuilder newQuery = null;

	int firstIndex = -1;
	int searchFrom = 0;
	String value = null;
	for (Object valueToBeSubstitued : valuesToBeSubstituted) {
	    value = valueToBeSubstitued.toString();
	    firstIndex = oldQuery.indexOf("?", searchFrom);

	    if (firstIndex > -1) {
		newQuery = new StringBuilder();
		newQuery.append(oldQuery.substring(0, firstIndex));
		newQuery.append(value).append(oldQuery.substring(firstIndex + 1, oldQuery.length()));
		oldQuery = newQuery;
		// The search resumes after the inserted value, so a "?" inside a value is never taken as a
		// placeholder. E.g. "a=? AND b=?" with "x?" and 5 gives "a=x? AND b=5".
		searchFrom = firstIndex + value.length();
	    }

	    else {
		// Values beyond the last placeholder are dropped. If there are fewer values than
		// placeholders, the remaining "?" marks stay.
		return oldQuery.toString();
	    }
	}

	return oldQuery.toString();
    }
}
