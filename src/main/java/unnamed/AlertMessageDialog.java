/*
 * Builds an alert dialog from an inflated layout. It puts the given title and message into the
 * layout's two text views, and its OK button cancels the dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

class AlertMessageDialog extends AlertDialog {

    public AlertMessageDialog(Context context, String title, String msg) {
        super(context);

        LayoutInflater factory = LayoutInflater.from(context);
        // The view is inflated with no parent because setView below attaches it to the dialog.
        View canceledView = factory.inflate(R2.Layout.all_play_interruptible_dialog, null);

        // Set text in fields
        ((TextView)canceledView.findViewById(R2.Id.alert_dialog_title)).setText(title);
        ((TextView)canceledView.findViewById(R2.Id.alert_dialog_message)).setText(msg);

        // Let button close the dialog
        Button btOk = (Button)canceledView.findViewById(R2.Id.alert_dialog_ok_button);
        btOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d("AllPlayAlertDialog", "onClick");

                // The listener is attached only to the OK button, so this check passes for every
                // click it receives.
                if(v.getId() == R2.Id.alert_dialog_ok_button)
                    cancel();
            }
        });

        // The view is set in the constructor so that it is in place before the dialog is shown.
        setView(canceledView);

    }
}
