/*
 * Joins four single-character EditText boxes found in a given ViewGroup into one four-character
 * code entry. Typing into a box moves focus to the next one. Text landing in the last box joins
 * all four and hands the result to the Listener, while delete on an empty box steps focus back.
 * The public currentPosition field, written by the text watchers and read by the key listeners,
 * tracks which box is being edited. An optional error TextView is hidden on any edit, and an
 * onTextChangeListener also hears every change.
 */
package com.tordarel.ecare.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tordarel.ecare.R;

public class EmbgCodeFiled {

    /**
     * Index order follows the ids embg_code_field_1 to embg_code_field_4.
     */
    private EditText[] mEmbgCodeFields;
    private Listener mListener;
    private static final int EMBG_CODE_LENGTH = 4;
    /**
     * Kept in 0..3: set to a box's index when it empties, and to the next index when a box fills.
     */
    public int currentPosition = 0;
    public TextView errorMsg;

    private EmbgCodeFiled(ViewGroup viewGroup, Listener listener) {

        mEmbgCodeFields = new EditText[EMBG_CODE_LENGTH];

        mListener = listener;
        mEmbgCodeFields[0] = viewGroup.findViewById(R.id.embg_code_field_1);
        mEmbgCodeFields[1] = viewGroup.findViewById(R.id.embg_code_field_2);
        mEmbgCodeFields[2] = viewGroup.findViewById(R.id.embg_code_field_3);
        mEmbgCodeFields[3] = viewGroup.findViewById(R.id.embg_code_field_4);

        int i = 0;
        for (; i < EMBG_CODE_LENGTH; i++) {

            EditText embgCodeField = mEmbgCodeFields[i];
            // Each watcher and key listener needs its own copy of the box index.
            final int position = i;
            embgCodeField.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable textEditable) {
                    // A text-change listener gets the joined boxes on every change, empty boxes included.
                    if (mListener instanceof onTextChangeListener) {
                        StringBuilder code = new StringBuilder();
                        for (EditText field : mEmbgCodeFields) {
                            code.append(field.getText());
                        }
                        ((onTextChangeListener) mListener).textChanged(code.toString());
                    }
                    // An emptied box becomes the current one and focus is not advanced.
                    if (textEditable.length() == 0) {
                        currentPosition = position;
                        return;
                    }

                    // Boxes 0 to 2 pass focus on: typing "7" into box 1 focuses box 2 and sets
                    // currentPosition to 2.
                    if (position < 3) {
                        mEmbgCodeFields[position + 1].requestFocus();
                        currentPosition = position + 1;
                    } else {
                        // Earlier boxes may still be empty, so the joined code can be shorter than
                        // four characters; for example "1", "", "3", "4" gives "134".
                        StringBuilder embgCode = new StringBuilder();
                        for (int j = 0; j < EMBG_CODE_LENGTH; j++) {
                            embgCode.append(mEmbgCodeFields[j].getText());
                        }
                        if (mListener != null) {
                            mListener.onEmbgCodeEntered(embgCode.toString());
                        }
                    }
                }

                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Hides the error as soon as any box changes.
                    if (errorMsg != null) if (errorMsg.getVisibility() == View.VISIBLE)
                        errorMsg.setVisibility(View.GONE);
                }
            });

            embgCodeField.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        // Uses currentPosition, not this box's index. With boxes 0 and 1 filled
                        // and box 2 current and empty, delete focuses box 1.
                        if (mEmbgCodeFields[currentPosition].length() == 0
                                && currentPosition < EMBG_CODE_LENGTH && currentPosition > 0) {
                            mEmbgCodeFields[currentPosition - 1].requestFocus();
                        } else if (mEmbgCodeFields[currentPosition].length() == 0
                                && currentPosition == 0) {
                            // From an empty first box, delete wraps to the last box only when that
                            // box holds text.
                            if (mEmbgCodeFields[3].getText().toString().length() > 0)
                                mEmbgCodeFields[3].requestFocus();
                        }
                    }
                    // Returning false leaves the key to the EditText's own handling.
                    return false;
                }

            });
        }
    }

    public static EmbgCodeFiled attach(ViewGroup viewGroup, Listener listener) {
        return new EmbgCodeFiled(viewGroup, listener);
    }

    public void requestFocus() {

        // Clearing first makes the request a real focus change even when box 0 already has focus.
        mEmbgCodeFields[0].clearFocus();
        mEmbgCodeFields[0].requestFocus();
        Log.d("kyboard", "request focus to 0 edittext to show keyboard");
    }

    public void clear() {

        for (EditText embgCodeField : mEmbgCodeFields) {
            // Each setText fires that box's watcher, so after clear currentPosition is 3 and a
            // text-change listener is told four times.
            embgCodeField.setText("");
        }
    }

    public interface Listener {
        void onEmbgCodeEntered(String embgCode);
    }

    /**
     * Passed to attach like a Listener; it hears every change, so the complete-code call does nothing.
     */
    public interface onTextChangeListener extends Listener {
        void textChanged(String embgCode);
        default void onEmbgCodeEntered(String embgCode) {}
    }

    public void setCode(String code) {
        // Any length other than four is ignored. For "5821", the boxes fill in turn and the last
        // setText passes "5821" to the Listener.
        if (code.length() == EMBG_CODE_LENGTH) {
            {
                char[] chars = code.toCharArray();
                for (int i = 0; i < EMBG_CODE_LENGTH; ++i) {
                    mEmbgCodeFields[i].setText(String.valueOf(chars[i]));
                }
            }
        }
    }

    public void setErrorMessageTextView(TextView errorMsg) {
        this.errorMsg = errorMsg;
    }
}
