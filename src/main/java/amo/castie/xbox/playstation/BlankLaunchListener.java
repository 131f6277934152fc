/*
 * Receives the result of launching an app on the connected device for a CastieGUI, which it holds
 * only so a failed launch can close the waiting dialog through dialogShow(false).
 */
package amo.castie.xbox.playstation;

import android.util.Log;

import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.sessions.LaunchSession;

final class BlankLaunchListener implements Launcher.AppLaunchListener {
    final CastieGUI gui;

    BlankLaunchListener(CastieGUI gui) {
        this.gui = gui;
    }

    @Override
    public final void onError(ServiceCommandError error) {
        // On launch failure the dialog is hidden; success only logs.
        Log.i(CastieGUI.TAG, "Error...");
        // Without this the dialog would stay open after a failed launch.
        gui.dialogShow(false);
    }

    @Override
    public final void onSuccess(LaunchSession session) {
        Log.i(CastieGUI.TAG, "Launched blank...");
    }
}
