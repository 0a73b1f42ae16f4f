/*
 * Pairs a profile with a map of cookie names to values, and identifies accounts by profile id
 * alone, so hash-based sets and maps treat two accounts with the same id as one.
 */
package com.altatia.proxyclientforvk.model;

import java.util.HashMap;

public class Account {
    private Profile profile;
    private HashMap<String, String> cookie;

    public Account(Profile profile, HashMap<String, String> cookie) {
        this.profile = profile;
        this.cookie = cookie;
    }

    public Profile getProfile() {
        return profile;
    }

    public HashMap<String, String> getCookie() {
        return cookie;
    }

    /**
     * Equal only when both sides have a profile and the ids match; an account without a profile is
     * never equal to anything, itself included.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Account
                && profile != null
                && (((Account) o).profile != null)
                && (((Account) o).profile.getId() == profile.getId());
    }

    /**
     * Hashes the id's decimal string so equal accounts hash alike; with no profile it falls back
     * to identity hashing.
     */
    @Override
    public int hashCode() {
        return profile != null
                ? String.valueOf(profile.getId()).hashCode()
                : super.hashCode();
    }
}
