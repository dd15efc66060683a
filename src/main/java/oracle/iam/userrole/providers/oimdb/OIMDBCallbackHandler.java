/*
 * Answers JAAS login callbacks with the credentials given at construction: a NameCallback gets the
 * username, a PasswordCallback gets the password as chars, and a WebLogic URLCallback gets the
 * URL. Any other callback type stops handle with UnsupportedCallbackException. Callbacks earlier
 * in the array have already been filled by then.
 */
package oracle.iam.userrole.providers.oimdb;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import weblogic.security.auth.callback.URLCallback;

public class OIMDBCallbackHandler implements CallbackHandler {
    private transient String username;
    private transient String password;
    private transient Object credential;
    private transient Object signature;
    String URL;

    public OIMDBCallbackHandler(String username, String password) {
        this.username = username;
        this.password = password;
        this.credential = password.toCharArray();
    }

    /**
     * Leaves password null, so handle fails on a PasswordCallback; use this form only where no
     * password is requested.
     */
    public OIMDBCallbackHandler(String username, Object signature) {
        this.username = username;
        this.signature = signature;
    }

    /**
     * Only this form sets URL; with the other two constructors a URLCallback receives null.
     */
    public OIMDBCallbackHandler(String username, String password,
                                String URL) {
        this(username, password);
        this.URL = URL;
    }

    public void handle(Callback callbacks[]) throws IOException,
            UnsupportedCallbackException {

        for (int i = 0; i < callbacks.length; i++) {
            if (callbacks[i] instanceof NameCallback) {
                NameCallback nc = (NameCallback)callbacks[i];
                nc.setName(username);
            } else if (callbacks[i] instanceof PasswordCallback) {
                PasswordCallback pc = (PasswordCallback)callbacks[i];
                // A new char array is built from the stored string on every call.
                pc.setPassword(password.toCharArray());
            } else {
                // URLCallback is a WebLogic class, so the instanceof test can raise
                // NoClassDefFoundError where it isn't on the classpath; that is reported as the
                // same unsupported-callback error as an unknown type.
                try {
                    if (callbacks[i] instanceof URLCallback) {
                        URLCallback uc = (URLCallback)callbacks[i];
                        uc.setURL(URL);
                    } else {
                        throw new UnsupportedCallbackException(callbacks[i],
                                                               "Callback handler not support");
                    }
                } catch (NoClassDefFoundError ex) {
                    throw new UnsupportedCallbackException(callbacks[i],
                                                           "Callback handler not support");
                }
            }
        }

    }

}
