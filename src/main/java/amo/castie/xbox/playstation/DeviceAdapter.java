package amo.castie.xbox.playstation;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// Device list rows: "title" is "name:::id" (only the name is shown), "icon" is a getListIcon code.
public class DeviceAdapter extends SimpleAdapter {
    private final List<HashMap<String, String>> data;
    private boolean showLabels = true;

    public DeviceAdapter(Context context, List<HashMap<String, String>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.data = data;
    }

    public void refresh(ArrayList<HashMap<String, String>> list) {
        if (list != data) {
            data.clear();
            data.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void showLabels(boolean show) {
        showLabels = show;
        notifyDataSetChanged();
    }

    @Override
    public void setViewText(TextView v, String text) {
        v.setText(text.split(":::")[0]);
        v.setVisibility(showLabels ? View.VISIBLE : View.GONE);
    }

    // Every device code (see getListIcon) shares the one device icon.
    @Override
    public void setViewImage(ImageView v, String value) {
        v.setImageResource(R.drawable.castie_device_48_w);
    }
}
