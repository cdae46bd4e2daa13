/*
 * Contract through which screens send navigation commands and menu changes to the activity that
 * hosts them. The constants are permission request codes and the command codes passed to onAction.
 */
package com.renrefen.insae;

import android.os.Bundle;

import java.util.ArrayList;

import com.renrefen.insae.model.MenuItem;

public interface ActionCallback {
    int REQUEST_CAMERA = 718;
    int REQUEST_PHONE_STATE = 719;
    int REQUEST_STORAGE = 720;
    int SCAN = 2;
    int CONFIRM = 5;
    int CLOCKING = 8;
    int OBSERVATIONS = 7;
    int TOOLS = 3;
    int TOOL_DETAIL = 4;
    int RESULT = 6;
    int BACK = 9;
    int LOGGED_IN = -1;
    void onAction(int command, Bundle extras);
    void onItemsChanged(boolean menuVisible, ArrayList<MenuItem> newItemList);
}
