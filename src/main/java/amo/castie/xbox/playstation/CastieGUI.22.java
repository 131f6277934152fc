package amo.castie.xbox.playstation;

import amo.billing.BillingClientLifecycle;
import amo.utils.Utils;
import amo.utils.flipperCrypto;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.amazon.whisperplay.install.RemoteInstallService;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.DIALService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.FireTVService;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.Task;
import com.vungle.mediation.VungleAdapter;
import com.vungle.mediation.VungleExtrasBuilder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import org.apache.http.cookie.Cookie;

public class CastieGUI extends AppCompatActivity
    implements MediaFragment.OnPathChangedListener, PlaylistResultFragment.OnChangedListener,
        AdapterView.OnItemClickListener, DiscoveryManagerListener {
  /**
   * These statics are shared by every instance of the activity.
   */
  public static boolean isAFTVInstalled = false;
  public static boolean isPaid = false;
  public static String CDash = "Castie-";
  public static String versionName;
  public static String lastPlay = "";
  public static String TAG = "CastieGUI";
  public static boolean aftvInstall = false;
  public static Purchase consumePurchase = null;

  private BillingClientLifecycle billingClientLifecycle;
  FAHelper analytics;
  public int ucreward = 0;
  public boolean castiePaused = false;
  public boolean needsInterS = false;
  public boolean isitShowing = false;
  public boolean needsReward = false;
  public boolean hasRewarded = false;
  public boolean userEarned = false;
  public boolean loadRAWhenReady = false;
  /**
   * Both timestamps are wall-clock milliseconds from System.currentTimeMillis().
   */
  public long lastIShow = 0;
  public long lastRShow = 0;
  public boolean shYT = false;
  Activity activity;
  DrawerLayout drawerLayout;
  NavigationView navigationView;
  SharedPreferences prefs;

  RewardedAd rewardedAd;
  private InterstitialAd interstitialAd;
  private Menu optionsMenu;

  public WebView mScrape;

  public String creds = "";
  List<Cookie> cookies = new ArrayList<>();
  List<siteList> siteLists = new ArrayList<>();

  public boolean mPP = false;
  public boolean mPPU = false;

  public Boolean isPlaying = false;

  /**
   * A no-argument Handler binds to the looper of the thread that creates the activity.
   */
  final Handler handler = new Handler();
  Handler delayHandler = new Handler();
  private int counter = 0;
  public boolean isDebug = true;
  GestureDetector gestureDetector = new GestureDetector(gestureListener);

  /**
   * The navigation menu item lookup is guarded; the options menu item is assumed to exist once the
   * menu is set.
   */
  private void setFullscreen(boolean val) {
    if (navigationView != null) {
      try {
        navigationView.getMenu().findItem(R.id.ni_mi).setVisible(val);
      } catch (Exception e) {
      }
    }
    if (optionsMenu != null) {
      optionsMenu.findItem(R.id.action_mirror).setVisible(val);
    }
  }

  public void tryLoadRewardAd() {
    try {
      createAndLoadRewardedAd();
    } catch (Exception e) {
    }
  }

  public void createAndLoadRewardedAd() {
    // A fresh time-based request id is used for each load.
    Bundle plgBridge =
        new VungleExtrasBuilder(null)
            .setBannerUniqueRequestID(Long.toString(System.currentTimeMillis()))
            .build();
    RewardedAd.load(
        activity,
        Constants.castie_rewad,
        new AdRequest.Builder().addNetworkExtrasBundle(VungleAdapter.class, plgBridge).build(),
        new RewardedAdLoadCallback() {
          @Override
          public void onAdLoaded(RewardedAd ad) {
            if (ad != null) {
              rewardedAd = ad;
              rewardedAd.setFullScreenContentCallback(rewardCallback);
              if (isDebug) Log.i(TAG, "PBRLoaded " + hasRewarded);
              needsReward = false;
              // A show requested before the ad finished loading is honoured here, unless a reward
              // is already in force.
              if (loadRAWhenReady && !hasRewarded) {
                loadRAWhenReady = false;
                ensureRewardAd();
              }
            }
          }
        });
  }

  /**
   * Either shows the cached rewarded ad or loads one and shows it as soon as it arrives. Runs on
   * the UI thread.
   */
  private void ensureRewardAd() {
    runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            try {
              if (rewardedAd == null) {
                Bundle plgBridge =
                    new VungleExtrasBuilder(null)
                        .setBannerUniqueRequestID(Long.toString(System.currentTimeMillis()))
                        .build();
                RewardedAd.load(
                    activity,
                    Constants.castie_rewad,
                    new AdRequest.Builder()
                        .addNetworkExtrasBundle(VungleAdapter.class, plgBridge)
                        .build(),
                    new RewardedAdLoadCallback() {
                      @Override
                      public void onAdLoaded(RewardedAd ad) {
                        if (ad != null) {
                          rewardedAd = ad;
                          if (isDebug) Log.i(TAG, "RARASL: " + ad.toString());
                          rewardedAd.setFullScreenContentCallback(rewardCallback);
                          CastieGUI.showRewardedAd(CastieGUI.this);
                        }
                      }
                    });
              } else {
                if (rewardedAd != null) {
                  CastieGUI.showRewardedAd(CastieGUI.this);
                }
              }
            } catch (Exception e) {
            }
          }
        });
  }

  public void showHideADS(boolean show) {
    showHideADS(show, false);
  }

  /**
   * Paid users never get ad-visibility changes unless forced.
   */
  public void showHideADS(boolean show, boolean force) {
    if (isPaid && !force) return;
    runOnUiThread(
        new Runnable() {
          public void run() {
            RelativeLayout dsadview;
            try {
              dsadview = (RelativeLayout) findViewById(R.id.dsAdView);
              if (show) {
                shYT = false;
                dsadview.setVisibility(View.VISIBLE);
              } else {
                shYT = true;
                dsadview.setVisibility(View.GONE);
              }
            } catch (Exception e) {
            }
          }
        });
  }

  public void triggerInter() {
    // A reward earned by the user only protects against interstitials while playback continues.
    if (userEarned) {
      if (!isPlaying) {
        userEarned = false;
      }
    }
    if (userEarned) return;
    // The check runs one second later on the UI thread, so state may change in between.
    delayHandler.postDelayed(
        new Runnable() {
          public void run() {
            CastieGUI.this.runOnUiThread(
                new Runnable() {
                  @Override
                  public void run() {
                    try {
                      // shYT is set when ads are hidden; it is dropped once the scraping view is
                      // gone, letting interstitials resume.
                      if (CastieGUI.this.shYT && CastieGUI.this.mScrape.getVisibility() == View.GONE) {
                        CastieGUI.this.shYT = false;
                      }
                      if (isDebug) Log.i(TAG, "ISITS: " + isitShowing + " hr:" + hasRewarded);
                      // Integer division floors to whole minutes. A reward shown 89 min 59 s ago
                      // gives 89 and is kept; 90 min or more expires it.
                      long rewardMins = (System.currentTimeMillis() - CastieGUI.this.lastRShow) / 1000 / 60;
                      // Once playback stops, a reward expires at once, whatever its age.
                      if ((rewardMins >= 90) || !CastieGUI.this.isPlaying) {
                        if (CastieGUI.this.hasRewarded) {
                          CastieGUI.this.hasRewarded = false;
                          CastieGUI.this.needsInterS = true;
                        }
                      }
                      // A reward still in force suppresses the interstitial entirely.
                      if (hasRewarded) return;
                      if (!isPaid && !CastieGUI.this.shYT) {
                        if (interstitialAd != null) {
                          Log.i(
                              TAG,
                              "ISIT: show:"
                                  + isitShowing
                                  + ":load:yes"
                                  + ":pause:"
                                  + castiePaused
                                  + ":need:"
                                  + CastieGUI.this.needsInterS);
                          // A call arriving while the flag is already set clears it without
                          // showing. The next trigger can then show again even if the dismiss
                          // callback never reset it.
                          if (!isitShowing) {
                            if (!castiePaused) {
                              isitShowing = true;
                              CastieGUI.this.needsInterS = false;
                              interstitialAd.show(activity);
                              ucreward = 2;
                              lastIShow = System.currentTimeMillis();
                            } else {
                              // While paused, nothing is shown; the need is recorded so it can be
                              // shown later.
                              CastieGUI.this.needsInterS = true;
                            }
                          } else {
                            isitShowing = false;
                          }
                        } else {
                          isitShowing = false;
                          if (isDebug) Log.i(TAG, "iStit not loaded.");
                          if (interstitialAd == null) {
                            CastieGUI.this.initViews();
                            if (isDebug) Log.i(TAG, "iStit reloading.");
                          }
                        }
                      }
                    } catch (Exception e) {
                      // Any failure leaves the flag cleared so a later trigger is not blocked.
                      isitShowing = false;
                    }
                  }
                });
          }
        },
        1000);
  }

  public void emailUs() {
    try {
      boolean ivr = Utils.checkIsValid();
      String fid = "";
      // The instance id is only included when analytics were set up; otherwise the ID line is
      // empty.
      if (analytics != null) {
        fid = FAHelper.getFBInstanceID();
      }
      Intent emailIntent = new Intent(Intent.ACTION_SEND);
      String mTo = "support@helpdesk.example";
      emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {mTo});
      String asub = "Castie " + versionName + " ";
      // For a valid license, "f-a" in the version tag is shown as "p".
      if (ivr) {
        asub = asub + Constants.castieVer.replace("f-a", "p");
      } else {
        asub = asub + Constants.castieVer;
      }
      String afooter = "";
      afooter = "Android: " + Build.VERSION.RELEASE + " - ";
      afooter = afooter + "v: " + Build.VERSION.SDK_INT + "\r\n";
      String dname = Utils.getDeviceName();
      emailIntent.putExtra(Intent.EXTRA_SUBJECT, asub);
      emailIntent.setType("plain/text");
      emailIntent.putExtra(
          Intent.EXTRA_TEXT,
          "\r\nWhat may we help you with?:\r\n\r\n\r\n\r\nNeeded by the Castie Support Team->\r\n"
              + getResources().getString(R.string.title_section1)
              + " "
              + CastieGUI.lastPlay
              + "\r\n"
              + afooter
              + "Device:  "
              + dname
              + "\r\n"
              + "ID: "
              + fid
              + "\r\n");
      startActivity(emailIntent);
    } catch (Exception e) {
    }
  }

  /**
   * Detection starts five seconds later and only for Fire TV services. aftvInstall stays true
   * while the detection is pending.
   */
  public void checkCastieFTV(ServiceDescription s, String did) {
    delayHandler.postDelayed(
        new Runnable() {
          public void run() {
            if (s != null) {
              if (s.getDevice() instanceof FireTVService) {
                ResponseListener<Object> cl =
                    new ResponseListener<Object>() {
                      @Override
                      public void onSuccess(Object object) {
                        aftvInstall = false;
                        isAFTVInstalled = true;
                      }

                      @Override
                      public void onError(ServiceCommandError error) {
                        aftvInstall = false;

                        // The error callback may arrive off the UI thread, so the popup is posted
                        // to it.
                        CastieGUI.this.runOnUiThread(
                            new Runnable() {
                              @Override
                              public void run() {
                                showPopup(
                                    getResources().getString(R.string.pbCFFTV),
                                        getResources().getString(R.string.pbCFFTVD),
                                    "firetv");
                              }
                            });
                      }
                    };
                try {
                  aftvInstall = true;
                  isAFTVInstalled = false;

                  ((FireTVService) s.getDevice()).detectCastie(cl);
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
            }
          }
        },
        5000);
  }

  public void doFireTVInstall(RemoteInstallService risS) {
    try {
      Log.i(TAG, "Sent Castie install to FireTV");
      if (risS == null) Log.i(TAG, "RIS is null, fallback...");
      risS.installByASIN("YOUR_APP_ASIN")
          .getAsync(
              new RemoteInstallService.FutureListener<Void>() {
                // future.get() rethrows an install failure as ExecutionException; all failures are
                // only logged.
                public void futureIsNow(Future<Void> future) {
                  try {
                    future.get();
                    Log.i(TAG, "RIS called and answered...");
                  } catch (InterruptedException e) {
                    Log.e(TAG, "InterruptedException", e);
                  } catch (ExecutionException e) {
                    Log.e(TAG, "ExecutionException", e);
                  } catch (Exception e) {
                    Log.e(TAG, "Exception", e);
                  }
                }
              });
    } catch (Exception e) {
    }
  }

  public void castLocalScreen() {
    boolean errflag = true;
    // Try the known screen-cast settings screens in turn until one opens
    try {
      Log.d(TAG, "checking SA1...");
      Intent intent = new Intent("android.settings.CAST_SETTINGS");
      startActivity(intent);
      errflag = false;
    } catch (Exception ex) {
      try {
        Log.d(TAG, "checking HTC...");
        Intent intent1 = new Intent("com.htc.wifidisplay.CONFIGURE_MODE_NORMAL");
        startActivity(intent1);
        errflag = false;
      } catch (Exception ex2) {
        try {
          Log.d(TAG, "checking SS...");
          Intent intent2 = new Intent("com.samsung.wfd.LAUNCH_WFD_PICKER_DLG");
          startActivity(intent2);
          errflag = false;
        } catch (Exception ex3) {
          try {
            Log.d(TAG, "checking SA0...");
            Intent intent3 = new Intent("android.settings.WIFI_DISPLAY_SETTINGS");
            startActivity(intent3);
            errflag = false;
          } catch (Exception ex4) {
            errflag = true;
          }
        }
      }
    }
    // Set only when all four settings screens failed to open.
    if (errflag) {
      Log.i(TAG, "We've erred...");
      Utils.sendToast(
          CastieGUI.this,
          "Device " + getResources().getString(R.string.stNS),
          Toast.LENGTH_LONG);
    }
  }

  /**
   * True for a "Castie-" name or an Xbox DIAL device with the player found. Otherwise any service
   * flagged in its description counts. A null device gives false.
   */
  public boolean hasCastiePlayer(ConnectableDevice dm) {
    boolean rv = false;
    if (dm == null) return false;
    if ((dm.getFriendlyName().startsWith(CDash))
        || (isDialXboxCastie(dm))) {
      rv = true;
    } else {
      Collection<DeviceService> dss = dm.getServices();
      for (DeviceService ds : dss) {
        if (ds.getServiceDescription().getCastie()) {
          rv = true;
        }
      }
    }
    return rv;
  }

  /**
   * Only the first Fire TV service on the device is consulted.
   */
  private static boolean isFireTVCastie(ConnectableDevice dm) {
    boolean res = false;
    DeviceService fire = null;
    if (dm != null) {
      Collection<DeviceService> dss = dm.getServices();
      for (DeviceService ds : dss) {
        if (FireTVService.class.isAssignableFrom(ds.getClass())) {
          fire = ds;
          break;
        }
      }

      if (fire == null) return false;
      if (fire != null) {
        return res = ((FireTVService) fire).getServiceDescription().getCastie();
      }
    }
    return res;
  }

  /**
   * Needs the first DIAL service to have found the player and a model name containing "xbox" in
   * any case. A null model name gives false.
   */
  private static boolean isDialXboxCastie(ConnectableDevice dm) {
    boolean dres = false;
    DIALService dial = null;
    if (dm != null) {
      Collection<DeviceService> dss = dm.getServices();
      for (DeviceService ds : dss) {
        if (DIALService.class.isAssignableFrom(ds.getClass())) {
          dial = (DIALService) ds;
          break;
        }
      }
      if (dial == null) return false;
      if (dial != null && dial.castieFound) {
        String modelName = "";
        if (dm.getModelName() != null) {
          modelName = dm.getModelName().toLowerCase();
          if (modelName.contains("xbox")) dres = true;
        }
      }
    }
    return dres;
  }

  public boolean hasCastieXBOXCousin(ConnectableDevice dm) {
    boolean rv = false;
    if (dm.getFriendlyName().startsWith(CDash)) {
      // replace removes every occurrence, not just the prefix: "Castie-Castie-TV" becomes "TV".
      String devName = dm.getFriendlyName().replace(CDash, "");
      DeviceDisplay d = findDeviceBy(devName, 0);
      if (d != null && d.device.getModelName() != null) {
        if (d.device.getModelName().toLowerCase().contains("xbox")) {
          return true;
        }
      }
    }
    return rv;
  }

  /**
   * The context must be an Activity for the review flow to launch.
   */
  public void askRatings(final Context context) {
    try {
      final ReviewManager reviewManager = ReviewManagerFactory.create(context);
      reviewManager
          .requestReviewFlow()
          .addOnCompleteListener(
              new OnCompleteListener<ReviewInfo>() {
                @Override
                public void onComplete(Task<ReviewInfo> task) {
                  if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow =
                        reviewManager.launchReviewFlow((Activity) context, reviewInfo);
                    flow.addOnFailureListener(new OnFailureListener() {
                              @Override
                              public void onFailure(Exception e) {
                              }
                            })
                        .addOnCompleteListener(
                            new OnCompleteListener<Void>() {
                              @Override
                              public void onComplete(Task<Void> task) {
                                hideRating();
                              }
                            });
                  }
                }
              })
          .addOnFailureListener(new OnFailureListener() {
              @Override
              public void onFailure(Exception e) {
              }
          });
    } catch (ActivityNotFoundException ex) {
      ex.printStackTrace();
    }
    // Called right away as well as after the flow completes, so the prompt is hidden even when the
    // request fails.
    hideRating();
  }

  // Applies the owned purchases: updates license/unlock flags, stores the paid state and
  // consumes pending one-time purchases.
  static void handlePurchases(CastieGUI gui, List<Purchase> purchases) {
    boolean wasPaid = CastieGUI.isPaid;
    boolean licenseSeen = false;
    Purchase pandPurchase = null;
    Purchase dlPurchase = null;
    Purchase pbPurchase = null;
    for (Purchase purchase : purchases) {
      switch (purchase.getSku()) {
        case "castie_pandudp":
        case "castie_pdlp":
        case "castie_ppbp":
          if (purchase.getSku().equals("castie_pandudp")) {
            pandPurchase = purchase;
          }
          if (purchase.getSku().equals("castie_pdlp")) {
            dlPurchase = purchase;
          }
          if (purchase.getSku().equals("castie_ppbp")) {
            pbPurchase = purchase;
          }
          // mPPU is overwritten by every unlock purchase in the list, so the last one seen decides
          // it. State 1 is the billing library's purchased state; pending or other states clear
          // the flag.
          if (purchase.getPurchaseState() != 1) {
            gui.mPPU = false;
          } else {
            gui.mPPU = Utils.e_7v(purchase);
          }
          break;
        case "castie_license":
          if (purchase.getPurchaseState() != 1) {
            gui.mPP = false;
          } else {
            gui.mPP = Utils.e_7v(purchase);
          }
          licenseSeen = true;
          break;
        default:
          break;
      }
      if (gui.isDebug) Log.d(TAG, "X " + (gui.mPP ? "Y" : "Z"));
      if (gui.isDebug) Log.d(TAG, "X " + (gui.mPPU ? "Y" : "None"));
      String purchaseToken = purchase.getPurchaseToken();
      // Every unacknowledged purchase is acknowledged, including SKUs the switch ignores.
      if (!purchase.isAcknowledged()) {
        gui.billingClientLifecycle.acknowledgePurchase(purchaseToken);
      }
    }
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(gui.getBaseContext());
    String paidValue = sharedPrefs.getString("amoPaid", "Invalid");
    // Only a license purchase that is present but fails the check clears the paid state. With no
    // license purchase in the list, isPaid and the stored value stay as they were.
    if (licenseSeen && !gui.mPP) {
      CastieGUI.isPaid = false;
      try {
        if (!paidValue.equals("Invalid")) {
          SharedPreferences.Editor editor = sharedPrefs.edit();
          editor.putString("amoPaid", "Invalid");
          editor.commit();
        }
      } catch (Exception e) {
        e.printStackTrace();
        CastieGUI.isPaid = false;
      }
    } else if (licenseSeen && gui.mPP) {
      // The stored value is written only while it still reads "Invalid", so a valid license is
      // encrypted and saved once, not on every call.
      if (paidValue.equals("Invalid")) {
        try {
          String encrypted = flipperCrypto.encrypt("isValid", gui.creds);
          SharedPreferences.Editor editor = sharedPrefs.edit();
          editor.putString("amoPaid", encrypted);
          editor.commit();
          if (gui.isDebug) Log.i(TAG, "STFt");
          CastieGUI.isPaid = true;
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      // This runs even if storing failed above, so a valid license still unlocks for this session.
      if (!wasPaid) {
        CastieGUI.isPaid = true;
      }
    }
    // Ads change only when the paid state actually flipped. force is needed because showHideADS
    // returns early whenever isPaid is already true.
    if (wasPaid != CastieGUI.isPaid) {
      gui.runOnUiThread(
          new Runnable() {
            @Override
            public void run() {
              gui.showHideADS(!CastieGUI.isPaid, true);
            }
          });
    }
    // Because && binds tighter than ||, this reads as (no unlock purchase) || !mPPU. Consumption
    // therefore happens only when at least one unlock purchase exists and mPPU is true. Revocation
    // happens only when such a purchase exists but mPPU is false.
    if (pandPurchase == null && pbPurchase == null && dlPurchase == null || !gui.mPPU) {
      if ((pandPurchase != null || pbPurchase != null || dlPurchase != null) && !gui.mPPU) {
        Utils.revokePAND();
      }
    } else {
      // Consume in order of preference: playback, download, then the combined unlock
      Purchase toConsume = pbPurchase;
      if (toConsume == null) {
        toConsume = dlPurchase;
      }
      if (toConsume == null) {
        toConsume = pandPurchase;
      }
      if (toConsume != null) {
        ConsumeParams params =
            ConsumeParams.newBuilder().setPurchaseToken(toConsume.getPurchaseToken()).build();
        consumePurchase = toConsume;
        gui.billingClientLifecycle.consumeNow(toConsume, params, gui.consumeResponseListener);
      }
    }
    // Both of these run on every call, whether or not anything was consumed or revoked.
    gui.mayPlaySet();
    gui.mayDLSet();
  }

  // Exposed to the scraping WebView so page HTML can be passed back to the activity
  final class HtmlBridge {
    Context context;

    HtmlBridge(Context context) {
      this.context = context;
    }

    @JavascriptInterface
    public final void showHTML(String html) {
      interpretHtml(html);
    }
  }
}
