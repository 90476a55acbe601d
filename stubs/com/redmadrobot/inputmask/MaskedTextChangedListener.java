// Stand-in for the input-mask library's MaskedTextChangedListener, written for this app: rewrites what is
// typed into an EditText by a mask such as "+1 ([000]) [000]-[0000]" ("[0...]" = one digit a slot, other
// characters are shown as they are). Digits fill the slots in order; other typed characters are dropped.
package com.redmadrobot.inputmask;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

public class MaskedTextChangedListener implements TextWatcher, View.OnFocusChangeListener {
    private final String format;
    private final EditText field;
    private boolean formatting;

    public MaskedTextChangedListener(String format, EditText field) {
        this.format = format;
        this.field = field;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) {
            return;
        }
        String formatted = apply(s.toString());
        if (!formatted.equals(s.toString())) {
            formatting = true;
            s.replace(0, s.length(), formatted);
            formatting = false;
        }
        Selection.setSelection(s, s.length());
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        afterTextChanged(field.getText());
    }

    /**
     * Literals already in the text (e.g. text this method made) are taken over; a digit literal such as
     * the "1" of "+1" is taken from the text only after a matched literal or when the text has more digits
     * than the mask has slots. Literals after the last typed character are left out, so deleting works.
     */
    private String apply(String text) {
        int slots = 0;
        int digits = 0;
        boolean inBrackets = false;
        for (char c : format.toCharArray()) {
            if (c == '[' || c == ']') {
                inBrackets = c == '[';
            } else if (inBrackets) {
                slots++;
            }
        }
        for (char c : text.toCharArray()) {
            if (Character.isDigit(c)) {
                digits++;
            }
        }
        int extra = digits - slots;
        StringBuilder out = new StringBuilder();
        int i = 0;
        boolean synced = false;
        inBrackets = false;
        for (char c : format.toCharArray()) {
            if (c == '[' || c == ']') {
                inBrackets = c == '[';
                continue;
            }
            if (i >= text.length()) {
                break;
            }
            if (inBrackets) {
                while (i < text.length() && !Character.isDigit(text.charAt(i))) {
                    i++;
                }
                if (i >= text.length()) {
                    break;
                }
                out.append(text.charAt(i++));
            } else {
                if (text.charAt(i) == c && (!Character.isDigit(c) || synced || extra > 0)) {
                    if (Character.isDigit(c) && !synced) {
                        extra--;
                    }
                    i++;
                    synced = true;
                } else {
                    synced = false;
                }
                out.append(c);
            }
        }
        return out.toString();
    }
}
