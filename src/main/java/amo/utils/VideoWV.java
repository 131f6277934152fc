package amo.utils;

// A media link found in the web view; only its type is used so far.
public class VideoWV {
}
