// Stand-in for Connect SDK written from the app's calls: a capability filter that the app builds but never applies.
package com.connectsdk.discovery;

public class CapabilityFilter {
    public CapabilityFilter(String... capabilities) {}
}
