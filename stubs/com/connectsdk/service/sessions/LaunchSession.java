// Stand-in for Connect SDK written from the app's calls: a launched media session (held, never used).
package com.connectsdk.service.sessions;

public class LaunchSession {
}
