/*
 * Holds one menu entry: its icon and title resource ids and the listener run when it is clicked.
 */
package com.renrefen.insae.model;

import android.view.View;

public class MenuItem {
  public int icon;
  public int title;
  public View.OnClickListener listener;
  public MenuItem(int icon, int title, View.OnClickListener listener) {
    this.icon = icon;
    this.title = title;
    this.listener = listener;
  }

  public void bindTo(View v) {
  }
}
