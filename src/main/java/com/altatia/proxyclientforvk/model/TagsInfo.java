/*
 * Snapshot of a profile's id and display name together with VIP and pro flags; with a null profile
 * the id stays 0 and the name null.
 */
package com.altatia.proxyclientforvk.model;

public class TagsInfo {
    private long id;
    private String name;
    private boolean vipUser;
    private boolean proUser;


    public TagsInfo (Profile profile, boolean vipUser, boolean proUser){
        if (profile != null) {
            this.id = profile.getId();
            this.name = profile.getName();
        }
        this.vipUser = vipUser;
        this.proUser = proUser;

    }
}
