// Stand-in for Play In-App Review's ReviewInfo: a granted (but never shown) review request.
package com.google.android.play.core.review;

public class ReviewInfo {
    ReviewInfo() {
    }
}
