/*
 * Pins Utils.compareVersions, expected to return 1, -1 or 0, and JsonUtils.extractReturnInfo,
 * which must read the return code nested under ReturnInfo or at the top level and reject null or
 * incomplete answers.
 */
package com.tordarel.ecare.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.tordarel.ecare.network.ReturnInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The forced-update gate and the answer check that every request rests on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

    @Test
    public void versionsCompareByNumericParts() {
        // Parts compare as numbers: 10 > 9 makes 7.10 newer, though as text "10" sorts before "9".
        assertEquals(1, Utils.compareVersions("7.10", "7.9"));
        assertEquals(-1, Utils.compareVersions("7.4", "7.5"));
        assertEquals(0, Utils.compareVersions("7.5", "7.5"));
        // With equal leading parts, the version with an extra part counts as newer.
        assertEquals(1, Utils.compareVersions("7.5.1", "7.5"));
        assertThrows(NumberFormatException.class, () -> Utils.compareVersions("7.x", "7.5"));
    }

    @Test
    public void returnInfoIsReadNestedOrFlatAndBrokenAnswersAreRejected() throws Exception {
        ReturnInfo nested = JsonUtils.extractReturnInfo(new JSONObject(
                "{\"ReturnInfo\":{\"ReturnCode\":205,\"Reason\":\"r\",\"Description\":\"d\"}}"));
        assertEquals(205, nested.mReturnCode);
        ReturnInfo flat = JsonUtils.extractReturnInfo(new JSONObject(
                "{\"ReturnCode\":\"401\",\"Reason\":\"r\",\"Description\":\"d\"}"));
        assertEquals(401, flat.mReturnCode);
        assertThrows(JsonUtils.InvalidDataException.class, () -> JsonUtils.extractReturnInfo(
                new JSONObject("{\"ReturnInfo\":{\"ReturnCode\":200}}")));
        assertThrows(JsonUtils.InvalidDataException.class, () -> JsonUtils.extractReturnInfo(null));
    }
}
