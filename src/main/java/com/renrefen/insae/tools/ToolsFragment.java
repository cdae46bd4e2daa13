/*
 * Shows the stored tools in a list and routes user actions to the ActionCallback given through
 * setListener. When its view is created it publishes its menu entries to that callback. Tapping a
 * row's panel then sends TOOL_DETAIL with the row's id and kind, and the two menu entries send
 * SCAN and CLOCKING.
 */
package com.renrefen.insae.tools;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renrefen.insae.ActionCallback;
import com.renrefen.insae.CallbackHost;
import com.renrefen.insae.R;
import com.renrefen.insae.model.MenuItem;
import com.renrefen.insae.model.Vehicle;

import java.util.ArrayList;

public class ToolsFragment extends Fragment implements CallbackHost {
    private ActionCallback navigator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setListener must have been called before the view is created, because navigator is used
        // here without a null check.
        navigator.onItemsChanged(showsMenu(), getMenuItems());

        View view = inflater.inflate(R.layout.herramientas,container,false);
        ListView lv = view.findViewById(R.id.list);
        ToolAdapter adapter = new ToolAdapter(getActivity(), new ToolAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Vehicle vehicle) {
                // Detail arguments: "a" is false, "h" is the Vehicle id and "t" is its kind.
                Bundle args = new Bundle();
                args.putBoolean("a",false);
                args.putInt("h",vehicle.id);
                args.putInt("t",vehicle.kind);
                navigator.onAction(ActionCallback.TOOL_DETAIL, args);
            }
        });
        lv.setAdapter(adapter);
        return view;
    }

    @Override
    public void setListener(ActionCallback actionCallback) {
        navigator = actionCallback;
    }

    public boolean showsMenu() {
        return true;
    }

    /**
     * Builds a new list of two entries on each call; their click handlers check navigator for
     * null, so a tap before setListener does nothing.
     */
    public ArrayList<MenuItem> getMenuItems() {
        ArrayList<MenuItem> items = new ArrayList<MenuItem>();
        items.add(new MenuItem(R.drawable.qr, R.string.scanear, new View.OnClickListener() {
            @Override
            public synchronized void onClick(View v) {

                if(navigator!=null)
                    navigator.onAction(ActionCallback.SCAN, null);//emplazar escaneo
            }
        }));
        items.add(new MenuItem(R.drawable.notes, R.string.fichar, new View.OnClickListener() {
            @Override
            public synchronized void onClick(View v) {

                if(navigator!=null)
                    navigator.onAction(ActionCallback.CLOCKING, null);
            }
        }));
        return items;
    }
}
