/*
 * Handles the update dialog's confirm button. It opens the apkUrl from the update JSON with
 * ACTION_VIEW, dropping failures such as a missing key or no handling app. When the update is
 * mandatory, it finishes the activity.
 */
package app.webview;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

import tech.norrirex.elementedu.MainActivity;

public final class UpdateClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final JSONObject updateInfo;
    public final boolean mandatory;

    public UpdateClickListener(MainActivity activity, JSONObject updateInfo, boolean mandatory) {
        this.activity = activity;
        this.updateInfo = updateInfo;
        this.mandatory = mandatory;
    }

    @Override public final void onClick(DialogInterface dialog, int result) {
        try {
            Uri uri = Uri.parse(updateInfo.getString("apkUrl"));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        } catch (Exception ignored) { }
        // Runs even when opening the link failed, so a mandatory update always closes the
        // activity.
        if (mandatory) activity.finish();
    }
}
