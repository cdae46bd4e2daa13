/*
 * Slide-to-confirm control built on a swipe layout: dragging reveals the bottom wrapper at the
 * left edge, and tapping that revealed wrapper fires the listener. The label comes from the
 * slideLabel attribute or from setLabel and is shown after the localised slide prefix.
 * MainActivity resets the control through the inherited close().
 */
package com.renrefen.insae.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.renrefen.insae.R;

public class ButtonSlide extends SwipeLayout {
    private OnSlideListener listener;
    private String label;
    private Context appContext;

    public ButtonSlide(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public ButtonSlide(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public ButtonSlide(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        appContext = context;
        // Default for instances built in code without attributes.
        label = "";
        if (attrs != null) {
            TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ButtonSlide, 0, 0);
            try {
                label = ta.getString(R.styleable.ButtonSlide_slideLabel);
            } finally {
                // The TypedArray is recycled in finally so it is released even if reading the
                // attribute throws.
                ta.recycle();
            }
        }
        // Inflates the buttonslide layout as children of this view. onFinishInflate runs only for
        // XML-inflated instances, so one created in code gets no text, drag edge or tap handler
        // from it.
        View.inflate(context, R.layout.buttonslide, this);
    }

    public void setLabel(String label) {
        this.label = label;
        ((TextView) findViewById(R.id.text)).setText(appContext.getResources().getString(R.string.slide) + " " + this.label);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((TextView) findViewById(R.id.text)).setText(appContext.getResources().getString(R.string.slide) + " " + label);
        // PullOut moves the top view aside as the bottom wrapper slides in, rather than uncovering
        // it in place.
        setShowMode(ShowMode.PullOut);
        addDrag(DragEdge.Left, findViewById(R.id.bottom_wrapper));
        findViewById(R.id.bottom_wrapper).setOnClickListener(new OnClickListener() {
            @Override
            public synchronized void onClick(View v) {
                if (listener != null)
                    listener.onSlideTriggered();
            }
        });
    }

    public void setListener(OnSlideListener l) {
        listener = l;
    }

    public interface OnSlideListener {
        void onSlideTriggered();
    }
}
