/*
 * Single-method callback through which loading code hands over a finished Profile.
 */
package com.altatia.proxyclientforvk;

import com.altatia.proxyclientforvk.model.Profile;

public interface OnProfileLoadedListener {
    void onProfileLoaded(Profile profile);
}
