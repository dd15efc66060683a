// Stand-in for the User and Role API, the host that loads the provider: only what the provider calls or overrides.
package oracle.security.idm.spi;

import java.util.Arrays;
import java.util.List;

import oracle.security.idm.ComplexSearchFilter;
import oracle.security.idm.SearchFilter;

/** Filters joined by operator type 1 (AND) or 2 (OR). */
public abstract class AbstractComplexSearchFilter implements ComplexSearchFilter {
    protected List<SearchFilter> list;
    private final int operType;
    private boolean negated;

    protected AbstractComplexSearchFilter(SearchFilter[] filters, int operType) {
        this.list = Arrays.asList(filters);
        this.operType = operType;
    }

    public int getOperatorType() {
        return operType;
    }

    public boolean isNegated() {
        return negated;
    }

    public void negate() {
        negated = !negated;
    }
}
