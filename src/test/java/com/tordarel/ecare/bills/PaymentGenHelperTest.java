/*
 * Unit tests of PaymentGenHelper's gateway form, parsed back into ordered fields and checked
 * against the rules the gateway expects. form() splits the urlencoded string into a LinkedHashMap,
 * whose field order the checksum depends on. checksumHolds rebuilds the checksum: every field
 * except the CheckSum ones is joined in form order, the three-digit lengths must end the header,
 * and the MD5 of header, values and the merchant's key must equal the CheckSum field. The two
 * tests cover the bill merchant and the top-up merchant, the latter also normalising and rejecting
 * numbers.
 */
package com.tordarel.ecare.bills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.tordarel.ecare.util.PaymentGenHelper;

import org.junit.Test;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

/** The gateway form: merchant by kind, amount in hundredths, lengths header and keyed MD5 checksum. */
public class PaymentGenHelperTest {

    /**
     * The same payer details serve every form built in these tests.
     */
    private static final PaymentGenHelper.PaymentDetails WHO = new PaymentGenHelper.PaymentDetails("marko", "38971200002", "t");

    static Map<String, String> form(String data) {
        Map<String, String> f = new LinkedHashMap<>();
        for (String pair : data.split("&")) {
            // Limit 2 keeps any "=" inside a value; each value is decoded as UTF-8.
            String[] kv = pair.split("=", 2);
            f.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return f;
    }

    static void checksumHolds(Map<String, String> f, String password) throws Exception {
        StringBuilder values = new StringBuilder(), lengths = new StringBuilder();
        for (String key : f.keySet()) {
            if (!key.startsWith("CheckSum")) {
                values.append(f.get(key));
                // Each value's length as three zero-padded digits; a five-character value such as
                // "15000" adds "005".
                lengths.append(String.format("%03d", f.get(key).length()));
            }
        }
        String header = f.get("CheckSumHeader");
        // Only the part after the header's last comma is the lengths list; the part before it is
        // left unchecked.
        assertEquals(lengths.toString(), header.substring(header.lastIndexOf(',') + 1));
        byte[] md5 = MessageDigest.getInstance("MD5").digest((header + values + password).getBytes());
        // %032x over an unsigned BigInteger keeps leading zeros, so the hex matches a 32-character
        // checksum.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), f.get("CheckSum"));
    }

    @Test
    public void billFormGoesToTheBillMerchantWithItsChecksum() throws Exception {
        Map<String, String> f = form(new PaymentGenHelper().generatePaymentRequestData("150", "INV52", "38971200002", WHO));
        assertEquals("1000000032", f.get("PayToMerchant"));
        // The amount is sent in hundredths: "150" becomes "15000".
        assertEquals("15000", f.get("AmountToPay"));
        assertEquals("INV52", f.get("Details3"));
        assertEquals("https://ecare.example/mcarev3/api/api/ecare/onCsyOkUrl", f.get("PaymentOKURL"));
        checksumHolds(f, "PAY_BILL_PASSWORD_PLACEHOLDER");
    }

    @Test
    public void topUpFormNormalisesTheNumberAndRejectsBadOnes() throws Exception {
        // A null invoice makes this a top-up form, paid to the top-up merchant and keyed with its
        // own password.
        Map<String, String> f = form(new PaymentGenHelper().generatePaymentRequestData("500", null, "071234567", WHO));
        assertEquals("1000000007", f.get("PayToMerchant"));
        // The leading 0 of "071234567" is replaced by 389, giving "38971234567".
        assertEquals("38971234567", f.get("Details3"));
        checksumHolds(f, "TOPUP_VOUCHER_PASSWORD_PLACEHOLDER");
        // A number that is too short and a null number both throw instead of producing a form.
        assertThrows(Exception.class, () -> new PaymentGenHelper().generatePaymentRequestData("500", null, "3897123", WHO));
        assertThrows(Exception.class, () -> new PaymentGenHelper().generatePaymentRequestData("500", null, null, WHO));
    }
}
