package amo.castie.xbox.playstation;

import android.app.Fragment;

/** Playlist results screen; CastieGUI only implements its listener and never shows it. */
public class PlaylistResultFragment extends Fragment {

    public interface OnChangedListener {
        void OnPLRYouTubeURI(String pl);

        void OpenLocalYouTubeURI(String uri, String title);

        void OpenPLRYouTubeURI(String uri, String title, String plId, String title2);

        void onShareYT(String videoUrl);

        void onSearchSelected(String search);

        void setMetaData(String title, String desc, String imageUrl);
    }
}
