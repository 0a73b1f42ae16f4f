package com.altatia.proxyclientforvk.ui;

import com.altatia.proxyclientforvk.R;

/**
 * Offers a person's profile or a message to them.
 */
public class ProfileClickDialog extends ButtonsDialog {
    @Override
    protected int getLayout() {
        return R.layout.dialog_profile_click;
    }
}
