/*
 * Holds one eager instance. getUserAgent returns the JVM's http.agent property or, when that is
 * unset, a generic Android browser string.
 */
package com.dranero.reward.manager;

public class ADManager {

    private static final ADManager instance = new ADManager();

    private ADManager() {
    }

    public static ADManager getInstance() {
        return instance;
    }

    public String getUserAgent() {
        String userAgent = System.getProperty("http.agent");
        return userAgent != null ? userAgent : "Mozilla/5.0 (Linux; Android)";
    }
}
