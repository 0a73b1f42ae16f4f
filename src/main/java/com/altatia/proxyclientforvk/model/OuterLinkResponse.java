/*
 * Carries a single link string from a server response.
 */
package com.altatia.proxyclientforvk.model;

public class OuterLinkResponse {
    private String link;

    public String getLink() {
        return link;
    }
}
