// Stand-in for RedMadRobot's input-mask-android 3.x (com.redmadrobot.inputmask.MaskedTextChangedListener),
// which no registry here serves. Applies the mask for real, for the format syntax the app uses:
// "[...]" blocks of value characters ('0' digit, '9' optional digit, 'A' letter, 'a' optional
// letter, '_' letter or digit, '-' optional letter or digit), "{x}" fixed characters that belong to
// the extracted value, and any other character as a separator shown but not extracted.
package com.redmadrobot.inputmask;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.List;

public class MaskedTextChangedListener implements TextWatcher {

    public interface ValueListener {
        void onTextChanged(boolean maskFilled, String extractedValue);
    }

    private static final int VALUE = 0;
    private static final int FIXED = 1;
    private static final int FREE = 2;

    private static final class Token {
        final int kind;
        final char ch;
        final boolean optional;

        Token(int kind, char ch, boolean optional) {
            this.kind = kind;
            this.ch = ch;
            this.optional = optional;
        }

        boolean accepts(char c) {
            switch (ch) {
                case '0': case '9': return Character.isDigit(c);
                case 'A': case 'a': return Character.isLetter(c);
                default: return Character.isLetterOrDigit(c);
            }
        }
    }

    private final List<Token> tokens;
    private final EditText field;
    private final ValueListener valueListener;
    private boolean editing;

    public MaskedTextChangedListener(String format, EditText field, ValueListener valueListener) {
        this.tokens = parse(format);
        this.field = field;
        this.valueListener = valueListener;
    }

    public static MaskedTextChangedListener installOn(EditText editText, String primaryFormat, ValueListener valueListener) {
        MaskedTextChangedListener listener = new MaskedTextChangedListener(primaryFormat, editText, valueListener);
        editText.addTextChangedListener(listener);
        return listener;
    }

    private static List<Token> parse(String format) {
        List<Token> result = new ArrayList<>();
        boolean inValue = false;
        boolean inFixed = false;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (inValue) {
                if (c == ']') inValue = false;
                else result.add(new Token(VALUE, c, c == '9' || c == 'a' || c == '-'));
            } else if (inFixed) {
                if (c == '}') inFixed = false;
                else result.add(new Token(FIXED, c, false));
            } else if (c == '[') {
                inValue = true;
            } else if (c == '{') {
                inFixed = true;
            } else {
                result.add(new Token(FREE, c, false));
            }
        }
        return result;
    }

    /** Result of applying the mask: formatted text, extracted value, and whether it is complete. */
    private static final class Result {
        final String formatted;
        final String extracted;
        final boolean complete;

        Result(String formatted, String extracted, boolean complete) {
            this.formatted = formatted;
            this.extracted = extracted;
            this.complete = complete;
        }
    }

    private Result apply(String text) {
        StringBuilder formatted = new StringBuilder();
        StringBuilder extracted = new StringBuilder();
        int i = 0;
        int t = 0;
        // The loop stops once the typed text runs out, so trailing separators and fixed characters
        // are not added ahead of input, as the library's default autocomplete would add them.
        while (t < tokens.size() && i < text.length()) {
            Token token = tokens.get(t);
            char c = text.charAt(i);
            if (token.kind != VALUE) {
                // Separators and fixed characters are inserted; a typed copy of them is consumed.
                formatted.append(token.ch);
                if (token.kind == FIXED) extracted.append(token.ch);
                if (c == token.ch) i++;
                t++;
            } else if (token.accepts(c)) {
                formatted.append(c);
                extracted.append(c);
                i++;
                t++;
            } else if (token.optional) {
                t++;
            } else {
                i++;
            }
        }
        boolean complete = true;
        for (int k = t; k < tokens.size(); k++) {
            Token token = tokens.get(k);
            if (token.kind == VALUE && !token.optional) {
                complete = false;
                break;
            }
        }
        return new Result(formatted.toString(), extracted.toString(), complete);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (editing) return;
        String text = s.toString();
        Result result = apply(text);
        if (!result.formatted.equals(text)) {
            // The caret stays at its old index, clamped to the new length, or goes to the end; the
            // library instead moves it through the mask past inserted characters.
            int caret = field.getSelectionEnd();
            boolean atEnd = caret < 0 || caret >= text.length();
            editing = true;
            s.replace(0, s.length(), result.formatted);
            editing = false;
            int length = s.length();
            field.setSelection(atEnd ? length : Math.min(caret, length));
        }
        if (valueListener != null) {
            valueListener.onTextChanged(result.complete, result.extracted);
        }
    }
}
