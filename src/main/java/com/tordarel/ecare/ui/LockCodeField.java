/*
 * Binds four single-character EditText boxes in a given ViewGroup into one four-character lock
 * code entry. Filling a box moves focus to the next. Text in the last box joins all four and
 * passes them to Listener.onLockCodeEntered, while delete on an empty box steps focus back. The
 * public currentPosition field is shared between the text watchers that set it and the key
 * listeners that read it. Instances come only from attach.
 */
package com.tordarel.ecare.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.tordarel.ecare.R;

public class LockCodeField {

    private EditText[] mLockCodeFields;

    private Listener mListener;

    private LockCodeField(ViewGroup viewGroup, Listener listener) {

        // The box order follows the field ids 1 to 4.
        mLockCodeFields = new EditText[LOCK_CODE_LENGTH];

        mListener = listener;
        mLockCodeFields[0] = viewGroup.findViewById(R.id.lock_code_field_1);
        mLockCodeFields[1] = viewGroup.findViewById(R.id.lock_code_field_2);
        mLockCodeFields[2] = viewGroup.findViewById(R.id.lock_code_field_3);
        mLockCodeFields[3] = viewGroup.findViewById(R.id.lock_code_field_4);

        int i = 0;
        for (; i < LOCK_CODE_LENGTH; i++) {

            EditText lockCodeField = mLockCodeFields[i];
            final int position = i;
            lockCodeField.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable textEditable) {

                    // An emptied box becomes the current one and focus stays where it is.
                    if (textEditable.length() == 0) {
                        currentPosition = position;
                        return;
                    }

                    // Boxes 0 to 2 pass focus forward; filling box 0 focuses box 1 and sets
                    // currentPosition to 1.
                    if (position < 3) {
                        mLockCodeFields[position + 1].requestFocus();
                        currentPosition = position+1;
                    } else {
                        // Joins whatever the boxes hold, so if a box is left empty the code passed
                        // on is shorter than four characters.
                        StringBuilder lockCode = new StringBuilder();
                        int j = 0;
                        for (; j < LOCK_CODE_LENGTH; j++) {
                            lockCode.append(mLockCodeFields[j].getText());
                        }
                        if (mListener != null) {
                            mListener.onLockCodeEntered(lockCode.toString());
                        }
                    }
                }

                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }
            });

            lockCodeField.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if( keyCode == KeyEvent.KEYCODE_DEL ){
                        // Steps back from the current box, not from the box the key came from.
                        // With box 3 current and empty, delete focuses box 2.
                        if(mLockCodeFields[currentPosition].length() == 0
                                && currentPosition<LOCK_CODE_LENGTH && currentPosition>0 ){
                            mLockCodeFields[currentPosition - 1].requestFocus();
                        }else if (mLockCodeFields[currentPosition].length() == 0
                                && currentPosition==0) {
                            // From an empty first box, delete jumps to the last box only when that
                            // box has text.
                            if(mLockCodeFields[3].getText().toString().length()>0)
                                mLockCodeFields[3].requestFocus();
                        }
                    }
                    // Returning false lets the EditText still process the key.
                    return false;  }

            });
        }

    }
    public static LockCodeField attach(ViewGroup viewGroup, Listener listener) {
        return new LockCodeField(viewGroup, listener);
    }

    public void requestFocus() {

        // Clearing and then requesting forces a focus change on box 0 even if it already had
        // focus.
        mLockCodeFields[0].clearFocus();
        mLockCodeFields[0].requestFocus();
        Log.d("kyboard","request focus to 0 edittext to show keyboard");
    }
    public void clear() {

        // Each emptied box runs its watcher, so currentPosition ends at 3.
        for (EditText lockCodeField : mLockCodeFields) {
            lockCodeField.setText("");
        }
    }

    /**
     * Read by every key listener to pick the box to step back from.
     */
    public int currentPosition = 0;

    private static final int LOCK_CODE_LENGTH = 4;

    public interface Listener {

        void onLockCodeEntered(String password);
    }

    public void setCode(String code){
        // Codes of any other length are skipped. Each setText triggers a watcher, so a
        // four-character code reaches the Listener once the last box fills.
        if(code.length() == LOCK_CODE_LENGTH){
            {
                char[] chars = code.toCharArray();

                for (int i = 0; i < LOCK_CODE_LENGTH; ++i) {
                    mLockCodeFields[i].setText(String.valueOf(chars[i]));
                }
            }
        }
    }
}
