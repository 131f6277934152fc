package amo.castie.xbox.playstation;

import android.os.Build;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CastieGUI extends AppCompatActivity implements MediaFragment.OnPathChangedListener, PlaylistResultFragment.OnChangedListener, AdapterView.OnItemClickListener, DiscoveryManagerListener {
    public static String CDash = "Castie-";
    public String remOld = "";
    public boolean isTablet = false;
    public boolean isPortrait = false;
    private ArrayAdapter<DeviceDisplay> displayAdapter;
    public DeviceAdapter adapter;
    public static String TAG = "CastieGUI";

    public void checkTabletAndPortrait() {
        isPortrait = getResources().getBoolean(R.bool.portrait_only);
        isTablet = getResources().getBoolean(R.bool.isTabletA);
    }

    @SuppressWarnings("deprecation")
    public void setupStatusBar() {
        // setStatusBarColor exists only from API 21, so older versions keep the theme's status
        // bar.
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                Window window = getWindow();
                // The translucent flag must be cleared and the bar-background flag set, or the
                // color below is not drawn.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.holocyan2));
            } catch (Exception e) {
            }
        }
    }

    public void initDiscovery() {
        try {
            // The manager is fetched and the listener added only once, and repeated calls skip
            // straight to the setup steps below.
            if (mDiscoveryManager == null) {
                mDiscoveryManager = DiscoveryManager.getInstance();
                mDiscoveryManager.addListener(this);
                mDiscoveryManager.setPairingLevel(DiscoveryManager.PairingLevel.ON);
                mDiscoveryManager.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These setup steps run on every call, even when discovery threw while starting.
        setupWebView();
        setupPairing();
        addSupportedSV();
        showDeviceHelp();
    }

    // Looks for an existing entry matching the device by name and IP before it is added again
    public void removeOld(ConnectableDevice device) {
        try {
            DeviceDisplay d1 = findDeviceBy(device.getFriendlyName(), 0);
            DeviceDisplay d2 = findDeviceBy(device.getIpAddress(), 3);
            // This second pair of lookups uses the name without the CDash prefix and the IP
            // without ".CC".
            DeviceDisplay d3 = findDeviceBy(device.getFriendlyName().replace(CDash, ""), 0);
            DeviceDisplay d4 = findDeviceBy(device.getIpAddress().replace(".CC", ""), 3);

            boolean matchByName = false;
            boolean matchByIP = false;
            boolean otherNameMatch = false;
            boolean otherIPMatch = false;

            if (d1 != null) {
                matchByName = true;
            }
            if (d2 != null) {
                matchByIP = true;
            }
            if (d3 != null) {
                otherNameMatch = true;
            }
            if (d4 != null) {
                otherIPMatch = true;
            }

            // Only a match on both name and IP removes an entry, and the IP-matched entry d2 is
            // the one dropped.
            if (matchByName && matchByIP) {
                remOld = "DPA: " + d2.title;
                Log.i(TAG, "Removing dupe prior to add: " + device.getFriendlyName());
                displayAdapter.remove(d2);
                removeFromLIST(d2);
                adapter.notifyDataSetChanged();
                return;
            } else if (otherNameMatch && otherIPMatch) {
                Log.i(TAG, "Removing dupe prior to add: " + device.getFriendlyName());
                return;
            }

            // Once remOld records a removal with "DPA:", later calls leave it unchanged.
            if (!remOld.contains("DPA:")) {
                remOld = "No Dupes " + device.getFriendlyName();
            }
            Log.i(TAG, "No Dupes: " + device.getFriendlyName());
        } catch (Exception exception) {
        }
    }

    public DiscoveryManager mDiscoveryManager;
    public void removeOld2(ConnectableDevice device) {
        if (mDiscoveryManager != null) {
            try {
                // Refresh the snapshot so the matchers below see the manager's current device map.
                allDevices = mDiscoveryManager.getAllDevices();
                if (device != null) {
                    // Nothing is removed unless a known device already has the same friendly name.
                    if (deviceMatcher(0, device) == null) {
                        return;
                    }
                    // The entry removed belongs to the device found by IP, looked up again by that
                    // device's id.
                    ConnectableDevice findDevice = deviceMatcher(1, device);
                    if (findDevice != null) {
                        String findDevId = new DeviceDisplay(findDevice).device.getId();
                        DeviceDisplay removeDisplay = findDeviceBy(findDevId, 1);
                        if (removeDisplay != null) {
                            Log.i(TAG, "Removing dupe prior to add: " + findDevId);
                            displayAdapter.remove(removeDisplay);
                            removeFromLIST(removeDisplay);
                        }
                    }
                }
            } catch (Exception exception2) {
            }
        }
    }


    public Map<String, ConnectableDevice> allDevices;

    // matchBy: 0 = friendly name, 1 = IP address, 2 = id
    public ConnectableDevice deviceMatcher(int matchBy, ConnectableDevice device) {
        // This stays null until removeOld2 has filled it, so every lookup returns null before
        // then.
        if (allDevices == null) {
            return null;
        }
        boolean match = false;
        // Returns the first matching value in map iteration order. An unrecognised matchBy never
        // matches and yields null.
        for (ConnectableDevice value : allDevices.values()) {
            if (matchBy == 0) {
                if (value.getFriendlyName().equals(device.getFriendlyName())) {
                    match = true;
                }
            } else if (matchBy == 1) {
                if (value.getIpAddress().equals(device.getIpAddress())) {
                    match = true;
                }
            } else if (matchBy == 2) {
                if (value.getId().equals(device.getId())) {
                    match = true;
                }
            }
            if (match) {
                return value;
            }
        }
        return null;
    }

    // matchBy: 0 = friendly name, 2 = id
    public ConnectableDevice deviceMatcher(int matchBy, String UUID) {
        if (allDevices == null) {
            return null;
        }
        boolean match = false;
        // There is no IP case here, so matchBy 1 returns null.
        for (ConnectableDevice value : allDevices.values()) {
            if (matchBy == 0) {
                if (value.getFriendlyName().equals(UUID)) {
                    match = true;
                }
            } else if (matchBy == 2) {
                if (value.getId().equals(UUID)) {
                    match = true;
                }
            }
            if (match) {
                return value;
            }
        }
        return null;
    }


    public void rescanDM() {
        try {
            // Does nothing until initDiscovery has created the manager.
            if (mDiscoveryManager != null) {
                mDiscoveryManager.reStart();
            }
        } catch (Exception exception) {
        }
    }

    List<siteList> siteLists = new ArrayList<siteList>();
}
