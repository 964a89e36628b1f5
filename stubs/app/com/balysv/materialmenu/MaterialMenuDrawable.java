/*
 * Stand-in for com.balysv.materialmenu.MaterialMenuDrawable, an animated menu icon library that no
 * registry serves. The app uses only its IconState, the states the toolbar icon can show.
 */
package com.balysv.materialmenu;

public class MaterialMenuDrawable {

    public enum IconState {
        BURGER, ARROW, X, CHECK
    }
}
