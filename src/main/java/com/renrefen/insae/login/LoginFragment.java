/*
 * Login screen that identifies the device by MainActivity.deviceId. Tapping the login button hides
 * it, shows a status text and posts {"tl": deviceId} to "logintl". Any reply brings the button
 * back. A reply with r == 1 tells the host LOGGED_IN and then asks for TOOLS; any other reply, or
 * a failed request, shows an error dialog. The screen has no menu, so the host is told false with
 * null items.
 */
package com.renrefen.insae.login;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrefen.insae.ActionCallback;
import com.renrefen.insae.CallbackHost;
import com.renrefen.insae.MainActivity;
import com.renrefen.insae.R;
import com.renrefen.insae.components.TextQuestrial;
import com.renrefen.insae.model.MenuItem;
import com.renrefen.insae.net.ApiCallback;
import com.renrefen.insae.net.ApiClient;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment implements CallbackHost {
  private ActionCallback callback;

  @Override
  public void setListener(ActionCallback callback) {
    this.callback = callback;
  }

  public boolean showsMenu() {
    return false;
  }

  public ArrayList<MenuItem> getMenuItems() {
    return null;
  }

  /**
   * Builds a dialog with the given string resource and a single close button whose handler does
   * nothing beyond letting the dialog close.
   */
  private void showError(int message) {
    // A reply that comes after the screen was left has no activity to show the error in.
    if (getActivity() == null) return;
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(message);
    builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {}
    });
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Both helpers skip the call when no host is set.
   */
  private void navigateHome() {
    if (callback != null) {
      callback.onAction(ActionCallback.TOOLS, null);
    }
  }

  private void signalDone() {
    if (callback != null) {
      callback.onAction(ActionCallback.LOGGED_IN, null);
    }
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState
  ) {
    // Tells the host to hide its menu; the host must be set before the view is created, as this
    // call is not guarded.
    callback.onItemsChanged(showsMenu(), getMenuItems());
    final View root = inflater.inflate(R.layout.login, container, false);
    TextQuestrial sim = root.findViewById(R.id.sim);
    sim.setText("SIM: " + MainActivity.deviceId);
    root.findViewById(R.id.blogin).setOnClickListener(new View.OnClickListener() {
      @Override
      public synchronized void onClick(View view) {
        // Hiding the button while the request runs keeps a second tap from sending another login.
        root.findViewById(R.id.blogin).setVisibility(View.GONE);
        root.findViewById(R.id.textstatus).setVisibility(View.VISIBLE);
        JSONObject params = new JSONObject();
        try {
          params.put("tl", MainActivity.deviceId);
        } catch (JSONException e) {}
        ApiClient.postJson(getActivity(), "logintl", params, Thread.MAX_PRIORITY, new ApiCallback() {
          @Override
          public void onFailure() {
            root.findViewById(R.id.blogin).setVisibility(View.VISIBLE);
            root.findViewById(R.id.textstatus).setVisibility(View.GONE);
            showError(R.string.errorc);
          }

          @Override
          public void onSuccess(JSONObject result) {
            root.findViewById(R.id.blogin).setVisibility(View.VISIBLE);
            root.findViewById(R.id.textstatus).setVisibility(View.GONE);
            boolean logged = false;
            try {
              // A missing "r", a value other than 1 or an unreadable value all count as a refused
              // login.
              if (result.has("r") && result.getInt("r") == 1) {
                logged = true;
              }
            } catch(JSONException e) {}
            if (logged) {
              // Order matters: LOGGED_IN is sent before the request to go home.
              signalDone();
              navigateHome();
            } else {
              showError(R.string.nologin);
            }
          }

          @Override
          public void onStart() {
          }
        });
      }
    });
    return root;
  }
}
