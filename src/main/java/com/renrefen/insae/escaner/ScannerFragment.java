/*
 * Runs a camera barcode scanner inside a fragment and turns a scanned tool code into a TOOL_DETAIL
 * action for the host navigator. onCreateView publishes the menu, starts the camera and wires two
 * switches: one stops and restarts scanning, and the other toggles the flash. onPause stops the
 * camera. handleResult stops scanning for every result and restarts it only when no tool id was
 * read.
 */
package com.renrefen.insae.escaner;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.google.zxing.Result;

import com.renrefen.insae.ActionCallback;
import com.renrefen.insae.CallbackHost;
import com.renrefen.insae.R;
import com.renrefen.insae.model.MenuItem;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads codes whose text is a JSON object and forwards "h" and "t" to the navigator as TOOL_DETAIL.
 * Other codes are ignored and scanning continues.
 */
public class ScannerFragment extends Fragment implements ZXingScannerView.ResultHandler, CallbackHost {

    /**
     * Null until onCreateView runs, which is why onPause checks it.
     */
    private ZXingScannerView scanner;
    private ActionCallback navigator;

    /**
     * Stops the camera first. Both helpers register this fragment as the result handler, so
     * results after the next start come back here.
     */
    private synchronized void stopScanning() {
        scanner.stopCamera();
        scanner.setResultHandler(this);
    }
    private synchronized void startScanning() {
        scanner.setResultHandler(this);
        scanner.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (scanner != null) {
            scanner.stopCamera();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // navigator must be set through setListener before the view is built, or this throws.
        navigator.onItemsChanged(showsMenu(), getMenuItems());

        View scannerView = inflater.inflate(R.layout.content_main, container, false);
        scanner = scannerView.findViewById(R.id.scanner);

        ((SwitchButton) scannerView.findViewById(R.id.bscan)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    startScanning();
                } else {
                    stopScanning();
                }
            }
        });

        ((SwitchButton) scannerView.findViewById(R.id.flash)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                scanner.setFlash(isChecked);
            }
        });

        startScanning();
        return scannerView;
    }

    /**
     * Worked cases: {"a":1,"h":42,"t":2} gives TOOL_DETAIL with h 42 and t 2. The same code
     * without "t" gives t 0. Text that is not JSON, or that lacks "a", leaves toolId at -1, and
     * scanning resumes. Only the presence of "a" is checked, never its value.
     */
    @Override
    public void handleResult(Result result) {
        int toolId = -1;
        int kind = 0;
        JSONObject resultJson = null;

        try {
            resultJson = new JSONObject(result.getText());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (resultJson != null && resultJson.has("a") && resultJson.has("h")) {
            try {
                // A non-integer "h" keeps toolId at -1. A non-integer "t" after a valid "h" keeps
                // the tool id and leaves kind at 0.
                toolId = resultJson.getInt("h");
                if (resultJson.has("t")) {
                    kind = resultJson.getInt("t");
                }
            } catch (JSONException ignored) {}
        }

        stopScanning();

        // Since -1 marks a failed read, a code whose "h" is -1 also just resumes scanning. With a
        // valid id but no navigator, scanning stays stopped.
        if (toolId != -1) {
            if (navigator != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("h", toolId);
                bundle.putInt("t", kind);
                navigator.onAction(ActionCallback.TOOL_DETAIL, bundle);
            }
        } else {
            startScanning();
        }
    }

    @Override
    public void setListener(ActionCallback listener) {
        navigator = listener;
    }

    public boolean showsMenu() {
        return true;
    }

    /**
     * The one menu item sends TOOLS with a null bundle.
     */
    public ArrayList<MenuItem> getMenuItems() {
        ArrayList<MenuItem> menus = new ArrayList<>();
        menus.add(new MenuItem(R.drawable.tools, R.string.herramientas, new View.OnClickListener() {
            @Override
            public synchronized void onClick(View v) {
                if (navigator != null) {
                    navigator.onAction(ActionCallback.TOOLS, null);
                }
            }
        }));

        return menus;
    }
}
