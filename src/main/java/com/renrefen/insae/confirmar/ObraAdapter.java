/*
 * Backs a searchable list of sites fetched from obras/search twenty at a time, where at most one
 * row can be chosen. setFilter empties the list and starts a new search. getView asks for the next
 * page when the last row is drawn. requestResults uses idle, hasMore and lastSearchCount to decide
 * whether a request may go out. Choosing or clearing a row through its swipe button reports to
 * ObraSelectedListener. Per-position open states restore each row's swipe after redraws.
 */
package com.renrefen.insae.confirmar;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeLayout;
import com.renrefen.insae.R;
import com.renrefen.insae.components.TextQuestrial;
import com.renrefen.insae.model.Site;
import com.renrefen.insae.net.ApiCallback;
import com.renrefen.insae.net.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObraAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Pages are appended in the order responses arrive. Only setFilter clears the list.
     */
    private ArrayList<Site> obras;
    private String filter;
    /**
     * Start time of the newest request. Each callback compares its own start time with it to drop
     * answers to a search that setFilter has replaced.
     */
    private long lastRequestTime;
    private Context context;
    /**
     * Swipe open state keyed by row position, not by site id.
     */
    private HashMap<Integer, Boolean> openStates;
    private ObraSelectedListener listener;
    /**
     * Size of obras when the last request was sent. setFilter sets it to -1, so the first page
     * always passes the size check.
     */
    private int lastSearchCount;
    /**
     * Becomes false when a page comes back empty, which stops further paging for this filter.
     */
    private boolean hasMore;
    /**
     * True when no request is outstanding.
     */
    private boolean idle;
    /**
     * Id of the chosen site, or -1 when none is chosen. setFilter does not reset it, so a choice
     * outlives a filter change.
     */
    private int selectedId;

    public ObraAdapter(Context context, ObraSelectedListener listener) {
        this.context = context;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
        obras = new ArrayList<>();
        openStates = new HashMap<>();
        lastRequestTime = -1;
        selectedId = -1;
        setFilter("");
    }

    /**
     * Worked case: after a first page of 20 sites, drawing row 19 finds obras.size() 20 against
     * lastSearchCount 0 and sends st 20. While that page is pending, idle is false. If the answer
     * adds nothing, the size still equals lastSearchCount, so the same offset is not asked for
     * again.
     */
    private synchronized void requestResults() {
        if (idle && hasMore && obras.size() != lastSearchCount) {
            idle = false;
            final long requestTime = System.currentTimeMillis();
            lastRequestTime = requestTime;
            lastSearchCount = obras.size();
            JSONObject params = new JSONObject();

            try {
                params.put("st", lastSearchCount);
                params.put("lm", 20);
                params.put("vs", this.filter);
            } catch (JSONException ignored) {}

            ApiClient.postJson(context, "obras/search", params, Thread.MAX_PRIORITY, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    try {
                        // A missing or non-integer "r", or a missing "l", skips the page but still
                        // falls through to idle = true below.
                        int result = data.getInt("r");
                        // Responses of an older search are dropped
                        if (result == 1 && lastRequestTime == requestTime) {
                            JSONArray obras = data.getJSONArray("l");
                            if (obras.length() > 0) {
                                for (int i = 0; i < obras.length(); i++) {
                                    ObraAdapter.this.obras.add(new Site(obras.getJSONObject(i)));
                                }

                                notifyDataSetChanged();
                            } else {
                                hasMore = false;
                            }
                        }
                    } catch (JSONException ignored) {}
                    // Reached on every success, including dropped or unreadable answers, so a
                    // later last-row draw can send a request.
                    idle = true;
                }

                @Override
                public void onFailure() {
                    // Marks the adapter idle and then calls requestResults, which sends a request
                    // only if its guard allows it.
                    idle = true;
                    requestResults();
                }

                @Override
                public void onStart() {}
            });
        }
    }

    private void setItemOpen(int position, boolean newValue) {
        openStates.remove(position);
        openStates.put(position, newValue);
    }

    /**
     * Calls with the same text do nothing. A new filter empties the list, so its first page is
     * requested at offset 0.
     */
    public void setFilter(String filter) {
        if (this.filter == null || !this.filter.equals(filter)) {
            lastSearchCount = -1;
            this.filter = filter;
            hasMore = true;
            idle = true;
            obras.clear();
            requestResults();
        }
    }

    public int getCount() {
        return obras == null ? 0 : obras.size();
    }

    public Object getItem(int i) {
        return obras.get(i);
    }

    /**
     * The site id doubles as the row id.
     */
    public long getItemId(int i) {
        return obras.get(i).id;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Showing the last row asks for the next page.
        if (position == obras.size() - 1) requestResults();
        View itemView = inflater.inflate(R.layout.row_obra, parent, false);

        final Site obra = obras.get(position);
        ((TextQuestrial) itemView.findViewById(R.id.des)).setText(obra.description);
        ((TextQuestrial) itemView.findViewById(R.id.dir)).setText(obra.address);

        TextQuestrial buttonsLayout = itemView.findViewById(R.id.bottom_wrapper);
        // Only the row whose site id equals selectedId is tinted and shows the remove label. Every
        // other row shows the choose label.
        if (obra.id == selectedId) {
            itemView.setBackgroundResource(R.color.colorAccenta);
            buttonsLayout.setText(context.getResources().getString(R.string.quitar));
        } else {
            itemView.setBackgroundResource(R.color.white);
            buttonsLayout.setText(context.getResources().getString(R.string.elegir));
        }

        final SwipeLayout swipe = itemView.findViewById(R.id.swipelayout);
        swipe.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipe.addDrag(SwipeLayout.DragEdge.Right, buttonsLayout);
        buttonsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(View v) {
                // Tapping the chosen row's button clears the choice and reports null. Tapping any
                // other row replaces the choice. The redraw then updates every row's tint and
                // label.
                if (selectedId == obra.id) {
                    selectedId = -1;
                    listener.onItemSelected(null);
                } else {
                    selectedId = obra.id;
                    listener.onItemSelected(obra);
                }
                notifyDataSetChanged();
            }
        });

        itemView.findViewById(R.id.content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row content toggles the swipe, based on the state that onOpen and
                // onClose recorded for this position.
                if (openStates.containsKey(position) && openStates.get(position)) {
                    swipe.close(true);
                } else {
                    swipe.open(true);
                }
            }
        });

        swipe.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float leftOffset, float topOffset) {
            }

            @Override
            public void onUpdate(SwipeLayout layout, int left, int top) {
            }

            // Records this position as true in openStates.
            @Override
            public void onOpen(SwipeLayout layout) {
                setItemOpen(position, true);
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
            }

            // Records this position as false in openStates.
            @Override
            public void onClose(SwipeLayout layout) {
                setItemOpen(position, false);
            }
        });

        // The saved state is applied on a later pass of this thread's message loop, after getView
        // has returned the row, with smooth animation off.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (openStates.containsKey(position) && openStates.get(position)) {
                    swipe.open(false, false);
                } else {
                    swipe.close(false, false);
                }
            }
        });

        return itemView;
    }

    /**
     * Receives the newly chosen Site, or null when the current choice is cleared.
     */
    public interface ObraSelectedListener {
        void onItemSelected(Site obra);
    }
}
