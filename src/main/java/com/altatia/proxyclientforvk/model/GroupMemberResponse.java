/*
 * Wraps an integer response in which only the value 1 counts as membership.
 */
package com.altatia.proxyclientforvk.model;

public class GroupMemberResponse {
    private int response;
    public boolean isMember() {
        return response == 1;
    }
}
