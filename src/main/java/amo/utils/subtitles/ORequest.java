package amo.utils.subtitles;

/** A subtitle search: by file, by title query or by IMDb id, in the given ISO-639-2 languages. */
public class ORequest {
    private final String filePath, query, imdbId;
    private final String[] languages;

    public ORequest(String filePath, String query, String imdbId, String[] languages) {
        this.filePath = filePath; this.query = query; this.imdbId = imdbId; this.languages = languages;
    }

    public String getFilePath() { return filePath; }
    public String getQuery() { return query; }
    public String getImdbId() { return imdbId; }
    public String[] getLanguages() { return languages; }
}
