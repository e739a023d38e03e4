// Stand-in for the RobotoTextView widget (no library serves the package `font`): a plain TextView in the default
// (Roboto) system font.
package font;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class RobotoTextView extends TextView {
    public RobotoTextView(Context context) { super(context); }

    public RobotoTextView(Context context, AttributeSet attrs) { super(context, attrs); }
}
