/*
 * Base for title-less dialog fragments that differ only in layout: a subclass names its layout,
 * and the listener set beforehand is attached to each child of the layout's root when the view is
 * built.
 */
package com.altatia.proxyclientforvk.ui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A dialog of buttons whose clicks all go to one listener, which tells them apart by id.
 */
public abstract class ButtonsDialog extends DialogFragment {

    /**
     * Read once in onCreateView, so setting it after the view exists changes nothing already
     * shown.
     */
    private View.OnClickListener onClickListener;

    protected abstract int getLayout();

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The root is cast to ViewGroup, so the layout's root must be one; only its direct
        // children get the listener, not nested views.
        ViewGroup v = (ViewGroup) inflater.inflate(getLayout(), container, false);
        for (int i = 0; i < v.getChildCount(); i++)
            v.getChildAt(i).setOnClickListener(onClickListener);
        return v;
    }
}
