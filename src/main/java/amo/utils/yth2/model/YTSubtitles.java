package amo.utils.yth2.model;

/** A caption track of a video; the app reads none, so only its type is used. */
public class YTSubtitles {
}
