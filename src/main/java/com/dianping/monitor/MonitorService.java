/*
 * Declares a monitoring sink that records page-view entries, returns a command string by name, and
 * flushes.
 */
package com.dianping.monitor;

public interface MonitorService {

    public void pv(long pageKey, String nodeKey, int status, int jumpIndex, int cityIndex, int recordTime, int pv, int ping);

    public String getCommand(String name);
    
    public void flush();
}
