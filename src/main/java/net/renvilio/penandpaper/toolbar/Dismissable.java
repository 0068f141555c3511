/*
 * Lets the main activity hand itself to toolbar popups and close them.
 */
package net.renvilio.penandpaper.toolbar;

import net.renvilio.penandpaper.MainActivity;

public interface Dismissable {

    void setMainActivity(MainActivity mainActivity);

    boolean dismissPopupMessage();
}
