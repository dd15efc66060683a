// Stand-in for WebLogic's URL callback: carries the URL of the server a login is for.
package weblogic.security.auth.callback;

import javax.security.auth.callback.Callback;

public class URLCallback implements Callback {
    private String url;

    public void setURL(String url) {
        this.url = url;
    }
}
