package com.renrefen.insae;

import android.os.Bundle;

import java.util.ArrayList;

import com.renrefen.insae.model.MenuItem;

/**
 * Command and permission request codes shared by the activity and its fragments. The REQUEST_*
 * values must stay distinct from each other.
 */
public interface ActionCallback {
    int REQUEST_CAMERA = 718;
    int REQUEST_PHONE_STATE = 719;
    int REQUEST_STORAGE = 720;
    int SCAN = 2;
    int SETTINGS = 5;
    int ITEM_LIST = 8;
    int ITEM_DETAIL = 7;
    int TOOL = 3;
    int TOOL_DETAIL = 4;
    int RESULT = 6;
    int BACK = 9;
    int LOGIN_DATA = -1;
    void onAction(int command, Bundle extras);
    void onItemsChanged(boolean menuVisible, ArrayList<MenuItem> newItemList);
}
