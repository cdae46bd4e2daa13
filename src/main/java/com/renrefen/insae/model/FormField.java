/*
 * Describes one form field and turns a raw value into display text: type 1 gives the localized yes
 * or no, and type 0 gives the value's string.
 */
package com.renrefen.insae.model;

import android.content.Context;

import com.renrefen.insae.R;

public class FormField {
  public int type;
  public String key;
  public String label;
  public String display;
  public FormField(int type, String key, String label) {
    this.type = type;
    this.key = key;
    this.label = label;
  }

  public void formatValue(Context c, Object o) {
    // Types other than 0 and 1 leave display empty.
    display = "";
    switch (type) {
      case 1: {
        int n = 0;
        try {
          // For example "0" or text that does not parse gives no, while "2" gives yes.
          n = Integer.parseInt(o.toString());
        } catch (Exception e) {}
        display = c.getResources().getString(n == 0 ? R.string.no : R.string.si);
        break;
      }
      case 0: {
        display = o.toString();
        break;
      }
    }
  }
}
