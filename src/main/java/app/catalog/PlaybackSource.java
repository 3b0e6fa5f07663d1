package app.catalog;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlaybackSource {
    public final String kind, url, provider, session, mimeType, audioLanguage;
    public final long durationMs;
    public final int resolution;
    public final JSONArray availableResolutions, alternatives;
    public final LinkedHashMap<String, String> headers;
    public PlaybackSource(JSONObject root, String selectedLanguage, String titleId, int season, int episode, boolean enrichedTitle) throws IOException,JSONException{
        if(root.getInt("schema_version")!=1||!titleId.equals(root.getString("title_id"))||root.getInt("season")!=season||root.getInt("episode")!=episode) throw new IOException("Wrong playback identity");
        String returnedLanguage=root.optString("audio_language",""); audioLanguage=returnedLanguage;
        boolean primaryFallback=enrichedTitle&&returnedLanguage.isEmpty()&&selectedLanguage.equals(root.optString("requested_language"))&&root.optString("catalogue_mode").equals("library")&&root.optString("language_match").equals("primary_language");
        if(!selectedLanguage.isEmpty()&&!primaryFallback&&(!selectedLanguage.equals(returnedLanguage)||!root.optString("language_match").equals("exact"))) throw new IOException("The source did not match the selected language");
        provider=root.getString("provider"); if(!provider.matches("[a-z][a-z0-9_-]{0,31}")) throw new IOException("Invalid provider");
        session=root.getString("session"); if(!session.matches("[A-Za-z0-9_-]{40,80}")) throw new IOException("Invalid playback session");
        JSONObject playback=root.getJSONObject("playback"); kind=playback.getString("kind");
        if(!kind.equals("direct")&&!kind.equals("embed")) throw new IOException("Unsupported playback method");
        url=PlaybackApi.toMediaUrl(playback.getString("url")); mimeType=playback.optString("mime_type","");
        playback.optLong("expires_at",0); durationMs=Math.max(0,playback.optLong("duration",0)*1000);
        resolution=playback.optInt("resolution",0); availableResolutions=playback.optJSONArray("available_resolutions")==null?new JSONArray():playback.getJSONArray("available_resolutions");
        alternatives=playback.optJSONArray("alternatives")==null?new JSONArray():playback.getJSONArray("alternatives");
        headers=new LinkedHashMap<>(); JSONObject rawHeaders=playback.optJSONObject("headers");
        if(rawHeaders!=null) for(Iterator<String> names=rawHeaders.keys();names.hasNext();){
            String name=names.next(), value=rawHeaders.getString(name), normalized=name.toLowerCase(Locale.ROOT);
            if(!name.matches("[A-Za-z][A-Za-z0-9-]{0,63}")||value.length()>8192||value.matches("(?s).*[\\r\\n\\u0000].*")||Arrays.asList("host","connection","content-length","transfer-encoding","proxy-authorization","cookie").contains(normalized)) throw new IOException("Invalid media header");
            headers.put(name,value);
        }
    }
}
