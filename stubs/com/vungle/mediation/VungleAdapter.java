// Stand-in for the Vungle mediation adapter for rewarded ads (used only as the key of its extras).
package com.vungle.mediation;

public class VungleAdapter {
}
