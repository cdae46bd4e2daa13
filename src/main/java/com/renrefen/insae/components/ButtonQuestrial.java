/*
 * Button that, in every constructor, applies the Questrial font from assets, the app's button
 * background and white text, so instances inflated from XML and built in code look alike. Each
 * instance loads the font file again through Typeface.createFromAsset.
 */
package com.renrefen.insae.components;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.renrefen.insae.R;

public class ButtonQuestrial extends AppCompatButton {
    public ButtonQuestrial(Context context)
    {
        super(context);
        setTypefaceAssets(context);
    }

    public ButtonQuestrial(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setTypefaceAssets(context);
    }

    public ButtonQuestrial(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setTypefaceAssets(context);
    }

    private void setTypefaceAssets(Context context)
    {
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Questrial-Regular.ttf"));
        // setBackground exists only from API 16 and Context.getColor only from API 23, so older
        // devices use the deprecated forms.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.button));
        } else {
            setBackground(ContextCompat.getDrawable(context, R.drawable.button));
        }
        setTextColor(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? context.getResources().getColor(R.color.white) : context.getColor(R.color.white));
    }
}
