/*
 * Builds and shows the update dialog from the update JSON. Optional updates get a later button and
 * can be dismissed; mandatory ones offer only the update button.
 */
package app.webview;

import android.app.AlertDialog;

import org.json.JSONObject;

import app.text.Strings;
import tech.norrirex.elementedu.MainActivity;
import tech.norrirex.elementedu.R;

public final class UpdateDialogTask implements Runnable {
    public final boolean mandatory;
    public final MainActivity activity;
    public final JSONObject updateInfo;

    public UpdateDialogTask(MainActivity activity, JSONObject updateInfo, boolean mandatory) {
        this.activity = activity;
        this.updateInfo = updateInfo;
        this.mandatory = mandatory;
    }

    @Override public final void run() {
        MainActivity a = activity;
        // Skipped when the activity is finishing, since showing a dialog there can fail with a bad
        // window token.
        if (a.isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(a).setTitle(R.string.update_title);
        String notes = updateInfo.optString("notes");
        String version = updateInfo.optString("versionName");
        // optString returns "" for missing keys. For example, versionName "1.2" with notes "fixes"
        // gives the label, " 1.2", a newline, then "fixes".
        String body = "버전 " + version + "\n" + notes;
        String safeBody = Strings.sanitize(body).toString();
        // setCancelable(false) for mandatory updates blocks dismissal by back press or an outside
        // tap.
        builder.setMessage(safeBody)
               .setCancelable(!mandatory)
               .setPositiveButton(R.string.update_now,
                       new UpdateClickListener(a, updateInfo, mandatory));
        if (!mandatory) builder.setNegativeButton(R.string.update_later, null);
        builder.show();
    }
}
