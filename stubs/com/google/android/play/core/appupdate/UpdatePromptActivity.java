// Stand-in for the Play Store's update prompt: the person taps Update (button1) or No thanks (button2)
// and the answer goes back to the waiting update flow.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.widget.Button;
import android.widget.LinearLayout;

public class UpdatePromptActivity extends Activity {
    static final String EXTRA_ANSWER = "answer";

    /**
     * Back dismisses with no answer, so the flow's task stays pending; Play Core reports
     * RESULT_CANCELED.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.addView(button(android.R.id.button1, "Update", RESULT_OK));
        layout.addView(button(android.R.id.button2, "No thanks", RESULT_CANCELED));
        setContentView(layout);
    }

    private Button button(int id, String text, final int answer) {
        Button button = new Button(this);
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(v -> {
            ResultReceiver receiver = getIntent().getParcelableExtra(EXTRA_ANSWER);
            receiver.send(answer, null);
            finish();
        });
        return button;
    }
}
