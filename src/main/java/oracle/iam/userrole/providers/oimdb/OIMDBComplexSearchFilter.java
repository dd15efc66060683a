/*
 * Combines several child search filters into one parameterized query fragment.
 * getNativeRepresentation asks each child for its map of QueryString and ParameterValues and wraps
 * each string in parentheses. It joins them with AND or OR according to the operator type. The
 * children's parameter values are appended in the same order, so positional bindings still line up
 * with the joined text. Negation wraps the whole result in NOT, and toString rebuilds it and
 * returns only the string.
 */
package oracle.iam.userrole.providers.oimdb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.security.idm.SearchFilter;
import oracle.security.idm.spi.AbstractComplexSearchFilter;

public class OIMDBComplexSearchFilter extends AbstractComplexSearchFilter {

    private static final String NOT_OPERATOR = " NOT ";
    
    private List<Object> filterParameterValues = new ArrayList<Object>();    
    private String filterQueryString = null;
    private final String EMPTY_STRING = "";

    public OIMDBComplexSearchFilter(SearchFilter[] filters, int oper_type) {
        super(filters, oper_type);
    }

    public Object getNativeRepresentation() {
        
        // Reset on each call, so repeated calls such as the one in toString don't pile up text or
        // parameters.
        filterQueryString = EMPTY_STRING;
        filterParameterValues = new ArrayList<Object>();
        
        // An empty child list skips to the OIMDBInvalidFilterException at the end.
        if (list.size() > 0) {
            
            Iterator itr = list.iterator();
            
            boolean isFirstFilter = true;
            
            // Resolved before the loop, so a bad operator type throws even when there is a single
            // child.
            String operator = getOperator();
            
            while (itr.hasNext()) {

                SearchFilter searchFilter = (SearchFilter)itr.next();

                /* Get the FilterObject for an Individual Filter. */
                Map<String, Object> filterObject = (Map)searchFilter.getNativeRepresentation();
                
                if (isFirstFilter) {
                    
                    // E.g. children with strings A and B and operator type 2 give " ( A )  OR  ( B
                    // ) ", with A's parameters before B's.
                    filterQueryString = " ( ".concat((String)filterObject.get("QueryString")).concat(" ) ");
                    isFirstFilter = false;
                } else {
                    
                    filterQueryString = filterQueryString.concat(operator).concat(" ( ").concat((String)filterObject.get("QueryString")).concat(" ) ");
                }

                List<Object> parameterValues = (List)filterObject.get("ParameterValues");
                
                for (Object parameterValue : parameterValues) {
                    
                    filterParameterValues.add(parameterValue);
                }                    
            }
            
            if (isNegated()) {
                
                // A negated filter becomes " (  NOT  ( ...joined text... )  ) "; the parameter
                // list is unchanged.
                filterQueryString = " ( ".concat(NOT_OPERATOR).concat(" ( ").concat(filterQueryString).concat(" ) ").concat(" ) ");
            }
            
            Map<String, Object> complexFilter = new HashMap<String, Object>();
            
            complexFilter.put("QueryString", filterQueryString);
            complexFilter.put("ParameterValues", filterParameterValues);

            return complexFilter;
        }

        /* No filters to combine */
        throw new OIMDBInvalidFilterException("Invalid Complex Search Filter.");
    }

    private String getOperator() {
        
        // Operator type 1 means AND and 2 means OR; any other value is rejected.
        switch (getOperatorType()) {

        case 1: return " AND "; 
        case 2: return " OR ";
        default: throw new OIMDBInvalidFilterException("Invalid Search Operator");
        }
    }

    public String toString() {
        return (String)((Map)getNativeRepresentation()).get("QueryString");
    }
    
    
}
