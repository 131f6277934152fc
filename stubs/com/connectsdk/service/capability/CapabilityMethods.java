// Stand-in for Connect SDK written from the app's calls: marks a capability interface.
package com.connectsdk.service.capability;

public interface CapabilityMethods {
}
