package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.bootstrap.IdentityResolver;
import com.bravemex.protobuf.StringUtils;

/** J105: the rules of the installation id and the install campaign. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InstallationIdTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes the shared state file directly and clears the cached id, so the next read goes to the
     * file.
     */
    private void store(String json) throws Exception {
        Files.write(SupportUtils.sharedStateFile(context).toPath(), json.getBytes(StandardCharsets.UTF_8));
        InstallationId.cachedId = null;
    }

    @Test
    public void damagedStoredIdGivesWayToTheLegacyOne() throws Exception {
        String legacy = "123456789012345678901234";
        context.getSharedPreferences("fenreren_installation", 0).edit().putString("device_id", legacy).commit();
        // "12ab" is not a valid 24-digit id, so the stored value is passed over for the legacy
        // preference.
        store("{\"installation_id\":\"12ab\"}");
        assertEquals(legacy, InstallationId.getInstallationId(context));
        // Without the cache the same legacy id comes back, so the result does not depend on the
        // cached value.
        InstallationId.cachedId = null;
        assertEquals(legacy, InstallationId.getInstallationId(context));
    }

    @Test
    public void newIdIsTwentyFourDigitsAndSetsTheDefaultCampaign() throws Exception {
        // "0000" fails validation, so parse has to make a new id.
        JSONObject state = new JSONObject("{\"installation_id\":\"0000\"}");
        String id = (String) new IdentityResolver(context, 5).parse(state);
        // The id must pass validation and may not start with '0'.
        assertTrue(id, InstallationId.isValidInstallId(id) && id.charAt(0) != '0');
        assertEquals("internal_camp01", state.getString("advertiser_original_campaign"));
        // The second parse reads the id written into state and does not make another one.
        assertEquals(id, new IdentityResolver(context, 5).parse(state));
    }

    @Test
    public void storedCampaignWinsOverTheDefault() throws Exception {
        // A blank original campaign counts as unset. The new identity fills it and is written back
        // to the file.
        store("{\"advertiser_original_campaign\":\" \",\"advertiser_new_identity\":\"tv_promo\"}");
        assertEquals("tv_promo", StringUtils.getCampaign(context));
        assertTrue(new String(Files.readAllBytes(SupportUtils.sharedStateFile(context).toPath()), StandardCharsets.UTF_8)
                .contains("\"advertiser_original_campaign\":\"tv_promo\""));
    }
}
