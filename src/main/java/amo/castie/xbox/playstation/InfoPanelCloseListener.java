package amo.castie.xbox.playstation;

import android.util.Log;
import android.view.View;

final class InfoPanelCloseListener implements View.OnClickListener {
    final CastieGUI gui;

    InfoPanelCloseListener(CastieGUI gui) {
        this.gui = gui;
    }

    @Override
    public final void onClick(View view) {
        if (gui.isDebug) {
            Log.i(CastieGUI.TAG, "Hiding popup");
        }
        gui.infoPanel.startAnimation(gui.popupHideAnim);
        // The hide animation starts first, and then the panel leaves the layout.
        gui.infoPanel.setVisibility(View.GONE);
    }
}
