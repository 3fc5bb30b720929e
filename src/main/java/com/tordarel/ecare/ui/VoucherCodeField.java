/*
 * Joins four EditText groups into one voucher code field. The groups hold 4, 4, 2 and 4
 * characters; focus moves forward when a group fills and back when it empties, and getVoucherCode
 * joins the groups into one string. It is built only through createAndAttach, which finds the four
 * views in the given parent.
 */
package com.tordarel.ecare.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;

import com.tordarel.ecare.R;

public class VoucherCodeField {

    private static final int VOUCHER_CODE_GROUP_COUNT = 4;
    /**
     * Entry i is the length at which group i passes focus on; together they make 14 characters.
     */
    private static final int[] VOUCHER_CODE_FIELDS_SIZES = {4, 4, 2, 4};

    private EditText[] mVoucherCodeFields = new EditText[VOUCHER_CODE_GROUP_COUNT];

    /**
     * parentView must contain all four voucher_code_field ids, because a missing one leaves a null
     * entry and addTextChangedListener then throws a NullPointerException.
     */
    private VoucherCodeField(ViewGroup parentView) {
        mVoucherCodeFields[0] = parentView.findViewById(R.id.voucher_code_field_1);
        mVoucherCodeFields[1] = parentView.findViewById(R.id.voucher_code_field_2);
        mVoucherCodeFields[2] = parentView.findViewById(R.id.voucher_code_field_3);
        mVoucherCodeFields[3] = parentView.findViewById(R.id.voucher_code_field_4);

        for (int i = 0; i < VOUCHER_CODE_GROUP_COUNT; i++) {
            final int position = i;
            mVoucherCodeFields[i].addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable e) {
                    // Example: typing the fourth character into group 1 focuses group 2, and
                    // typing the second into group 3 focuses group 4, while filling group 4 moves
                    // nothing. Deleting the last character of group 2 moves focus back to group 1,
                    // and emptying group 1 jumps to group 4 only if group 4 has text.
                    if (e.length() == VOUCHER_CODE_FIELDS_SIZES[position] && position < VOUCHER_CODE_GROUP_COUNT - 1) {
                        // move focus to next
                        mVoucherCodeFields[position + 1].requestFocus();
                    } else if (e.length() == 0 && position < VOUCHER_CODE_GROUP_COUNT && position > 0) {
                        // move focus backwards
                        mVoucherCodeFields[position - 1].requestFocus();
                    } else if (e.length() == 0 && position == 0 && mVoucherCodeFields[3].getText().toString().length() > 0) {
                        // move focus from the first field to the last one
                        mVoucherCodeFields[3].requestFocus();
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

        }
    }

    public static VoucherCodeField createAndAttach(ViewGroup parentView) {
        return new VoucherCodeField(parentView);
    }

    public void requestFocus() {
        mVoucherCodeFields[0].requestFocus();
    }

    public void clearFocus() {
        mVoucherCodeFields[0].clearFocus();
    }

    public void clear() {
        for (EditText voucherCodeField : mVoucherCodeFields) {
            // setText fires the watchers above, so clearing also shifts focus as the groups empty.
            voucherCodeField.setText("");
        }
    }

    public String getVoucherCode() {
        StringBuilder sb = new StringBuilder();
        for (EditText voucherCodeField : mVoucherCodeFields) {
            // Groups are joined with no separator, so 1234, 5678, 90 and 1234 give 12345678901234.
            sb.append(voucherCodeField.getText().toString());
        }
        return sb.toString();
    }
}
