package com.prireria.logic.interfaces;

/**
 * Notify Activity that := deactivated
 */
public interface IlistenDeactivate
{
    /**
     * Asks the activity to show the deactivated popup.
     */
    void showDeactivatedPopup();
}
