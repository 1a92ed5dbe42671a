package com.lanbetro.prive.helpers;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Formats what is typed into editText by a mask: each '#' takes one digit, every other mask
 * character is put in as it stands. A mask of "(##) ### ####" turns "301234567" into
 * "(30) 123 4567". Digits beyond the mask are dropped.
 */
public class MaskEditTextChangedListener implements TextWatcher {

    private final String mask;
    private final EditText editText;
    private boolean isUpdating = false;

    public MaskEditTextChangedListener(String mask, EditText editText) {
        this.mask = mask;
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The text set below calls this watcher again; that pass is skipped.
        if (isUpdating) {
            return;
        }

        String text = s.toString();
        String masked = applyMask(text.replaceAll("\\D", ""));
        if (!masked.equals(text)) {
            isUpdating = true;
            editText.setText(masked);
            editText.setSelection(masked.length());
            isUpdating = false;
        }
    }

    /**
     * A mask character other than '#' is put in only when a digit follows it, so deleting
     * backwards never gets stuck on a separator: "(30) " goes back to "(30".
     */
    private String applyMask(String digits) {
        StringBuilder result = new StringBuilder();
        int digit = 0;
        for (int i = 0; i < mask.length() && digit < digits.length(); i++) {
            char m = mask.charAt(i);
            if (m == '#') {
                result.append(digits.charAt(digit));
                digit++;
            } else {
                result.append(m);
            }
        }
        return result.toString();
    }
}
