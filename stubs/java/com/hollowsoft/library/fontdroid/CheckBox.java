// Stand-in for fontdroid's CheckBox (library not served): a plain CheckBox in the default font.
package com.hollowsoft.library.fontdroid;

import android.content.Context;
import android.util.AttributeSet;

public class CheckBox extends android.widget.CheckBox {
    public CheckBox(Context context) { super(context); }

    public CheckBox(Context context, AttributeSet attrs) { super(context, attrs); }
}
