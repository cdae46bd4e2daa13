/*
 * Screen for recording a clock-in or clock-out against a chosen site. On creation it asks the
 * server for the last clocking ("fichajes/last") and sets clockType to the opposite one, which
 * labels both buttons. A searchable list sets siteId, and that choice decides which button shows.
 * Either button posts "fichajes/fichar" with type, site and observations, and a reply with r == 1
 * sends the host to TOOLS. clockType and siteId are both -1 until known, and updateButtons does
 * nothing while clockType is -1, so no button appears before the last clocking arrives.
 */
package com.renrefen.insae.clocking;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renrefen.insae.ActionCallback;
import com.renrefen.insae.CallbackHost;
import com.renrefen.insae.R;
import com.renrefen.insae.components.ButtonQuestrial;
import com.renrefen.insae.components.ButtonSlide;
import com.renrefen.insae.components.EditQuestrial;
import com.renrefen.insae.components.TextQuestrial;
import com.renrefen.insae.confirmar.ObraAdapter;
import com.renrefen.insae.model.MenuItem;
import com.renrefen.insae.model.Site;
import com.renrefen.insae.net.ApiCallback;
import com.renrefen.insae.net.ApiClient;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ClockingFragment extends Fragment implements CallbackHost {
  /**
   * Host that receives navigation actions; it must be set through setListener before onCreate,
   * which calls it without a null check.
   */
  private ActionCallback callback;
  /**
   * 0 for an entry, 1 for an exit, -1 until the last clocking is known; for example a last
   * clocking with t = 1 gives 0 and the label "FICHAR ENTRADA".
   */
  private int clockType;
  /**
   * -1 means no site is chosen; it is sent as the "o" parameter as is.
   */
  private int siteId;
  private View loadingView;
  private ButtonSlide confirmButton;
  private ButtonQuestrial clockButton;
  private EditQuestrial observaciones;

  @Override
  public void setListener(ActionCallback callback) {
    this.callback = callback;
  }

  public boolean showsMenu() {
    return true;
  }

  /**
   * A single entry whose click sends BACK to the host, if one is set.
   */
  public ArrayList<MenuItem> getMenuItems() {
    ArrayList<MenuItem> items = new ArrayList<MenuItem>();
    items.add(new MenuItem(
        R.drawable.tools,
        R.string.back,
        new View.OnClickListener() {
          @Override
          public synchronized void onClick(View view) {
            if (callback != null) {
              callback.onAction(ActionCallback.BACK, null);
            }
          }
        }
    ));
    return items;
  }

  public static ClockingFragment newInstance(Bundle args) {
    ClockingFragment f = new ClockingFragment();
    f.setArguments(args);
    return f;
  }

  /**
   * Each change to the search text refilters the adapter. Choosing a site shows its description,
   * stores its id and shows the plain button. A null selection clears the text, resets siteId to
   * -1 and shows the slide control.
   */
  private void bindSearch(EditQuestrial search, ListView list, final View lobra, final TextQuestrial obra) {
    final ObraAdapter adapter = new ObraAdapter(
        getActivity(),
        new ObraAdapter.ObraSelectedListener() {
          @Override
          public void onItemSelected(Site site) {
            if (site == null) {
              obra.setText("");
              siteId = -1;
              updateButtons(true);
            } else {
              obra.setText(site.description);
              siteId = site.id;
              updateButtons(false);
            }
          }
        });
    list.setAdapter(adapter);
    search.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        adapter.setFilter(charSequence.toString());
      }

      @Override
      public void afterTextChanged(Editable editable) {}
    });
  }

  /**
   * Both buttons stay hidden while the request runs. A reply without "t", or a failed request,
   * sends the host to TOOLS instead of showing a button.
   */
  private void loadLastEntry(final View loading) {
    confirmButton.setVisibility(View.GONE);
    clockButton.setVisibility(View.GONE);
    ApiClient.fetchJson(getActivity(), "fichajes/last", Thread.MAX_PRIORITY, new ApiCallback() {
      @Override
      public void onFailure() {
        loading.setVisibility(View.VISIBLE);
        callback.onAction(ActionCallback.TOOLS, null);
      }

      @Override
      public void onSuccess(JSONObject result) {
        loading.setVisibility(View.GONE);
        if (result.has("t")) {
          try {
            // the next clocking is the opposite of the last one
            clockType = (result.getInt("t") == 1 ? 0 : 1);
            // A site picked before this reply arrived made updateButtons return early because
            // clockType was still -1, so the button choice is redone here from the current siteId.
            updateButtons(siteId == -1);
            confirmButton.setLabel(clockType == 1 ? "FICHAR SALIDA" : "FICHAR ENTRADA");
            clockButton.setText(clockType == 1 ? "FICHAR SALIDA" : "FICHAR ENTRADA");
          } catch (JSONException e) {}
        } else {
          callback.onAction(ActionCallback.TOOLS, null);
        }
      }

      @Override
      public void onStart() {
        loading.setVisibility(View.VISIBLE);
      }
    });
  }

  /**
   * Sends the current clockType, siteId and observation text. The slide control only shows while
   * siteId is -1, so a clocking sent from it carries "o" = -1. The loading view is shown on start
   * and hidden on any outcome.
   */
  private void sendClock() {
    JSONObject params = new JSONObject();
    try {
      params.put("tipo", clockType);
      params.put("o", siteId);
      params.put("obs", observaciones.getText().toString());
    } catch (JSONException e) {}
    ApiClient.postJson(getActivity(), "fichajes/fichar", params, Thread.MAX_PRIORITY, new ApiCallback() {
      @Override
      public void onFailure() {
        loadingView.setVisibility(View.GONE);
      }

      @Override
      public void onSuccess(JSONObject result) {
        loadingView.setVisibility(View.GONE);
        try {
          // Only r == 1 leaves the screen; any other value, or a missing "r", keeps the user here
          // with the loading view hidden.
          if (result.getInt("r") == 1) {
            if (callback != null) {
              callback.onAction(ActionCallback.TOOLS, null);
            }
          }
        } catch (JSONException e) {}
      }

      @Override
      public void onStart() {
        loadingView.setVisibility(View.VISIBLE);
      }
    });
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState
  ) {
    View root = inflater.inflate(R.layout.fragment_fichar, container, false);
    EditQuestrial search = root.findViewById(R.id.search);
    ListView list = root.findViewById(R.id.list);
    View lindobra = root.findViewById(R.id.lindobra);
    TextQuestrial obra = root.findViewById(R.id.obra);
    observaciones = root.findViewById(R.id.observaciones);
    loadingView = root.findViewById(R.id.loading);
    confirmButton = root.findViewById(R.id.confirm);
    // Both buttons start hidden; only updateButtons shows one, once the last clocking is known.
    confirmButton.setVisibility(View.GONE);
    clockButton = root.findViewById(R.id.fichar);
    clockButton.setVisibility(View.GONE);
    bindSearch(search, list, lindobra, obra);
    // Must come after both buttons are found, because it hides them and its reply relabels and
    // shows them.
    loadLastEntry(loadingView);
    // Both controls trigger the same request, so the slide and the tap send identical parameters.
    clockButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public synchronized void onClick(View view) {
        sendClock();
      }
    });
    confirmButton.setListener(new ButtonSlide.OnSlideListener() {
      @Override
      public void onSlideTriggered() {
        sendClock();
      }
    });
    return root;
  }

  /**
   * Does nothing until the last clocking is known; after that exactly one of the two buttons is
   * visible after each call; true shows the slide control and false the plain button.
   */
  private void updateButtons(boolean showSlide) {
    if (clockType == -1) return;
    if (showSlide) {
      confirmButton.setVisibility(View.VISIBLE);
      clockButton.setVisibility(View.GONE);
    } else {
      clockButton.setVisibility(View.VISIBLE);
      confirmButton.setVisibility(View.GONE);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set here so that onItemSelected and the reply to loadLastEntry start from the "nothing
    // known" state.
    siteId = -1;
    // -1 until the last clocking is known.
    clockType = -1;
    // The host must already be attached through setListener, since the call is not guarded.
    callback.onItemsChanged(showsMenu(), getMenuItems());
  }
}
