package amo.utils.subtitles;

import java.util.Locale;

/** One search result: a subtitle file, its language (ISO-639-2) and where to download it. */
public class OSubtitle {
    private final String subFileName, subLanguageID, subDownloadLink;

    public OSubtitle(String subFileName, String subLanguageID, String subDownloadLink) {
        this.subFileName = subFileName; this.subLanguageID = subLanguageID; this.subDownloadLink = subDownloadLink;
    }

    public String getSubFileName() { return subFileName; }
    public String getSubLanguageID() { return subLanguageID; }
    public String getSubDownloadLink() { return subDownloadLink; }

    /** The file's extension, e.g. "srt". */
    public String getSubFormat() { return subFileName.substring(subFileName.lastIndexOf('.') + 1).toLowerCase(); }

    /** The file name without its extension and language code. */
    public String getMovieName() {
        String n = subFileName.substring(0, Math.max(0, subFileName.lastIndexOf('.')));
        return n.toLowerCase().endsWith("." + subLanguageID.toLowerCase()) ? n.substring(0, n.length() - subLanguageID.length() - 1) : n;
    }

    /** The two-letter code of the language, or "" when it has none. */
    public String getISO639() {
        for (String iso2 : Locale.getISOLanguages())
            if (new Locale(iso2).getISO3Language().equalsIgnoreCase(subLanguageID)) return iso2;
        return "";
    }

    public String getLanguageName() {
        String iso2 = getISO639();
        return iso2.equals("") ? subLanguageID : new Locale(iso2).getDisplayLanguage(Locale.ENGLISH);
    }
}
