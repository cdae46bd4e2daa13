package com.renrefen.insae.observaciones;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrefen.insae.ActionCallback;
import com.renrefen.insae.CallbackHost;
import com.renrefen.insae.R;
import com.renrefen.insae.model.MenuItem;
import com.renrefen.insae.model.Vehicle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the observations stored under "los" in the vehicle read from the arguments key "h".
 */
public class ObservacionesFragment extends Fragment implements CallbackHost {
    private ActionCallback navigator;
    private Vehicle tool;
    private RecyclerView list;
    private View progressView;

    /**
     * Builds a new adapter on each call. The progress view is hidden only here, once there is an
     * array to show.
     */
    private void showObservations(JSONArray observaciones) {
        final ObservacionesAdapter adapter = new ObservacionesAdapter(getActivity(), observaciones);
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        list.setAdapter(adapter);
        progressView.setVisibility(View.GONE);
    }

    private void loadObservations() {
        // Without a "los" array nothing hides the progress view, so it stays visible over an empty
        // list.
        if (tool.data != null && tool.data.has("los")) {
            try {
                JSONArray observaciones = tool.data.getJSONArray("los");
                if (observaciones != null) {
                    showObservations(observaciones);
                }
            } catch (JSONException ignored) {}
        }
    }

    /**
     * The bundle must carry the vehicle under "h", which onCreate reads back before the view is
     * built.
     */
    public static ObservacionesFragment newInstance(Bundle data) {
        ObservacionesFragment observacionesFragment = new ObservacionesFragment();
        observacionesFragment.setArguments(data);
        return observacionesFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_observaciones, container, false);

        progressView = fragmentView.findViewById(R.id.pprogress);
        progressView.setVisibility(View.VISIBLE);

        list = fragmentView.findViewById(R.id.list);
        // This needs the tool from onCreate and the list and progress view found above, so it must
        // stay after them.
        loadObservations();

        return fragmentView;

    }

    @Override
    public void setListener(ActionCallback listener) {
        navigator = listener;
    }

    public boolean showsMenu() {
        return true;
    }

    public ArrayList<MenuItem> getMenuItems() {
        ArrayList<MenuItem> menus = new ArrayList<>();
        menus.add(new MenuItem(R.drawable.tools, R.string.back, new View.OnClickListener() {
            @Override
            public synchronized void onClick(View v) {
                if (navigator != null) {
                    // This is the same RESULT that the back item of ConfirmarFragment
                    // sends.
                    navigator.onAction(ActionCallback.RESULT, null);
                }
            }
        }));

        return menus;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setListener must have been called before this point, or the call below throws on a null
        // navigator.
        tool = getArguments().getParcelable("h");
        navigator.onItemsChanged(showsMenu(), getMenuItems());
    }
}
