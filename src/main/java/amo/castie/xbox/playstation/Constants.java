package amo.castie.xbox.playstation;

// Build constants. The ad ids are AdMob's public sample test ids, not the app's own.
public class Constants {
    public static boolean isDebug = false;
    // Free build tag: paid builds drop "f-" or turn "f-a" into "p".
    public static String castieVer = "f-a1";
    public static String castie_pubid = "ca-app-pub-3940256099942544~3347511713";
    public static String castie_adidi = "ca-app-pub-3940256099942544/1033173712";
    public static String castie_rewad = "ca-app-pub-3940256099942544/5224354917";
}
