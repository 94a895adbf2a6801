package com.dianping.configservice;

import org.json.JSONObject;

/**
 * Operational API
 */
public interface ConfigService {
    /**
     * 通配符
     */
    String ANY = "*";

    /**
     * Get the root String config value with the specific key
     *
     * @param key          the configuration key
     * @param defaultValue the default value while the key is not found
     * @return the root String config value with the specific key
     */
    String getRootString(String key, String defaultValue);

    /**
     * Get the root double config value with the specific key
     *
     * @param key          the configuration key
     * @param defaultValue the default value while the key is not found
     * @return the root double config value with the specific key
     */
    double getRootDouble(String key, double defaultValue);

    /**
     * Get the root int config value with the specific key
     *
     * @param key          the configuration key
     * @param defaultValue the default value while the key is not found
     * @return the root int config value with the specific key
     */
    int getRootInt(String key, int defaultValue);

    /**
     * Get the root boolean config value with the specific key
     *
     * @param key          the configuration key
     * @param defaultValue the default value while the key is not found
     * @return the root boolean config value with the specific key
     */
    boolean getRootBoolean(String key, boolean defaultValue);

    /**
     * Dump all configs to a JSONObject.
     *
     * @return the configuration dump view
     */
    JSONObject dump();

    /**
     * Request to refresh config
     */
    void refresh();

    /**
     * Add a new config change listener to the specified configuration key.
     *
     * @param configKey the configuration key
     * @param listener  the config change listener, new configuration value will notify through this listener
     */
    void addListener(String configKey, ConfigChangeListener listener);

    /**
     * Remove a config change listener from the specified configuration key.
     *
     * @param configKey the configuration key
     * @param listener  to be removed config change listener
     */
    void removeListener(String configKey, ConfigChangeListener listener);
}
