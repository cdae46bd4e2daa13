/*
 * Backs one RecyclerView list that mixes four kinds of rows held in a single Object list: form
 * fields, a title row, one observation JSON object and document files. setItems replaces the list
 * with the fields and places the observation just before the last field, while addFiles appends
 * files after them. getItemViewType maps each object's class, and a FormField's type, to the view
 * type that onCreateViewHolder and onBindViewHolder switch on. File rows can be swiped or tapped
 * open to reveal a button that passes the file to the FileOpenListener given at construction.
 * getValue reads a field's display text back out of the current list.
 */
package com.renrefen.insae.confirmar;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.renrefen.insae.R;
import com.renrefen.insae.model.FormField;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row type codes are -1 for a title, 0 for a field, 1 for a file and 2 for an observation;
 * getItemViewType, onCreateViewHolder and onBindViewHolder must agree on them.
 */
public class ToolDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * FormField, JSONObject and File instances sit side by side here, and the view type comes from
     * the runtime class, so any other object added would become a file row (type 1) and be cast to
     * File when bound.
     */
    private ArrayList<Object> items;

    private LayoutInflater inflater;
    private FileOpenListener listener;

    public ToolDetailAdapter(Context context, FileOpenListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        items = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Linear scan returning the display text of the first data field (view type 0) whose key
     * matches; title rows are skipped, and null comes back when nothing matches.
     */
    public Object getValue(String key) {
        if (this.items != null) {
            for (int i = 0; i < this.items.size(); i++) {
                if (getItemViewType(i) == 0) { //field
                    FormField f = (FormField) this.items.get(i);
                    if (f.key.equals(key)) {
                        return f.display;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The contents are replaced only when at least one field is given, so a null or empty array
     * leaves the current rows untouched, files included. For fields [A, B, T] and an observation O
     * the list becomes A, B, O, T. Files added earlier are dropped by the clear.
     */
    public void setItems(FormField[] fields, JSONObject obs) {
        if (fields != null && fields.length > 0) {
            this.items.clear();
            // The loop stops one short so that the last field can follow the observation.
            for (int i = 0; i < fields.length - 1; i++) {
                items.add(fields[i]);
            }
            if (obs != null) {
                this.items.add(obs);
            }
            if (fields.length > 0) {
                this.items.add(fields[fields.length - 1]);
            }
            // An IllegalStateException from the refresh is caught and ignored; the items have
            // already changed by then either way.
            try {
                this.notifyDataSetChanged();
            } catch (IllegalStateException ex) {

            }
        }
    }

    /**
     * Files are appended after whatever is already present, with no clear; a null or empty array
     * changes nothing and skips the refresh.
     */
    public void addFiles(File[] fileList) {
        if (fileList != null && fileList.length > 0) {
            for (int j = 0; j < fileList.length; j++) {
                this.items.add(fileList[j]);
            }
            try {
                this.notifyDataSetChanged();
            } catch (IllegalStateException ex) {

            }
        }
    }

    /**
     * A FormField of type -1 becomes a title row (-1), and every other FormField type, such as 0
     * or 1, becomes a field row (0). A JSONObject becomes an observation row (2), and anything
     * else becomes a file row (1).
     */
    @Override
    public int getItemViewType(int position) {
        Object i = items.get(position);
        return i instanceof FormField ? (((FormField) i).type != -1 ? 0 : -1)
                : (i instanceof JSONObject ? 2 : 1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A view type outside -1..2 falls through to a null holder.
        switch (viewType) {
            case -1:
                return new TitleViewHolder(inflater.inflate(R.layout.row_title_docs, parent, false));
            case 0:
                return new FieldViewHolder(inflater.inflate(R.layout.row_field, parent, false));
            case 1:
                return new FileViewHolder(inflater.inflate(R.layout.row_content, parent, false));
            case 2:
                return new ObservationViewHolder(inflater.inflate(R.layout.row_obs, parent, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Title rows (-1) have no case here, so they show only their static layout.
        switch (holder.getItemViewType()) {
            case 0:
                FormField f = (FormField) items.get(position);
                ((FieldViewHolder) holder).bind(f.label, f.display);
                break;
            case 1:
                ((FileViewHolder) holder).bind((File) items.get(position));
                break;
            case 2:
                ((ObservationViewHolder) holder).bind((JSONObject) items.get(position));
                break;
        }
    }

    /**
     * Empty hook; calling it triggers no refresh of the list.
     */
    public void onDataChanged() {
    }


    /**
     * Implemented by the host to react when the revealed button of a file row is clicked.
     */
    public interface FileOpenListener {
        void onFileOpen(File f);
    }

    public class FieldViewHolder extends RecyclerView.ViewHolder {

        private TextView fieldLabel;
        private TextView valueText;
        private View view;

        public FieldViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            fieldLabel = itemView.findViewById(R.id.field);
            valueText = itemView.findViewById(R.id.value);
        }

        /**
         * An empty display, as opposed to a null one, gets extra top padding in pixels and a
         * left-aligned label, so the row reads like a heading.
         */
        public void bind(String label, String display) {
            if (display != null && display.isEmpty()) {
                view.setPadding(10, 32, 10, 12);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) fieldLabel
                        .getLayoutParams();
                lp.gravity = Gravity.LEFT;
                fieldLabel.setLayoutParams(lp);
            }
            // The label is always suffixed with a colon, so "Marca" shows as "Marca:".
            fieldLabel.setText(label + ":");
            valueText.setText(display);
        }

    }

    public class FileViewHolder extends RecyclerView.ViewHolder {

        private TextView nameText;
        private SwipeLayout swipeLayout;
        private View bottomWrapper;
        /**
         * Mirrors whether the swipe panel is open; the name-tap toggle and the swipe listener keep
         * it in sync.
         */
        private boolean isOpen;
        private SwipeLayout.SwipeListener swipeListener;

        public FileViewHolder(View itemView) {
            super(itemView);
            swipeLayout = itemView.findViewById(R.id.swipelayout);
            bottomWrapper = itemView.findViewById(R.id.bottom_wrapper);
            nameText = itemView.findViewById(R.id.text);
        }

        /**
         * Each bind resets the row to closed, rewires both click handlers to the new file and
         * replaces the previous swipe listener.
         */
        public void bind(final File file) {
            nameText.setText(file.getName());
            isOpen = false;
            swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            swipeLayout.addDrag(SwipeLayout.DragEdge.Right, bottomWrapper);
            // Drag From Right
            bottomWrapper.setOnClickListener(new View.OnClickListener() {

                @Override
                public synchronized void onClick(View v) {
                    listener.onFileOpen(file);
                }
            });
            // Tapping the name toggles the panel with animation, flipping isOpen before the open
            // or close call.
            nameText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (isOpen) {
                        isOpen = false;
                        swipeLayout.close(true);
                    } else {
                        isOpen = true;
                        swipeLayout.open(true);
                    }
                }
            });
            // The listener of an earlier bind is taken off first.
            swipeLayout.removeSwipeListener(swipeListener);
            swipeListener = new SwipeLayout.SwipeListener() {

                @Override
                public void onStartOpen(SwipeLayout layout) {
                }

                @Override
                public void onHandRelease(SwipeLayout layout, float leftOffset,
                              float topOffset) {
                }

                @Override
                public void onUpdate(SwipeLayout layout, int left, int top) {
                }

                // The swipe callbacks keep isOpen right when the user drags the panel instead of
                // tapping the name.
                @Override
                public void onOpen(SwipeLayout layout) {
                    isOpen = true;
                }

                @Override
                public void onStartClose(SwipeLayout layout) {
                }

                @Override
                public void onClose(SwipeLayout layout) {
                    isOpen = false;
                }
            };
            swipeLayout.addSwipeListener(swipeListener);
            // If open reopen
            // Posted so the layout is applied after measuring; with isOpen just reset to false
            // this normally closes the row without animation.
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    if (isOpen) {
                        swipeLayout.open(false, false);
                    } else {
                        swipeLayout.close(false, false);
                    }
                }
            });
        }
    }

    public class TitleViewHolder extends RecyclerView.ViewHolder {

        public TitleViewHolder(View itemView) {
            super(itemView);
        }

    }

    /**
     * Shows the text and time of one observation object.
     */
    public class ObservationViewHolder extends RecyclerView.ViewHolder {

        private TextView obsText;
        private TextView timeText;

        public ObservationViewHolder(View itemView) {
            super(itemView);
            obsText = itemView.findViewById(R.id.text);
            timeText = itemView.findViewById(R.id.tiempo);
        }

        /**
         * Each key is read on its own, so a missing "obs" still lets "t" be shown; a missing key
         * shows empty.
         */
        public void bind(JSONObject o) {
            try {
                obsText.setText(o.getString("obs"));
            } catch (JSONException e) {
                obsText.setText("");
            }
            try {
                timeText.setText(o.getString("t"));
            } catch (JSONException e) {
                timeText.setText("");
            }
        }

    }
}
