package com.altatia.proxyclientforvk.ui;

import com.altatia.proxyclientforvk.R;

/**
 * Lets the user pick the users' chat or the people feed.
 */
public class ChatDialog extends ButtonsDialog {
    @Override
    protected int getLayout() {
        return R.layout.dialog_chat;
    }
}
