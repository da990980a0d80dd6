/*
 * Works out how the keyboard should behave for an input field from its input type and IME options,
 * all in one pass in the private constructor, and stores the results in final fields. The class
 * bits pick the page, the variation picks the mode and the password, email and URI cases, and the
 * flags turn suggestions or learning off. The enter action is resolved to a single code. A null
 * EditorInfo is handled as a plain text field with no options.
 */
package com.ixvoro.keyboard;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

/** What the current input field asked for, decided once from its input type
 *  and IME options. */
final class Field {

    final int inputType;
    final int imeOptions;
    final boolean raw;
    final boolean password;
    final boolean suggestions;
    final boolean autocorrect;
    final boolean learning;
    final boolean emoji;
    final Layout.Page page;
    final Layout.Mode mode;
    final boolean numberRow;
    /** IME_ACTION_* code, already resolved: no enter action, none or
     *  unspecified all become IME_ACTION_NONE. */
    final int action;

    private Field(int inputType, int imeOptions) {
        this.inputType = inputType;
        this.imeOptions = imeOptions;

        // Class and variation are split out first, since each test below compares one of them.
        int klass = inputType & InputType.TYPE_MASK_CLASS;
        int variation = inputType & InputType.TYPE_MASK_VARIATION;

        // TYPE_NULL is zero, so only a field with no type bits at all is raw.
        raw = inputType == InputType.TYPE_NULL;

        boolean text = klass == InputType.TYPE_CLASS_TEXT;
        // Numeric password fields count as passwords as well as the text variations.
        password = (text && (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                            || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                            || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD))
                || (klass == InputType.TYPE_CLASS_NUMBER
                    && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        boolean email = text && (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
        boolean uri = text && variation == InputType.TYPE_TEXT_VARIATION_URI;
        // Names, filters and phonetic input get suggestions but no autocorrect.
        boolean literal = text && (variation == InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                || variation == InputType.TYPE_TEXT_VARIATION_FILTER
                || variation == InputType.TYPE_TEXT_VARIATION_PHONETIC);
        boolean noSuggest = (inputType & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0;
        boolean disabledLearning = (imeOptions & EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) != 0;

        // Datetime fields share the number page; any other class, including TYPE_NULL, gets
        // letters.
        if (klass == InputType.TYPE_CLASS_PHONE) page = Layout.Page.PHONE;
        else if (klass == InputType.TYPE_CLASS_NUMBER || klass == InputType.TYPE_CLASS_DATETIME) page = Layout.Page.NUMBER;
        else page = Layout.Page.LETTERS;

        mode = email ? Layout.Mode.EMAIL : uri ? Layout.Mode.URL : Layout.Mode.TEXT;

        // Suggestions and emoji are decided independently of each other.
        suggestions = text && !raw && !password && !email && !uri && !noSuggest;
        // Autocorrect is also off when the field sets its own auto-complete flag.
        autocorrect = suggestions && !literal && (inputType & InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE) == 0;
        learning = suggestions && !disabledLearning;
        emoji = text && !password && !email && !uri;

        // Password fields get a number row.
        numberRow = password;

        int requested = imeOptions & EditorInfo.IME_MASK_ACTION;
        boolean noEnter = (imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0;
        // Example: IME_ACTION_SEARCH together with IME_FLAG_NO_ENTER_ACTION resolves to
        // IME_ACTION_NONE.
        action = (noEnter || requested == EditorInfo.IME_ACTION_NONE
                || requested == EditorInfo.IME_ACTION_UNSPECIFIED)
                ? EditorInfo.IME_ACTION_NONE
                : requested;
    }

    static Field of(int inputType, int imeOptions) { return new Field(inputType, imeOptions); }

    static Field of(EditorInfo info) {
        // A null info is handled as a plain text field with no IME options.
        if (info == null) return of(InputType.TYPE_CLASS_TEXT, 0);
        return of(info.inputType, info.imeOptions);
    }
}
