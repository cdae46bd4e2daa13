/*
 * Screens implement this so the host activity can hand them its command listener before showing
 * them.
 */
package com.renrefen.insae;

public interface CallbackHost {
    void setListener(ActionCallback listener);
}
