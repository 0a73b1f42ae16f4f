/*
 * Read-only holder for one proxy's IP address, port number and country, with getters only.
 */
package com.altatia.proxyclientforvk.model;

public class ProxyModel {
    private String ip;
    private int port;
    private String country;

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getCountry() {
        return country;
    }
}
