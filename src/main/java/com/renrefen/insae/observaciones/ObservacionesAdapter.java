/*
 * Shows each element of a JSON array as a text row, one RecyclerView row per element in array
 * order. Each ObservacionHolder fills its two text views from the element's "obs" and "t" strings.
 */
package com.renrefen.insae.observaciones;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrefen.insae.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObservacionesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Kept as passed in, so the row count follows the array's length.
     */
    private JSONArray observaciones;
    private LayoutInflater inflater;

    public ObservacionesAdapter(Context context, JSONArray observaciones) {
        this.inflater = LayoutInflater.from(context);
        this.observaciones = observaciones;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_text, parent, false);
        return new ObservacionHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // An element that is not a JSON object is skipped, so the recycled row keeps whatever text
        // it was last bound to.
        try {
            ((ObservacionHolder)holder).bind(observaciones.getJSONObject(position));
        } catch (JSONException ignore) {}
    }

    @Override
    public int getItemCount() {
        return observaciones.length();
    }

    public class ObservacionHolder extends RecyclerView.ViewHolder {
        private TextView text;
        private TextView time;

        public ObservacionHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.text);
            time = itemView.findViewById(R.id.tiempo);
        }

        /**
         * Each field is read on its own, so a missing "obs" still lets "t" be shown. A missing key
         * leaves that view's previous text.
         */
        public void bind(JSONObject observacion) {
            try {
                text.setText(observacion.getString("obs"));
            } catch (JSONException ignored) {}

            try {
                time.setText(observacion.getString("t"));
            } catch (JSONException ignored) {}
        }
    }
}
