/*
 * Carries a proxy entry and an accompanying info object, each null when absent from the response.
 */
package com.altatia.proxyclientforvk.model;

public class RecommendedProxyResponse {
    private ProxyModel proxy;
    private InfoModel info;

    public ProxyModel getProxy() {
        return proxy;
    }

    public InfoModel getInfo() {
        return info;
    }
}
