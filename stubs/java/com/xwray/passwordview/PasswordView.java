// Stand-in for xwray's PasswordView (library not served): an EditText that hides what is typed.
package com.xwray.passwordview;

import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.widget.EditText;

public class PasswordView extends EditText {
    public PasswordView(Context context) { this(context, null); }

    public PasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTransformationMethod(PasswordTransformationMethod.getInstance());
    }
}
