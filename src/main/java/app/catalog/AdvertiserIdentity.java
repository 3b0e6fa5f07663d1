package app.catalog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.control.JsonValueReader;
import app.proxy.BodyHandler;

public final class AdvertiserIdentity implements BodyHandler, JsonValueReader, f0.m {
	@Override
	public Object parse(JSONObject obj) {
		// A missing field reads as empty, which matches only an empty identity.
		var sid = obj.optString("advertiser_new_identity", "");
		return Boolean.valueOf(this.identity.equals(sid));
	}

	@Override
	public void c(Object o) {
		var cb = (n0.b_2) o;
		cb.a(identity);
	}

	@Override
	public void handleBody(String body) throws IOException, JSONException {
		CatalogRepository.validateResponse(this.identity, body);
	}

	/**
	 * The settings and both timeouts are ignored; only the advertiser id is kept.
	 */
	public AdvertiserIdentity(n0.a_2 settings, String advertiserId, long firstConnectTimeoutMs, long reconnectTimeoutMs) {
		this(advertiserId);
	}

	public AdvertiserIdentity(String sid) {
		this.identity = sid;
	}

	public final String identity;
}
