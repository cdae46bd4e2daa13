/*
 * Builds a site from the JSON keys "id", "des" and "dir"; each key is read on its own, so a
 * missing one leaves only that field at 0 or null.
 */
package com.renrefen.insae.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Site {
  public int id;
  public String description;
  public String address;

  public Site(JSONObject json) {
    try {
      id = json.getInt("id");
    } catch (JSONException e) {}
    try {
      description = json.getString("des");
    } catch (JSONException e) {}
    try {
      address = json.getString("dir");
    } catch (JSONException e) {}
  }
}
