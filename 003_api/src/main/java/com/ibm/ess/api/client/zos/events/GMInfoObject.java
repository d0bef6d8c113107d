package com.ibm.ess.api.client.zos.events;

/**
 *
 * Used to bundle information pertaining to a event.
 *
 *
 */
public class GMInfoObject {
    /**
     * Package-private, so classes in this package can write these fields directly. The getters
     * only read them.
     */
    String essName;
    int lss;
    int ssid;
    public GMInfoObject(String essName, int lss, int ssid) {
        this.essName = essName;
        this.lss = lss;
        this.ssid = ssid;
    }
    
    
    /**
     * @return the essName
     */
    public String getESSName() {
        return essName;
    }
    /**
     * @return the lss
     */
    public int getLss() {
        return lss;
    }
    /**
     * @return the ssid
     */
    public int getSSID() {
        return ssid;
    }
}
