/*
 * Builds the screen that confirms a tool action through a host navigator. onCreate reads the tool,
 * the take flag and the incidence from the arguments and publishes one back menu item.
 * onCreateView wires an obra picker, an observation field and a slide button. Sliding sends one
 * JSON request with all the collected values and shows a loading view until the request ends. Of
 * its outcomes, only a response with r equal to 1 reaches the navigator.
 */
package com.renrefen.insae.confirmar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renrefen.insae.ActionCallback;
import com.renrefen.insae.CallbackHost;
import com.renrefen.insae.R;
import com.renrefen.insae.components.ButtonSlide;
import com.renrefen.insae.components.EditQuestrial;
import com.renrefen.insae.components.TextQuestrial;
import com.renrefen.insae.model.MenuItem;
import com.renrefen.insae.model.Site;
import com.renrefen.insae.model.Vehicle;
import com.renrefen.insae.net.ApiCallback;
import com.renrefen.insae.net.ApiClient;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the chosen obra and the observation text, then posts them to "logs/save". A response
 * with "r" equal to 1 sends RESULT carrying the take flag.
 */
public class ConfirmarFragment extends Fragment implements CallbackHost {
    /**
     * Set by setListener. onCreate calls it without a null check, while the later callbacks check
     * it for null first.
     */
    private ActionCallback navigator;
    private Vehicle tool;
    /**
     * Read from argument "a" and sent back unchanged as "a", both in the save request and in the
     * RESULT bundle. A value of 0 hides the obra picker.
     */
    private int take;
    /**
     * Read from argument "i" and only forwarded as "inc" in the save request.
     */
    private int incidence;
    /**
     * Id of the chosen Site, or -1 when none is chosen. The adapter callback keeps it in step with
     * the obra text field.
     */
    private int selectedObra;

    /**
     * When take is 0 (a return), or "a" is absent so that Bundle.getInt gives 0, the obra picker
     * is hidden and selectedObra stays -1.
     */
    private void setupSearch(final EditQuestrial search, ListView list, View lindobra, final TextQuestrial obraField) {
        if (take == 0) {
            list.setVisibility(View.GONE);
            search.setVisibility(View.GONE);
            lindobra.setVisibility(View.GONE);
        }  else {
            // Building the adapter already starts the first search, because its constructor calls
            // setFilter with an empty string.
            final ObraAdapter adapter = new ObraAdapter(getActivity(), new ObraAdapter.ObraSelectedListener() {
                @Override
                public void onItemSelected(Site selected) {
                    // A null Site means the user cleared the current choice by tapping the
                    // selected row's button again.
                    if (selected == null) {
                        obraField.setText("");
                        selectedObra = -1;
                    } else {
                        obraField.setText(selected.description);
                        selectedObra = selected.id;
                    }
                }
            });

            list.setAdapter(adapter);
            search.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each edit restarts the search from the first page. setFilter ignores text
                    // that equals the current filter.
                    adapter.setFilter(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });
        }
    }

    /**
     * The bundle must hold the Vehicle under "tool" and may hold ints "a" and "i", which read as 0
     * when absent.
     */
    public static ConfirmarFragment newInstance(Bundle data) {
        ConfirmarFragment confirmarFragment = new ConfirmarFragment();
        confirmarFragment.setArguments(data);
        return confirmarFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_confirmar, container, false);
        final EditQuestrial search = fragmentView.findViewById(R.id.search);
        ListView list = fragmentView.findViewById(R.id.list);
        View lindobra = fragmentView.findViewById(R.id.lindobra);

        final TextQuestrial obraField = fragmentView.findViewById(R.id.obra);

        // This must run after onCreate, because it reads take set there.
        setupSearch(search, list, lindobra, obraField);

        final EditQuestrial observaciones = fragmentView.findViewById(R.id.observaciones);
        final View loading = fragmentView.findViewById(R.id.loading);

        final ButtonSlide confirmButton = fragmentView.findViewById(R.id.confirm);
        confirmButton.setListener(new ButtonSlide.OnSlideListener() {
            @Override
            public void onSlideTriggered() {
                // Worked case: a return (take 0) sends "o" as -1, because the picker was hidden
                // and selectedObra kept the value set in onCreate.
                JSONObject params = new JSONObject();

                try {
                    params.put("h", tool.id);
                    params.put("o", selectedObra);
                    params.put("obs", observaciones.getText().toString());
                    params.put("a", take);
                    params.put("inc", incidence);
                    params.put("tipo", tool.kind);

                } catch (JSONException ignored) {}

                ApiClient.postJson(getActivity(), "logs/save", params, Thread.MAX_PRIORITY, new ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        Log.e("json result", data.toString());
                        loading.setVisibility(View.GONE);

                        try {
                            // A response without an integer "r", or with any other value, leaves
                            // the screen as it is, with only the loading view hidden.
                            if (data.getInt("r") == 1) {
                                if (navigator != null) {
                                    // This Bundle shadows the JSON params of the enclosing method
                                    // and carries only the take flag.
                                    Bundle params = new Bundle();
                                    params.putInt("a", take);

                                    navigator.onAction(ActionCallback.RESULT, params);
                                }
                            }
                        } catch (JSONException ignored) {}
                    }

                    @Override
                    public void onFailure() {
                        // A failed save only hides the loading view. Nothing is retried or
                        // reported to the navigator.
                        loading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onStart() {
                        loading.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        return fragmentView;
    }

    @Override
    public void setListener(ActionCallback listener) {
        navigator = listener;
    }

    public boolean showsMenu() {
        return true;
    }

    /**
     * Offers one back item. It sends RESULT with a null bundle, unlike a successful save, which
     * sends a bundle with the take flag.
     */
    public ArrayList<MenuItem> getMenuItems() {
        ArrayList<MenuItem> menus = new ArrayList<>();
        menus.add(new MenuItem(R.drawable.tools, R.string.back, new View.OnClickListener() {
            @Override
            public synchronized void onClick(View v) {
                if (navigator != null) {
                    navigator.onAction(ActionCallback.RESULT, null);
                }
            }
        }));

        return menus;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null, so the fragment has to be built through newInstance or
        // given arguments some other way.
        tool = getArguments().getParcelable("tool");
        take = getArguments().getInt("a");
        incidence = getArguments().getInt("i");
        // No obra is chosen at the start, and -1 is what the save request sends when none is
        // picked.
        selectedObra = -1;
        // navigator must already be set through setListener, or this throws.
        navigator.onItemsChanged(showsMenu(), getMenuItems());
    }
}
