/*
 * Lists rows read from the local herramientas table as swipeable rows, each revealing a hidden
 * panel when dragged from the right. The rows are loaded once by a background task that the
 * constructor starts, so the list stays empty until that task appends them on the UI thread.
 * openStates remembers for each position whether the row was left open, and each new row view
 * restores that state after layout. Tapping a row's text toggles its panel, while tapping the
 * panel passes the row's Vehicle to the OnItemClickListener.
 */
package com.renrefen.insae.tools;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.renrefen.insae.R;
import com.renrefen.insae.model.Vehicle;
import com.renrefen.insae.storage.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class ToolAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<Vehicle> tools;
    /**
     * Open flag per list position, written by the swipe callbacks and read when rows are drawn;
     * positions never swiped count as closed.
     */
    private HashMap<Integer, Boolean> openStates;
    private OnItemClickListener listener;

    public ToolAdapter(final Context context, OnItemClickListener listener) {
        this.context = context;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.tools = new ArrayList<Vehicle>();
        this.openStates = new HashMap<>();
        this.listener = listener;
        loadTools();
    }

    /**
     * Runs once, from the constructor, on the default executor. A null cursor yields no rows, but
     * the database helper is still closed.
     */
    private void loadTools() {
        AsyncTask<Object, Void, Object> loader = new AsyncTask<Object, Void, Object>() {
            @Override
            protected Object doInBackground(Object... objects) {
                // Rows are gathered apart and joined to the shown list on the UI thread.
                ArrayList<Vehicle> loaded = new ArrayList<Vehicle>();
                DatabaseHelper db = new DatabaseHelper(context);
                Cursor c = db.query("select id,info,t from herramientas");
                if(c!=null)
                {
                    while(c.moveToNext()) {
                        // Column 0 is id, 2 is t and 1 is info, passed to Vehicle in that order.
                        loaded.add(new Vehicle(c.getInt(0),c.getInt(2),c.getString(1)));
                    }
                    c.close();
                }
                db.close();
                return loaded;
            }

            @Override
            protected void onPostExecute(Object o) {
                tools.addAll((ArrayList<Vehicle>) o);
                // An empty result skips the refresh, since the list was already empty.
                if(tools.size()>0)
                    notifyDataSetChanged();
            }
        };
        loader.execute();
    }

    /**
     * Records whether the row at position is open, replacing any earlier value; called from the
     * swipe listener's onOpen and onClose.
     */
    private void setItemOpen(int position, boolean value)
    {
        synchronized (openStates) {
            openStates.remove(position);
            openStates.put(position, value);
        }
    }

    @Override
    public int getCount() {
        return tools.size();
    }

    @Override
    public Object getItem(int position) {
        return tools.get(position);
    }

    /**
     * Returns the database id, so item ids follow the stored rows and not their positions.
     */
    @Override
    public long getItemId(int position) {
        return tools.get(position).id;
    }

    /**
     * A fresh row is inflated on every call and convertView is not used, so the listeners set here
     * belong only to this view, its position and its Vehicle.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
            View vi = inflater.inflate(R.layout.row_herramienta, null);
            final Vehicle vehicle = tools.get(position);
            TextView text = vi.findViewById(R.id.text);
            text.setText(vehicle.getLabel());
            final SwipeLayout swipeLayout = vi.findViewById(R.id.swipelayout);
            swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);

            // bottom_wrapper is the panel revealed by a drag from the right edge, pulled out
            // beside the content in PullOut mode.
            swipeLayout.addDrag(SwipeLayout.DragEdge.Right, vi.findViewById(R.id.bottom_wrapper));

            vi.findViewById(R.id.bottom_wrapper).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public synchronized void onClick(View v) {
                    listener.onItemClick(vehicle);
                }
            });

            vi.findViewById(R.id.text).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    // A missing entry counts as closed, so the first tap on a row opens it with
                    // animation.
                    if(openStates.containsKey(position) && openStates.get(position)==true)
                        swipeLayout.close(true);
                    else
                        swipeLayout.open(true);
                }
            });

            swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener(){

                @Override
                public void onStartOpen(SwipeLayout swipeLayout) {

                }

                @Override
                public void onUpdate(SwipeLayout swipeLayout, int i, int i1) {

                }

                @Override
                public void onOpen(SwipeLayout layout) {
                    // Only fully opened and fully closed events update openStates; partial drags
                    // leave the stored flag as it was.
                    setItemOpen(position, true);
                }

                @Override
                public void onStartClose(SwipeLayout layout) {

                }

                @Override
                public void onClose(SwipeLayout layout) {
                    setItemOpen(position, false);
                }

                @Override
                public void onHandRelease(SwipeLayout swipeLayout, float v, float v1) {

                }
            });

            // restore the open/closed state remembered for this row
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // Runs after the current message, once the new row can be laid out; the first
                    // false argument skips the animation.
                    if(openStates.containsKey(position) && openStates.get(position)==true)
                    {
                        swipeLayout.open(false, false);
                    }
                    else
                    {
                        swipeLayout.close(false, false);
                    }
                }
            });

        return vi;
    }

    /**
     * Receives the Vehicle of the row whose revealed panel was tapped.
     */
    public interface OnItemClickListener
    {
        public void onItemClick(Vehicle vehicle);
    }
}
