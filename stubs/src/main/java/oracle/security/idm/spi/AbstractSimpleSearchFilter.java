// Stand-in for the User and Role API, the host that loads the provider: only what the provider calls or overrides.
package oracle.security.idm.spi;

import oracle.security.idm.SimpleSearchFilter;

/** A filter on one attribute: type 1 equals, 2 not equals, 3 >=, 4 >, 5 <=, 6 <. */
public abstract class AbstractSimpleSearchFilter implements SimpleSearchFilter {
    private final String attrname;
    private final int type;
    protected Object value;
    private boolean negated;

    protected AbstractSimpleSearchFilter(String attrname, int type, Object value) {
        this.attrname = attrname;
        this.type = type;
        this.value = value;
    }

    public String getAttributeName() {
        return attrname;
    }

    public int getType() {
        return type;
    }

    public boolean isNegated() {
        return negated;
    }

    public void negate() {
        negated = !negated;
    }
}
