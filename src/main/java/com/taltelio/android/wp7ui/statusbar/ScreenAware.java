/*
 * Contract for components that receive an enabled flag through setScreen.
 */
package com.taltelio.android.wp7ui.statusbar;

public interface ScreenAware {
    
    public void setScreen(boolean enabled);
}
