package amo.castie.xbox.playstation;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;

/**
 * The media-info listener infoL: keeps the device's report in lastMI, counts failures for the
 * retry check, and either way re-subscribes to play state a second later ($7$1 / $7$2).
 */
final class CastieGUI$7 implements MediaPlayer.MediaInfoListener {
    final CastieGUI gui;

    CastieGUI$7(CastieGUI castiegui) {
        super();
        gui = castiegui;
    }

    @Override
    public final void onSuccess(MediaInfo mediainfo) {
        if (mediainfo != null) {
            CastieGUI.lastMI = mediainfo;
        }
        gui.infoErr = 0;
        gui.runOnUiThread(new CastieGUI$7$1(this));
    }

    @Override
    public final void onError(ServiceCommandError error) {
        gui.infoErr++;
        gui.lastInfoErr = error != null && error.getMessage() != null ? error.getMessage() : "";
        gui.runOnUiThread(new CastieGUI$7$2(this));
    }
}
