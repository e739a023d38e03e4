// Stand-in for the messenger's chat / push-to-talk screen (a separate app, not part of this build):
// shows the action and extras it was started with.
package org.telegram.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class LaunchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder text = new StringBuilder("Chat is not part of this build.");
        if (getIntent().getAction() != null)
            text.append("\n").append(getIntent().getAction());
        Bundle extras = getIntent().getExtras();
        if (extras != null)
            for (String key : extras.keySet())
                text.append("\n").append(key).append(": ").append(extras.get(key));
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setPadding(32, 32, 32, 32);
        message.setText(text);
        setContentView(message);
    }
}
