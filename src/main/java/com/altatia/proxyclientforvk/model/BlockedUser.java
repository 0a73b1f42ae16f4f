/*
 * Exposes a read-only blocked flag, which stays false unless populated externally.
 */
package com.altatia.proxyclientforvk.model;

public class BlockedUser {
    private boolean blocked;

    public boolean isBlocked() {
        return blocked;
    }
}
