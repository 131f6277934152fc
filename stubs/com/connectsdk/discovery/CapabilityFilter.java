// Stand-in for Connect SDK written from the app's calls: a list of capabilities (the app never applies one).
package com.connectsdk.discovery;

import java.util.Arrays;
import java.util.List;

public class CapabilityFilter {
    final List<String> capabilities;

    public CapabilityFilter(String... capabilities) { this.capabilities = Arrays.asList(capabilities); }
}
