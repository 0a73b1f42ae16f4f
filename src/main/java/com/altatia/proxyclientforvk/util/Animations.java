package com.altatia.proxyclientforvk.util;

import android.animation.LayoutTransition;
import android.view.ViewGroup;

public class Animations {

    /**
     * Animates children appearing, disappearing and changing size in the group.
     */
    public static void animateLayout(ViewGroup viewGroup) {
        LayoutTransition transition = new LayoutTransition();
        transition.enableTransitionType(LayoutTransition.CHANGING);
        viewGroup.setLayoutTransition(transition);
    }
}
