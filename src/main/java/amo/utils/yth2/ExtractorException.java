package amo.utils.yth2;

/** Raised when a video's streams cannot be read; the message is never null. */
public class ExtractorException extends Exception {
    public ExtractorException(String message) { super(message == null ? "Extraction failed" : message); }
}
