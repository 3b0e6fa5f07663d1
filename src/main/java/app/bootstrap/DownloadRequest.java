/*
 * Validates a MediaItem plus a season and episode and turns them into an immutable download
 * request with a type, a key and a playback entry address that carries the choices as query
 * parameters. isValid gates the constructor, which then checks language, provider and mode again,
 * zeroes season and episode for movies and takes its key from buildKey. Every rejected input in
 * the constructor ends in IllegalArgumentException, so no partly filled request is returned.
 */
package app.bootstrap;

import okhttp3.HttpUrl;

import media.ContentKind;
import media.MediaItem;

import app.catalog.PlaybackApi;


public final class DownloadRequest {
   /**
    * Holds "movie" only when the item kind is MOVIE; every other kind is stored as "tv".
    */
   public final String type;
   public final String url;
   public final String key;
   /**
    * Always 0 for movies, whatever was passed; for TV at least 1, or the constructor throws.
    */
   public final int season;
   public final int episode;
   public final String titleId;
   public final String titleRef;
   public final String audioLanguage;
   public final String provider;
   public final String mode;
   /** Names DownloadRequestBuilder uses: imdbId = titleId, contentId = titleRef, requestedLanguage
    *  = audioLanguage, catalogueMode = mode, id = key. */
   public final String imdbId;
   public final String contentId;
   public final String requestedLanguage;
   public final String catalogueMode;
   public final String id;

   public DownloadRequest(MediaItem item, int season, int episode) {
      super();
      if(isValid(item)) {
         byte isMovie;
         if(item.kind == ContentKind.MOVIE) {
            isMovie = 1;
         } else {
            isMovie = 0;
         }

         this.type = isMovie != 0?"movie":"tv";
         this.titleId = item.titleId;
         this.titleRef = item.titleRef;
         this.audioLanguage = item.audioLanguage;
         this.provider = item.provider;
         this.mode = item.mode;
         // The language must be empty or two or three lowercase letters with an optional
         // hyphenated tag of 2 to 8 letters or digits, e.g. "en" or "pt-BR". The provider must be
         // empty or a lowercase letter followed by at most 31 lowercase letters, digits,
         // underscores or hyphens.
         if(!this.audioLanguage.isEmpty() && !this.audioLanguage.matches("[a-z]{2,3}(?:-[A-Za-z0-9]{2,8})?")) {
            throw new IllegalArgumentException("Invalid download language");
         } else if(!this.provider.isEmpty() && !this.provider.matches("[a-z][a-z0-9_-]{0,31}")) {
            throw new IllegalArgumentException("Invalid download provider");
         } else if(!this.mode.equals("library") && !this.mode.equals("audio")) {
            throw new IllegalArgumentException("Invalid download mode");
         } else if(this.type.equals("tv") && (season < 1 || episode < 1)) {
            throw new IllegalArgumentException("Choose an episode");
         } else {
            this.season = this.type.equals("movie") ? 0 : season;
            this.episode = !this.type.equals("movie") ? episode : 0;
            // buildKey gets the raw season and episode, but it ignores them for movies, so the key
            // agrees with the zeroed fields.
            this.key = buildKey(item, season, episode);
            this.imdbId = this.titleId;
            this.contentId = this.titleRef;
            this.requestedLanguage = this.audioLanguage;
            this.catalogueMode = this.mode;
            this.id = this.key;
            // Season and episode go into the query as "0" for movies. The host is the one
            // PlaybackApi.buildEntryUrl uses, so PlaybackApi.isPlaybackEntryUrl accepts the address.
            HttpUrl.Builder queryBuilder = HttpUrl.get("https://content-service.example/playback/v1/entry").newBuilder();
            // All six parameters are added even when empty, as in "audio_language="; HttpUrl
            // encodes each value.
            queryBuilder.addQueryParameter("mode", this.mode);
            queryBuilder.addQueryParameter("title_id", this.titleId);
            queryBuilder.addQueryParameter("audio_language", this.audioLanguage);
            queryBuilder.addQueryParameter("preferred_provider", this.provider);
            queryBuilder.addQueryParameter("season", Integer.toString(this.season));
            queryBuilder.addQueryParameter("episode", Integer.toString(this.episode));
            this.url = queryBuilder.build().toString();
         }
      } else {
         throw new IllegalArgumentException("Invalid download title");
      }
   }

   public static boolean isValid(MediaItem item) {
      // Returns false, without throwing, for a null item, kind, language or provider, a title id
      // PlaybackApi refuses, a malformed language or provider, or any mode other than "library" or
      // "audio".
      if(item != null && item.kind != null && PlaybackApi.isValidContentId(item.titleId) && item.audioLanguage != null && (item.audioLanguage.isEmpty() || item.audioLanguage.matches("[a-z]{2,3}(?:-[A-Za-z0-9]{2,8})?")) && item.provider != null && (item.provider.isEmpty() || item.provider.matches("[a-z][a-z0-9_-]{0,31}")) && ("library".equals(item.mode) || "audio".equals(item.mode))) {
         return true;
      } else {
         return false;
      }
   }

   // Options are only part of the key when they differ from the defaults.
   public static String buildKey(MediaItem item, int season, int episode) {
      boolean isTv;
      if(item.kind == ContentKind.TV) {
         isTv = true;
      } else {
         isTv = false;
      }

      // Repeats the episode check so a direct call to buildKey cannot build a TV key with season
      // or episode below 1.
      if(isTv && (season < 1 || episode < 1)) {
         throw new IllegalArgumentException("Choose an episode");
      } else {
         StringBuilder builder = new StringBuilder();
         String part;
         if(isTv) {
            part = "tv:";
         } else {
            part = "movie:";
         }

         builder = builder.append(part).append(item.titleId);
         if(isTv) {
            part = ":" + season + ":" + episode;
         } else {
            part = "";
         }

         // For a TV item with title id T, season 2, episode 5, empty language and provider and
         // mode "library", the key is "tv:T:2:5". With language "en" it becomes
         // "tv:T:2:5:mode:library:audio:en:source:auto".
         String key = builder.append(part).toString();
         // Options are added when a language is set, the mode is not "library", or the provider is
         // neither empty nor "vidsrc"; an empty provider is written as "auto".
         if(!item.audioLanguage.isEmpty() || !item.provider.isEmpty() && !item.provider.equals("vidsrc") || !"library".equals(item.mode)) {
            StringBuilder withOptions = new StringBuilder(key).append(":mode:").append(item.mode).append(":audio:").append(item.audioLanguage).append(":source:");
            String source;
            if(item.provider.isEmpty()) {
               source = "auto";
            } else {
               source = item.provider;
            }

            key = withOptions.append(source).toString();
         }

         return key;
      }
   }
}
