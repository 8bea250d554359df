package org.ralraria.wbemcmd.xml;

/**
 * Checks HTTP Basic credentials. The deployer supplies the implementation; HTTPReader loads it by
 * the class name in GlobalConfig.basicAuthModule and calls init once after creating it.
 */
public interface Authorizer {

    /**
     * Called once right after creation, so one-time setup belongs here and not in authenticate.
     */
    void init();

    /**
     * @return true if the user and password are accepted
     */
    boolean authenticate(String user, String password);

    /**
     * @return true if an OPTIONS request needs credentials too
     */
    boolean optionsRequireLogin();
}
