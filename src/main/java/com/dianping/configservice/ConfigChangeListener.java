package com.dianping.configservice;

/**
 * This interface is used to listening for configuration changes.
 * You can register or unregister your listener by
 * {@link ConfigService#addListener(String, ConfigChangeListener)} or
 * {@link ConfigService#removeListener(String, ConfigChangeListener)}.
 *
 */
public interface ConfigChangeListener {

    /**
     * Callback while configuration changed.
     *
     * @param configKey the configuration key
     * @param oldValue  the old value
     * @param newValue  the new value
     */
    void onConfigChange(String configKey, Object oldValue, Object newValue);
}
