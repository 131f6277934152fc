package amo.utils.subtitles;

/** A subtitle search: only its title query is sent; the languages come by AsyncSubtitles.setLanguagesArray. */
public class ORequest {
    private final String query;

    public ORequest(String filePath, String query, String imdbId, String[] languages) { this.query = query; }

    public String getQuery() { return query; }
}
