// Stand-in for the User and Role API, the host that loads the provider: only what the provider calls or overrides.
package oracle.security.idm;

public class SearchParameters implements Cloneable {
    private SearchFilter filter;
    private int identityType;

    public SearchFilter getFilter() {
        return filter;
    }

    public void setFilter(SearchFilter filter) {
        this.filter = filter;
    }

    public int getSearchIdentityType() {
        return identityType;
    }

    public void setSearchIdentityType(int identityType) {
        this.identityType = identityType;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
