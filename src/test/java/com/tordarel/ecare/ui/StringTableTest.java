/*
 * Checks StringTable with JUnit under Robolectric: one test builds a table from a JSON object and
 * looks keys up, the other copies a table into an empty one through serialize and deserialize.
 */
package com.tordarel.ecare.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every text of the app comes through the string table. */
@RunWith(RobolectricTestRunner.class)
public class StringTableTest {

    @Test
    public void missingKeyShowsItsNameAndFirstValueWins() throws Exception {
        StringTable table = new StringTable(new JSONObject("{\"title\":\"Hello\"}"));
        // A second addString for a key already present is expected to leave the first value in
        // place.
        table.addString("title", "Again");
        assertEquals("Hello", table.getString("title"));
        // A key absent from the table is expected back as its name in the form "<name missing>".
        assertEquals("<other missing>", table.getString("other"));
    }

    @Test
    public void serializedTableRestoresItsStrings() throws Exception {
        StringTable table = new StringTable(new JSONObject("{\"a\":\"1\",\"b\":\"x=y;z\"}"));
        StringTable restored = new StringTable();
        assertTrue(restored.isStringTableEmpty());
        // Value b holds '=' and ';', and the round trip must keep it unchanged.
        restored.deserialize(table.serialize());
        assertEquals("x=y;z", restored.getString("b"));
        assertEquals("1", restored.getString("a"));
    }
}
