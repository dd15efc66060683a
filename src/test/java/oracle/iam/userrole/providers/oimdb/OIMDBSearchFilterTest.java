/*
 * Checks the SQL text a simple filter renders through toString, and how negation and complex
 * operators change results. Name attributes compare under UPPER on both sides, so case is ignored,
 * and a value with % turns equality into LIKE. Key attributes compare the column directly.
 * Operator 7 on a simple filter and 3 on a complex one are rejected at search time.
 */
package oracle.iam.userrole.providers.oimdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import oracle.security.idm.IMException;
import oracle.security.idm.OperationFailureException;
import oracle.security.idm.SearchFilter;

public class OIMDBSearchFilterTest extends OIMDBTestSupport {

    private String sql(String attr, int type, String value) {
        return store.getSimpleSearchFilter(attr, type, value).toString();
    }

    @Test
    public void eachOperatorGivesItsSql() {
        // NAME maps to USR_LOGIN. Type 1 gives = or LIKE, 2 gives NOT LIKE for names and != for
        // keys, then 3 >=, 4 >, 5 <=, 6 <. Spacing differs between the two forms and the asserts
        // compare exact text.
        assertEquals("(UPPER(USR_LOGIN) = UPPER(?) )", sql("NAME", 1, "jdoe"));
        assertEquals("(UPPER(USR_LOGIN) LIKE UPPER(?) )", sql("NAME", 1, "j%"));
        assertEquals("(UPPER(USR_LOGIN) NOT LIKE UPPER(?) )", sql("NAME", 2, "jdoe"));
        assertEquals("(USR_KEY !=?)", sql("GUID", 2, "USR_1"));
        assertEquals("(USR_KEY >=?)", sql("GUID", 3, "USR_1"));
        assertEquals("(USR_KEY >?)", sql("GUID", 4, "USR_1"));
        assertEquals("(USR_KEY <=?)", sql("GUID", 5, "USR_1"));
        assertEquals("(USR_KEY <?)", sql("GUID", 6, "USR_1"));
        // The GUID column follows the value: USR_ values query USR_KEY and UGP_ values query
        // UGP_KEY.
        assertEquals("(UGP_KEY =?)", sql("GUID", 1, "UGP_1"));
    }

    @Test
    public void negatesSimpleAndComplexFilters() throws IMException {
        SearchFilter notLee = store.getSimpleSearchFilter("FIRST_NAME", 1, "Lee");
        // negate() changes the filter in place, so it now excludes the two users named Lee, loop1
        // and loop2.
        notLee.negate();
        assertEquals(Arrays.asList("jdoe", "asmith", "bking", "cwu"), names(store.searchUsers(userParams(notLee))));
        // Complex operator 1 joins with AND: GUID from USR_2 to USR_4 keeps asmith, bking and cwu.
        // Negating the whole filter leaves jdoe, loop1 and loop2.
        SearchFilter[] range = { store.getSimpleSearchFilter("GUID", 3, "USR_2"),
                store.getSimpleSearchFilter("GUID", 5, "USR_4") };
        SearchFilter between = store.getComplexSearchFilter(range, 1);
        assertEquals(Arrays.asList("asmith", "bking", "cwu"), names(store.searchUsers(userParams(between))));
        between.negate();
        assertEquals(Arrays.asList("jdoe", "loop1", "loop2"), names(store.searchUsers(userParams(between))));
    }

    @Test
    public void invalidOperatorIsAnError() throws IMException {
        SearchFilter[] pair = { store.getSimpleSearchFilter("NAME", 1, "jdoe"),
                store.getSimpleSearchFilter("NAME", 1, "cwu") };
        // Both bad filters are built without error; only search throws OperationFailureException.
        for (SearchFilter bad : new SearchFilter[] { store.getSimpleSearchFilter("NAME", 7, "jdoe"),
                store.getComplexSearchFilter(pair, 3) }) {
            try {
                store.search(userParams(bad));
                fail("searched with " + bad.getClass().getSimpleName());
            } catch (OperationFailureException expected) {
            }
        }
    }
}
