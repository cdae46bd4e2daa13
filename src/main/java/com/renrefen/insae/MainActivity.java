/*
 * Hosts the app's screens in one container and routes their commands. Each screen receives the
 * callback through CallbackHost, and its onAction calls land in handleAction, which pushes a
 * back-stack screen, replaces the current one or records login. Screens publish their slide-up
 * menu through onItemsChanged, which rebuilds the option rows and remembers the previous list so
 * back can restore it. Startup first gets the phone-state permission, reads a device id into the
 * static deviceId and then shows the login screen. The scanner likewise waits for camera and then
 * storage permission, resuming from onRequestPermissionsResult.
 */
package com.renrefen.insae;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrefen.insae.components.ButtonSlide;
import com.renrefen.insae.components.TextQuestrial;
import com.renrefen.insae.confirmar.ConfirmarFragment;
import com.renrefen.insae.confirmar.ToolDetailFragment;
import com.renrefen.insae.clocking.ClockingFragment;
import com.renrefen.insae.login.LoginFragment;
import com.renrefen.insae.escaner.ScannerFragment;
import com.renrefen.insae.model.MenuItem;
import com.renrefen.insae.observaciones.ObservacionesFragment;
import com.renrefen.insae.tools.ToolsFragment;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
    /**
     * Single-permission arrays for requestPermissions; each request carries its own code from
     * ActionCallback so onRequestPermissionsResult can resume the matching flow.
     */
    private static final String[] cameraPermissions = {"android.permission.CAMERA"};

    private static final String[] storagePermissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};

    private static final String[] phoneStatePermissions = {"android.permission.READ_PHONE_STATE"};
    private LayoutInflater inflater;
    private LinearLayout optionsContainer;
    private SlidingUpPanelLayout slidingLayout;
    private View menuButton;
    private TextQuestrial titleView;
    /**
     * Menu list currently shown; previousItems holds the list it replaced, only one level deep, so
     * goBack can restore it after popping a pushed screen.
     */
    private ArrayList<MenuItem> items;
    private ArrayList<MenuItem> previousItems;
    /**
     * Last tool detail screen created by showTool; RESULT hands data to it and re-reads its menu.
     */
    private ToolDetailFragment toolDetail;
    /**
     * Set only by LOGGED_IN; while false, the scanner menu option is hidden and back falls
     * through to the default activity behaviour.
     */
    private boolean loggedIn;
    /**
     * Null until requestDeviceId succeeds, then the SIM serial number, or ANDROID_ID when no
     * serial is reported.
     */
    public static String deviceId;
    /**
     * Handed to every screen through CallbackHost; it only forwards to the activity's own methods.
     */
    private ActionCallback callback = new ActionCallback() {
        @Override
        public void onAction(int command, Bundle extras) {
            MainActivity.this.handleAction(command, extras);
        }

        @Override
        public void onItemsChanged(boolean visible, ArrayList<MenuItem> items) {
            MainActivity.this.updateItems(visible, items);
        }
    };

    /**
     * Maps each command code to a screen change; any other code, such as the permission request
     * codes, falls through the switch and is ignored.
     */
    private void handleAction(int command, Bundle extras) {
        switch (command) {
            case ActionCallback.BACK:
                goBack();
                break;
            case ActionCallback.TOOLS:
                showTools();
                break;
            case ActionCallback.TOOL_DETAIL:
                showTool(extras);
                break;
            case ActionCallback.SCAN:
                showScanner();
                break;
            case ActionCallback.OBSERVATIONS:
                showObservations(extras);
                break;
            case ActionCallback.CLOCKING:
                showClocking(extras);
                break;
            case ActionCallback.CONFIRM:
                showConfirm(extras);
                break;
            case ActionCallback.RESULT:
                showResult(extras);
                break;
            case ActionCallback.LOGGED_IN:
                // Menu rows already built are not rebuilt here, so the scanner option appears only
                // after the next updateItems call.
                loggedIn = true;
                // Posting through runOnUiThread lets LOGGED_IN be sent from any thread while the
                // view is only touched on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.indlock).setVisibility(View.GONE);
                    }
                });
                break;
        }
    }

    /**
     * Pops the topmost pushed screen, if any, then gives the result to the tool detail screen and
     * shows its menu again. popBackStack is queued, so the popped screen is still attached while
     * the following lines run.
     */
    private void showResult(Bundle result) {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) getSupportFragmentManager().popBackStack();
        // toolDetail is only set by showTool; a result goes to it only while it is still shown.
        if (result != null && toolDetail != null && toolDetail.isAdded()) toolDetail.handleResult(result);
        // The catch covers only a null toolDetail in this menu refresh.
        try {
            updateItems(toolDetail.showsMenu(), toolDetail.getMenuItems());
        } catch (NullPointerException e) {
            // no tool detail screen shown yet
        }
    }

    /**
     * Builds one menu row. The scanner row, recognised by its qr icon, is dropped until login.
     */
    private void addOption(final MenuItem item) {
        if (!loggedIn && item.icon == R.drawable.qr) return;
        View v = inflater.inflate(R.layout.row_option_menu, optionsContainer, false);
        item.bindTo(v);
        ((TextView) v.findViewById(R.id.text)).setText(item.title);
        ((ImageView) v.findViewById(R.id.icon)).setImageResource(item.icon);
        // An item without its own listener gets a default chosen by icon: qr opens the scanner and
        // tools opens the tool list; any other icon only collapses the panel.
        View.OnClickListener l = item.listener;
        if (l == null) {
            l = new View.OnClickListener() {
                @Override
                public synchronized void onClick(View v) {
                    if (item.icon == R.drawable.qr) {
                        showScanner();
                    } else if (item.icon == R.drawable.tools) {
                        showTools();
                    }
                    slidingLayout.setPanelState(PanelState.COLLAPSED);
                }
            };
        }
        v.setOnClickListener(l);
        optionsContainer.addView(v);
    }

    /**
     * With a null list it clears every row but still shows or hides the menu button. Because
     * goBack also comes through here, backing out twice swaps between the last two lists instead
     * of walking further back.
     */
    private void updateItems(boolean visible, ArrayList<MenuItem> items) {
        previousItems = this.items;
        this.items = items;
        hideKeyboardAndCollapse();
        if (visible) {
            menuButton.setVisibility(View.VISIBLE);
        } else {
            menuButton.setVisibility(View.GONE);
        }
        optionsContainer.removeAllViews();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                addOption(items.get(i));
            }
        }
    }

    /**
     * checkSelfPermission exists from API 23. Callers check SDK_INT first, or run only after
     * requestPermissions, which also needs API 23.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasPermission(String permission) {
        return checkSelfPermission(permission) ==
                PackageManager.PERMISSION_GRANTED;
    }

    private void showClocking(Bundle args) {
        pushFragment(ClockingFragment.newInstance(args));
    }

    /**
     * Adds the screen on top of the current one with a back-stack entry, so back or BACK pops it
     * and reveals the screen beneath. The listener is set before commit so it is in place when the
     * screen attaches, and the cast throws if the fragment does not implement CallbackHost.
     */
    private void pushFragment(Fragment f) {
        ((CallbackHost) f).setListener(callback);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        transaction.add(R.id.mainlayout, f);
        transaction.commit();
        hideKeyboardAndCollapse();
    }

    private void showObservations(Bundle args) {
        pushFragment(ObservacionesFragment.newInstance(args));
    }

    /**
     * Replaces the current screen without a back-stack entry; used for top-level screens that back
     * should not return to. A server reply may ask for it while the app is away, after its state
     * was saved, so the change is made even then.
     */
    private void replaceFragment(Fragment f) {
        ((CallbackHost) f).setListener(callback);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.mainlayout, f);
        transaction.commitAllowingStateLoss();
        hideKeyboardAndCollapse();
    }

    private void showConfirm(Bundle args) {

        pushFragment(ConfirmarFragment.newInstance(args));
    }

    /**
     * Reads the integer extras "h" and "t"; a Bundle without them yields 0 for each.
     */
    private void showTool(Bundle args) {
        toolDetail = ToolDetailFragment.newInstance(args.getInt("h"), args.getInt("t"));
        replaceFragment(toolDetail);
        titleView.setText(R.string.tool);
    }

    /**
     * With pushed screens, it pops one and restores the previous menu. With none, it shows the
     * tool list, so once logged in, back never leaves the app.
     */
    private void goBack() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            if (previousItems != null) {
                try {
                    updateItems(true, previousItems);
                } catch (NullPointerException e) {

                }
            }
        } else {
            showTools();
        }
    }


    private boolean hasCameraPermission() {
        return hasPermission(Manifest.permission.CAMERA);
    }

    private boolean hasStoragePermission() {
        return hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private boolean hasPhoneStatePermission() {
        return hasPermission(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * The keyboard can only be hidden through a focused view's window token, so that step is
     * skipped without focus; the panel collapses either way.
     */
    private void hideKeyboardAndCollapse() {
        View v = getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        slidingLayout.setPanelState(PanelState.COLLAPSED);
    }


    private void exitApp() {
        finish();
    }

    /**
     * Runs at startup and on each tap of the lock view. On API 23 and up without the permission it
     * only asks, and onRequestPermissionsResult calls back here once it is granted. Below 23 the
     * else branch reads the id directly.
     */
    private void requestDeviceId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasPhoneStatePermission()) {
            requestPermissions(phoneStatePermissions, ActionCallback.REQUEST_PHONE_STATE);
        } else {
            TelephonyManager tpm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // If the permission is still missing, it returns with no id and no login screen, and
            // the lock view stays as it was.
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE) !=
                    PackageManager.PERMISSION_GRANTED) {
                return;
            }
            deviceId = tpm.getSimSerialNumber();
            if (deviceId == null)
                deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            replaceFragment(new LoginFragment());
            titleView.setText(R.string.app_name);
        }
    }

    /**
     * Camera is required first, then storage. Each missing permission triggers one request and a
     * return, and a grant re-enters here to check the next. Example on API 23 with neither
     * granted: camera request, grant, re-entry, storage request, grant, re-entry, scanner shown.
     */
    private void showScanner() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasCameraPermission()) {
            requestPermissions(cameraPermissions, ActionCallback.REQUEST_CAMERA);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasStoragePermission()) {
            requestPermissions(storagePermissions, ActionCallback.REQUEST_STORAGE);
        } else {
            replaceFragment(new ScannerFragment());
            titleView.setText(R.string.scanner);
        }
    }

    private void showTools() {
        replaceFragment(new ToolsFragment());
        titleView.setText(R.string.toolsm);

    }

    /**
     * Before login the default handling applies; after it, back is routed through goBack.
     */
    @Override
    public void onBackPressed() {
        if (!loggedIn) {
            super.onBackPressed();
        } else {
            goBack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Reset on every creation, so a recreated activity starts at the login flow again.
        loggedIn = false;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        menuButton = findViewById(R.id.bmenu);
        titleView = toolbar.findViewById(R.id.title);
        slidingLayout = findViewById(R.id.sliding_layout);
        optionsContainer = findViewById(R.id.options);
        final ButtonSlide outButton = findViewById(R.id.out);
        outButton.setListener(new ButtonSlide.OnSlideListener() {
            @Override
            public void onSlideTriggered() {
                exitApp();
            }
        });
        // ANCHORED counts as open, so a tap in that state collapses the panel rather than
        // expanding it.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(View v) {
                if (slidingLayout.getPanelState() != PanelState.EXPANDED &&
                        slidingLayout.getPanelState() != PanelState.ANCHORED) {
                    slidingLayout.setPanelState(PanelState.EXPANDED);
                } else {
                    slidingLayout.setPanelState(PanelState.COLLAPSED);
                }
            }
        });
        slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
                // Closes any half-swiped exit button whenever the panel collapses, so it is shut
                // again when the panel next opens.
                if (newState == PanelState.COLLAPSED) {
                    outButton.close();
                }
            }
        });

        // Tapping the lock view retries the device-id step, for example after the phone-state
        // permission was refused.
        findViewById(R.id.indlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(View v) {
                requestDeviceId();
            }
        });
        requestDeviceId();
    }


    /**
     * Permission state is checked again instead of reading grantResults; on a refusal a message is
     * shown and the flow stops until the user starts it again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case ActionCallback.REQUEST_CAMERA:
                if (hasCameraPermission()) {
                    showScanner();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.nocamera), Toast.LENGTH_LONG).show();
                }
                break;
            case ActionCallback.REQUEST_STORAGE:
                if (hasStoragePermission()) {
                    showScanner();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.nostorage), Toast.LENGTH_LONG).show();
                }
                break;
            case ActionCallback.REQUEST_PHONE_STATE:
                if (hasPhoneStatePermission()) {
                    requestDeviceId();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.nophonestate), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
