package amo.castie.xbox.playstation;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;

/**
 * The media-info listener infoL: keeps the device's report in lastMI, counts failures for the
 * retry check, and either way re-subscribes to play state a second later.
 */
final class InfoListener implements MediaPlayer.MediaInfoListener {
    final CastieGUI gui;

    InfoListener(CastieGUI gui) {
        this.gui = gui;
    }

    @Override
    public final void onSuccess(MediaInfo mediaInfo) {
        if (mediaInfo != null) {
            CastieGUI.lastMI = mediaInfo;
        }
        gui.infoErr = 0;
        gui.runOnUiThread(new InfoSuccessRunnable(this));
    }

    @Override
    public final void onError(ServiceCommandError error) {
        gui.infoErr++;
        gui.lastInfoErr = error != null && error.getMessage() != null ? error.getMessage() : "";
        gui.runOnUiThread(new InfoErrorRunnable(this));
    }
}
