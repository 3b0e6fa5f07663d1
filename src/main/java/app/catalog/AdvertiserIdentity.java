/*
 * Wraps one identity string for three callers: parse reports whether a JSON object's
 * advertiser_new_identity field equals it, handleBody passes it with a response body to
 * CatalogRepository.validateResponse, and invoke forwards it as the decoder name in an
 * onVideoDecoderInitialized call. Only the four-argument constructor fills the event time and the
 * two times that invoke sends.
 */
package app.catalog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

import app.control.JsonValueReader;
import app.proxy.BodyHandler;

public final class AdvertiserIdentity implements BodyHandler, JsonValueReader, ListenerSet.Event {
	@Override
	public Object parse(JSONObject obj) {
		var sid = obj.optString("advertiser_new_identity", "");
		return Boolean.valueOf(this.identity.equals(sid));
	}

	@Override
	public void invoke(Object o) {
		// A listener of any other type throws ClassCastException here.
		var cb = (AnalyticsListener) o;
		cb.onVideoDecoderInitialized(eventTime, identity, initializedTimestampMs, initializationDurationMs);
	}

	@Override
	public void handleBody(String body) throws IOException, JSONException {
		CatalogRepository.validateResponse(this.identity, body);
	}

	/**
	 * The listener form: event time, decoder name and both times are passed on to invoke().
	 */
	public AdvertiserIdentity(AnalyticsListener.EventTime settings, String advertiserId, long firstConnectTimeoutMs, long reconnectTimeoutMs) {
		this(advertiserId);
		this.eventTime = settings;
		this.initializedTimestampMs = firstConnectTimeoutMs;
		this.initializationDurationMs = reconnectTimeoutMs;
	}

	/**
	 * With this constructor eventTime stays null and both times stay zero.
	 */
	public AdvertiserIdentity(String sid) {
		this.identity = sid;
	}

	public final String identity;
	public AnalyticsListener.EventTime eventTime;
	public long initializedTimestampMs;
	public long initializationDurationMs;
}
