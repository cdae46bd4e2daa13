/*
 * A vehicle record keeps its details as JSON, with a label built from keys that depend on its
 * kind, plus the size of its files and a timestamp. It can be rebuilt from a JSON reply or a
 * stored string, and it travels between Android components as a Parcelable. writeToParcel and the
 * Parcel constructor must keep the same field order: id, data string, filesSize, timestamp, active
 * as an int, and kind.
 */
package com.renrefen.insae.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Vehicle implements Parcelable {
  public int id;
  public JSONObject data;
  public long filesSize;
  public long timestamp;
  public boolean active;
  public int kind;

  public Vehicle(int id, int kind) {
    this.id = id;
    data = null;
    filesSize = 0;
    // -1 marks a vehicle whose data has not been loaded with a time.
    timestamp = -1;
    active = false;
    this.kind = kind;
  }

  /**
   * Invalid JSON leaves data null, so getLabel then returns an empty string.
   */
  public Vehicle(int id, int kind, String json) {
    this.id = id;
    try {
      data = new JSONObject(json);
    } catch (JSONException e) {}
    filesSize = 0;
    timestamp = -1;
    active = false;
    this.kind = kind;
  }

  /**
   * Reads the fields in the exact order writeToParcel writes them; changing one side means
   * changing the other.
   */
  protected Vehicle(Parcel in) {
    id = in.readInt();
    try {
      data = new JSONObject(in.readString());
    } catch (JSONException e) {}
    filesSize = in.readLong();
    timestamp = in.readLong();
    active = in.readInt() != 0;
    kind = in.readInt();
  }

  /**
   * Kind 1 uses "matricula" and "marca", other kinds use "nc" and "ma". For example kind 1 with
   * matricula "AB12" and marca "M" gives "AB12(M)". A missing key only drops its own part.
   */
  public String getLabel() {
    String label = "";
    if (data != null) {
      if (kind == 1) {
        try {
          label += data.getString("matricula");
        } catch (JSONException e) {}
        try {
          label += "(" + data.getString("marca") + ")";
        } catch (JSONException e) {}
      } else {
        try {
          label += data.getString("nc");
        } catch (JSONException e) {}
        try {
          label += "(" + data.getString("ma") + ")";
        } catch (JSONException e) {}
      }
    }
    return label;
  }

  /**
   * Marks the vehicle active and sets filesSize back to 0.
   */
  public void load(String data, long timestamp) {
    try {
      this.data = new JSONObject(data);
    } catch (JSONException e) {}
    this.filesSize = 0;
    this.timestamp = timestamp;
    this.active = true;
  }

  /**
   * Only keys present in the reply overwrite data, filesSize and timestamp; id, active and kind
   * stay unchanged.
   */
  public void fromJson(JSONObject json) {
    try {
      this.data = json.getJSONObject("i");
    } catch (JSONException e) {}
    try {
      this.filesSize = json.getLong("s");
    } catch (JSONException e) {}
    try {
      this.timestamp = json.getLong("t");
    } catch (JSONException e) {}
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(id);
    dest.writeString(data.toString());
    dest.writeLong(filesSize);
    dest.writeLong(timestamp);
    dest.writeInt(active ? 1 : 0);
    dest.writeInt(kind);
  }

  /**
   * Lets Android rebuild a vehicle, or an array of vehicles, from a Parcel through the protected
   * constructor.
   */
  public static final Creator<Vehicle> CREATOR = new Creator<Vehicle>() {
    @Override
    public Vehicle createFromParcel(Parcel in) {
      return new Vehicle(in);
    }

    @Override
    public Vehicle[] newArray(int size) {
      return new Vehicle[size];
    }
  };
}
