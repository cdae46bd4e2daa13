/*
 * EditText that sets the Questrial font from assets in each of its constructors, whether it is
 * inflated from XML or created in code.
 */
package com.renrefen.insae.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditQuestrial extends EditText {
    public EditQuestrial(Context context)
    {
        super(context);
        setTypefaceAssets(context);
    }

    public EditQuestrial(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setTypefaceAssets(context);
    }

    public EditQuestrial(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setTypefaceAssets(context);
    }

    /**
     * The four-argument super constructor exists only from API 21, so this constructor may be
     * called only on such devices.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EditQuestrial(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setTypefaceAssets(context);
    }

    /**
     * Loads the font file from assets again for each instance; no typeface is cached.
     */
    private void setTypefaceAssets(Context context)
    {
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Questrial-Regular.ttf"));
    }
}
