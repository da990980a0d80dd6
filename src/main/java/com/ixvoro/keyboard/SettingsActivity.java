/*
 * Builds the settings screen entirely in code, in a palette chosen once from the night mode at
 * creation. onCreate picks colours, fonts and window styling, then builds the view tree once and
 * keeps the setup-step, learned-count and microphone widgets in fields. refresh re-reads system
 * state and updates only those widgets: whether this package's input method is enabled and chosen
 * as default, the learned-word count, and the microphone permission. It runs on resume, on
 * regaining focus, after a permission result and after clearing learned words. Each switch or
 * radio button writes its preference through Prefs as soon as it changes.
 */
package com.ixvoro.keyboard;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

/**
 * The one window besides the keyboard itself. It walks through the setup steps until the
 * keyboard is enabled and chosen, offers a field to try it, and holds the preferences.
 * <p>
 * The screen is drawn in the keyboard's own palette, so the app and the keys look like the same
 * object.
 */
public final class SettingsActivity extends Activity {

    /**
     * Boolean intent extra key. When true, onCreate asks for the microphone permission right after
     * the screen is built.
     */
    static final String EXTRA_MICROPHONE = "microphone";

    /**
     * Request code given to requestPermissions. onRequestPermissionsResult does not check it and
     * refreshes for any result.
     */
    private static final int REQUEST_MIC = 1;

    private Prefs prefs;
    /**
     * True when night mode was on at creation. It chooses both the palette and the light or dark
     * system-bar icons.
     */
    private boolean dark;

    /**
     * ARGB colours picked once in onCreate from dark. Every builder helper reads them, so they
     * must be set before build runs.
     */
    private int bg;
    private int surface;
    private int raised;
    private int text;
    private int text2;
    private int accent;
    private int onAccent;
    private int outline;
    /**
     * Display density used by px and round to turn dp into pixels.
     */
    private float density;
    private Typeface regular;
    private Typeface medium;
    private Typeface semibold;

    /**
     * Vertical column inside the scroll view. card appends each card here, and the insets listener
     * re-pads it.
     */
    private LinearLayout content;
    /**
     * Widgets that refresh updates. They stay null until build has run, which is why refresh
     * returns early on a null step1State.
     */
    private TextView step1State;
    private TextView step1Button;
    private TextView step2State;
    private TextView step2Button;
    private TextView readyText;
    private TextView learnedCount;
    private TextView micState;
    private TextView micButton;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = new Prefs(this);

        // Masking keeps only the night-mode bits of uiMode. Anything other than UI_MODE_NIGHT_YES,
        // including undefined, is treated as light.
        int night = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        dark = night == Configuration.UI_MODE_NIGHT_YES;

        bg = dark ? 0xFF090D14 : 0xFFF8FAFC;
        surface = dark ? 0xFF151B27 : 0xFFFFFFFF;
        raised = dark ? 0xFF1E2636 : 0xFFF1F4F9;
        text = dark ? 0xFFF8FAFC : 0xFF101828;
        text2 = dark ? 0xFF98A2B3 : 0xFF475467;
        accent = dark ? 0xFF1EC760 : 0xFF0F9F4E;
        onAccent = dark ? 0xFF03210F : 0xFFFFFFFF;
        outline = dark ? 0xFF263042 : 0xFFE2E8F0;
        density = getResources().getDisplayMetrics().density;

        // The three faces are taken by position: index 0 is used as regular, 1 as medium and 2 as
        // semibold.
        Typeface[] faces = Theme.Fonts.get(this);
        regular = faces[0];
        medium = faces[1];
        semibold = faces[2];

        // Window styling is applied before setContentView, so the first layout already draws
        // behind the bars and receives insets.
        edgeToEdge();
        setContentView(build());

        // Asked only after setContentView, so the dialog appears over a built screen.
        // askMicrophone does nothing if the permission is already granted.
        if (getIntent().getBooleanExtra(EXTRA_MICROPHONE, false)) {
            askMicrophone();
        }
    }

    /**
     * The window is styled to match the app itself: transparent system bars (the content draws
     * behind them), and light/dark foreground icons chosen from the real night mode rather than
     * left to the device default.
     */
    @SuppressWarnings("deprecation")
    private void edgeToEdge() {
        // getDecorView creates the window's decor if it does not exist yet, before the bar colours
        // and flags below are applied.
        getWindow().getDecorView();
        getWindow().setStatusBarColor(0x00000000);
        getWindow().setNavigationBarColor(0x00000000);

        // On Android 11 and later the insets controller is used; older versions fall back to the
        // deprecated visibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);

            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                // The mask covers both light-bar flags. In dark mode, passing 0 clears them,
                // giving light icons; in light mode both are set, giving dark icons.
                int appearance = dark ? 0 : (WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
                controller.setSystemBarsAppearance(appearance,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
        } else {
            // These flags let content draw under the status bar. On these versions only the
            // status-bar icons are switched to dark; navigation-bar icons are left unchanged.
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            if (!dark) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from the system input method settings resumes the activity, so the step
        // markers pick up the new state here.
        refresh();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // The input method picker is a dialog over this activity, so choosing from it does not
        // trigger onResume. Regaining focus is the signal instead.
        if (focused) {
            refresh();
        }
    }

    /**
     * True if any enabled input method belongs to this app's package. A missing manager counts as
     * not enabled.
     */
    private boolean enabled() {
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (manager == null) {
            return false;
        }
        for (InputMethodInfo method : manager.getEnabledInputMethodList()) {
            if (method.getPackageName().equals(getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the secure setting that names the current default input method. It can be null.
     */
    private boolean selected() {
        String current = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
        // The setting holds "package/class". Requiring the "/" keeps a package such as
        // "com.ixvoro.keyboardx" from matching.
        return current != null && current.startsWith(getPackageName() + "/");
    }

    private void refresh() {
        if (step1State == null) {
            return;
        }

        boolean enabled = enabled();
        // Selected is only checked once enabled is true. A default that still names this package
        // while the keyboard is disabled leaves step 2 not done.
        boolean selected = enabled && selected();

        stepState(step1State, step1Button, enabled, "1");
        stepState(step2State, step2Button, selected, "2");

        // The second step only makes sense once the first is done; it is dimmed rather than hidden.
        step2Button.setEnabled(enabled);
        // At 0.45 alpha the disabled button is visibly dimmed but still readable.
        step2Button.setAlpha(enabled ? 1f : 0.45f);

        readyText.setVisibility(selected ? View.VISIBLE : View.GONE);

        // Store.user reads the words file on its first call and returns the cached instance
        // afterwards. The first refresh may therefore do file reading on the main thread.
        int learned = Store.user(this).size();
        learnedCount.setText(getResources().getQuantityString(R.plurals.learned_count,
                learned, learned));

        // Read on every refresh, so a grant or revoke made in system settings shows when the user
        // returns.
        boolean mic = checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        micState.setText(mic ? R.string.mic_granted : R.string.mic_denied);
        micButton.setVisibility(mic ? View.GONE : View.VISIBLE);
    }

    /**
     * Done shows a check mark in onAccent on an accent disc; not done shows the step number in
     * text2 on raised. The marker is laid out 28dp square in step, so a 14dp radius makes it a
     * full circle.
     */
    private void stepState(TextView marker, TextView button, boolean done, String index) {
        marker.setText(done ? "\u2713" : index);
        marker.setTextColor(done ? onAccent : text2);
        marker.setBackground(round(done ? accent : raised, 14));

        // A finished step should not keep inviting a tap.
        button.setVisibility(done ? View.GONE : View.VISIBLE);
    }

    /**
     * Skips the request when the permission is already granted. The answer arrives in
     * onRequestPermissionsResult, which refreshes the mic row.
     */
    private void askMicrophone() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_MIC);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        refresh();
    }

    /**
     * Builds the view tree once, top to bottom. card adds each card to content itself, so the
     * order of card calls is the order on screen. The returned scroll view becomes the content
     * view.
     */
    private View build() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(bg);
        // The document is at least as tall as the viewport.
        scroll.setFillViewport(true);

        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // 20dp padding, kept by the insets listener so it can add the bar insets on top of it.
        int pad = px(20);
        content.setPadding(pad, pad, pad, pad);
        scroll.addView(content);

        // Keep the last card clear of the gesture bar instead of drawing under it; the top gets
        // the status bar's inset on top of the normal padding.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            int top;
            int bottom;
            // On Android 11 and later the IME inset is included. The bottom padding then grows
            // while a keyboard is open, so the try field can scroll above it. Older versions use
            // the system window insets. The insets are returned as received.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                top = bars.top;
                bottom = bars.bottom;
            } else {
                top = insets.getSystemWindowInsetTop();
                bottom = insets.getSystemWindowInsetBottom();
            }
            content.setPadding(pad, top + pad, pad, bottom + pad);
            return insets;
        });

        // Header: the app's own icon, name and tagline.
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);

        ImageView icon = new ImageView(this);
        icon.setImageResource(R.mipmap.ic_launcher);
        // The icon is fixed at 56dp square.
        header.addView(icon, new LinearLayout.LayoutParams(px(56), px(56)));

        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(px(14), 0, 0, 0);

        TextView name = label(getString(R.string.app_name), 24, semibold, text);
        texts.addView(name);
        TextView tagline = label(getString(R.string.tagline), 14.5f, regular, text2);
        tagline.setPadding(0, px(3), 0, 0);
        texts.addView(tagline);

        // Zero width with weight 1 gives the text column all the width left after the icon.
        header.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content.addView(header);

        // card has already appended the new card to content, so only its rows are added here.
        LinearLayout setupCard = card(R.string.setup_title);

        step1State = badge();
        // Opens the system list of input methods, where the keyboard is enabled. No result comes
        // back; onResume refreshes the state instead.
        step1Button = button(R.string.setup_enable_button, v ->
                startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)));
        setupCard.addView(step(step1State, R.string.setup_enable,
                R.string.setup_enable_text, step1Button));

        step2State = badge();
        // The picker dialog only opens if the manager is available. A choice made in it is picked
        // up when focus returns.
        step2Button = button(R.string.setup_choose_button, v -> {
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (manager != null) {
                manager.showInputMethodPicker();
            }
        });
        setupCard.addView(step(step2State, R.string.setup_choose,
                R.string.setup_choose_text, step2Button));

        // Shown or hidden by refresh depending on whether step 2 is done.
        readyText = label(getString(R.string.setup_ready), 14.5f, medium, accent);
        readyText.setPadding(0, px(10), 0, 0);
        setupCard.addView(readyText);

        LinearLayout tryCard = card(R.string.try_title);
        EditText field = new EditText(this);
        // A fixed id lets the framework save and restore the typed text when the activity is
        // recreated.
        field.setId(R.id.try_field);
        field.setHint(R.string.try_hint);
        field.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        field.setTypeface(regular);
        field.setTextColor(text);
        field.setHintTextColor(text2);
        // Multi-line text with sentence capitals, at least three lines tall, with text starting at
        // the top-left.
        field.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        field.setMinLines(3);
        field.setGravity(Gravity.TOP | Gravity.START);
        field.setBackground(round(raised, 12));
        int inner = px(12);
        field.setPadding(px(14), inner, px(14), inner);
        tryCard.addView(field, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // How you type.
        LinearLayout layoutCard = card(R.string.layout_title);
        // The auto choice's label includes name() of the layout Layout.Letters.forLanguage picks
        // for the device language. It is computed once, when the screen is built.
        String auto = getString(R.string.layout_auto,
                Layout.Letters.forLanguage(Prefs.deviceLanguage()).name());
        // values and labels are parallel arrays matched by index. "auto" is selected when nothing
        // has been saved yet.
        layoutCard.addView(choices(Prefs.LAYOUT, "auto",
                new String[]{"auto", "azerty", "qwerty", "qwertz"},
                new String[]{auto, "AZERTY", "QWERTY", "QWERTZ"}));
        layoutCard.addView(hint(R.string.layout_hint));

        // How it reads.
        LinearLayout languageCard = card(R.string.language_title);
        languageCard.addView(choices(Prefs.LANGUAGE, "auto",
                new String[]{"auto", "fr", "en"},
                new String[]{getString(R.string.language_auto), "Français", "English"}));
        languageCard.addView(hint(R.string.language_hint));

        // The switches that shape the day-to-day.
        LinearLayout typingCard = card(R.string.typing_title);
        typingCard.addView(toggle(Prefs.SUGGESTIONS, R.string.pref_suggestions, R.string.pref_suggestions_text));
        typingCard.addView(toggle(Prefs.AUTOCORRECT, R.string.pref_autocorrect, R.string.pref_autocorrect_text));
        typingCard.addView(toggle(Prefs.AUTOCAPS, R.string.pref_autocaps, R.string.pref_autocaps_text));
        typingCard.addView(toggle(Prefs.DOUBLE_SPACE, R.string.pref_double_space, R.string.pref_double_space_text));
        // A text resource of 0 means the row gets no description line.
        typingCard.addView(toggle(Prefs.NUMBER_ROW, R.string.pref_number_row, 0));
        typingCard.addView(toggle(Prefs.PREVIEWS, R.string.pref_previews, 0));

        LinearLayout touchCard = card(R.string.touch_title);
        touchCard.addView(toggle(Prefs.SOUND, R.string.pref_sound, R.string.pref_sound_text));
        touchCard.addView(toggle(Prefs.VIBRATE, R.string.pref_vibrate, R.string.pref_vibrate_text));

        TextView heightLabel = label(getString(R.string.pref_height), 15.5f, medium, text);
        heightLabel.setPadding(0, px(12), 0, px(2));
        touchCard.addView(heightLabel);
        // The keyboard height choice defaults to "normal" when unset.
        touchCard.addView(choices(Prefs.HEIGHT, "normal",
                new String[]{"small", "normal", "large"},
                new String[]{getString(R.string.height_small), getString(R.string.height_normal),
                        getString(R.string.height_large)}));

        // What it has learned: visible and clearable.
        LinearLayout learnedCard = card(R.string.learned_title);
        learnedCard.addView(toggle(Prefs.LEARN, R.string.pref_learn, R.string.pref_learn_text));

        LinearLayout learnedRow = new LinearLayout(this);
        learnedRow.setGravity(Gravity.CENTER_VERTICAL);
        learnedRow.setPadding(0, px(10), 0, 0);
        learnedCount = label("", 14.5f, regular, text2);
        learnedRow.addView(learnedCount, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Clears the in-memory words at once and saves them on a background thread. The thread
        // gets the application context, not the activity. refresh then shows the new count
        // straight away.
        learnedRow.addView(button(R.string.learned_clear, v -> {
            Store.user(this).clear();
            final Context appContext = getApplicationContext();
            new Thread(() -> Store.save(appContext)).start();
            refresh();
        }));
        learnedCard.addView(learnedRow);

        LinearLayout voiceCard = card(R.string.voice_title);
        voiceCard.addView(hint(R.string.voice_text));

        LinearLayout voiceRow = new LinearLayout(this);
        voiceRow.setGravity(Gravity.CENTER_VERTICAL);
        voiceRow.setPadding(0, px(10), 0, 0);
        micState = label("", 14.5f, medium, text);
        voiceRow.addView(micState, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // refresh hides this button once the permission is granted.
        micButton = button(R.string.mic_allow, v -> askMicrophone());
        voiceRow.addView(micButton);
        voiceCard.addView(voiceRow);

        LinearLayout privacyCard = card(R.string.privacy_title);
        // Each of the four privacy strings gets its own label, with extra line spacing and
        // padding.
        int[] privacy = {R.string.privacy_1, R.string.privacy_2, R.string.privacy_3, R.string.privacy_4};
        for (int i = 0; i < privacy.length; i++) {
            TextView line = label(getString(privacy[i]), 14.5f, regular, text2);
            line.setLineSpacing(0, 1.18f);
            line.setPadding(0, px(4), 0, px(6));
            privacyCard.addView(line);
        }

        // The version, quietly, at the very bottom.
        TextView footer = label(getString(R.string.footer, versionName()), 12.5f, regular, text2);
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(0, px(18), 0, px(8));
        content.addView(footer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return scroll;
    }

    /**
     * Makes a rounded surface card with a small upper-case title and appends it to content with a
     * 16dp top margin. The card is returned so the caller can add rows under the title.
     */
    private LinearLayout card(int titleRes) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(round(surface, 18));
        card.setPadding(px(18), px(16), px(18), px(16));

        TextView title = label(getString(titleRes), 13, semibold, text2);
        title.setAllCaps(true);
        // Letter spacing is in ems, so 0.06 is six hundredths of the text size.
        title.setLetterSpacing(0.06f);
        title.setPadding(0, 0, 0, px(8));
        card.addView(title);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = px(16);
        content.addView(card, params);
        return card;
    }

    /**
     * Builds a setup row with the 28dp marker on the left. A weighted column holds the title, the
     * description and a 40dp-high action button.
     */
    private View step(TextView marker, int titleRes, int textRes, TextView button) {
        LinearLayout row = new LinearLayout(this);
        row.setPadding(0, px(8), 0, px(8));

        row.addView(marker, new LinearLayout.LayoutParams(px(28), px(28)));

        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(px(12), 0, 0, 0);

        texts.addView(label(getString(titleRes), 16, medium, text));

        TextView description = label(getString(textRes), 14, regular, text2);
        description.setPadding(0, px(3), 0, px(8));
        description.setLineSpacing(0, 1.15f);
        texts.addView(description);

        texts.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, px(40)));

        row.addView(texts, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    /**
     * The badge starts empty; stepState sets its text, colour and background on each refresh.
     */
    private TextView badge() {
        TextView marker = label("", 13.5f, semibold, text2);
        marker.setGravity(Gravity.CENTER);
        return marker;
    }

    /**
     * A TextView styled as a pill button: a 20dp radius on a 40dp minimum height rounds the ends
     * fully. It is focusable so it can be reached without touch.
     */
    private TextView button(int textRes, View.OnClickListener listener) {
        TextView button = label(getString(textRes), 14.5f, semibold, onAccent);
        button.setGravity(Gravity.CENTER);
        button.setBackground(round(accent, 20));
        button.setPadding(px(18), 0, px(18), 0);
        button.setMinHeight(px(40));
        button.setOnClickListener(listener);
        button.setFocusable(true);
        return button;
    }

    /**
     * Builds a labelled switch bound to a boolean preference. It shows the stored value and writes
     * every change straight back under the same key.
     */
    private View toggle(final String key, int titleRes, int textRes) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, px(8), 0, px(8));

        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(label(getString(titleRes), 15.5f, medium, text));
        if (textRes != 0) {
            TextView description = label(getString(textRes), 13.5f, regular, text2);
            description.setPadding(0, px(2), px(8), 0);
            texts.addView(description);
        }
        row.addView(texts, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        Switch toggle = new Switch(this);
        // Checked before the listener is attached, so showing the stored value does not write it
        // back.
        toggle.setChecked(prefs.bool(key));

        // Tinted to the keyboard's own accent rather than the user's system theme.
        int[][] states = {{android.R.attr.state_checked}, {}};
        toggle.setThumbTintList(new ColorStateList(states,
                new int[]{accent, dark ? 0xFFB0B8C4 : 0xFFFFFFFF}));
        toggle.setTrackTintList(new ColorStateList(states,
                new int[]{accent & 0x80FFFFFF, outline}));

        toggle.setOnCheckedChangeListener((view, checked) -> prefs.set(key, checked));
        toggle.setContentDescription(getString(titleRes));
        row.addView(toggle);

        // The whole row toggles, not just the small switch, so one tap is enough.
        row.setOnClickListener(v -> toggle.toggle());
        return row;
    }

    /**
     * Builds a radio group for a string preference. The option equal to the stored value, or to
     * defaultValue if nothing is stored, starts checked. If the stored value matches no option,
     * none is checked.
     */
    private View choices(final String key, String defaultValue, final String[] values, String[] labels) {
        RadioGroup group = new RadioGroup(this);
        String current = prefs.string(key, defaultValue);

        for (int i = 0; i < values.length; i++) {
            RadioButton button = new RadioButton(this);
            // RadioGroup keeps its buttons mutually exclusive by view id, so each button needs a
            // unique generated id.
            button.setId(View.generateViewId());
            button.setText(labels[i]);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.5f);
            button.setTypeface(regular);
            button.setTextColor(text);
            button.setButtonTintList(ColorStateList.valueOf(accent));
            button.setMinHeight(px(44));

            final String value = values[i];
            // Checked before the listener exists and before the button joins the group. The
            // initial state is therefore not saved, and the group records it as its checked
            // button.
            button.setChecked(value.equals(current));
            button.setOnCheckedChangeListener((view, checked) -> {
                // Only the newly checked button writes. Its sibling being unchecked fires the same
                // listener with false, which is ignored.
                if (checked) {
                    prefs.set(key, value);
                }
            });
            group.addView(button);
        }
        return group;
    }

    private TextView hint(int textRes) {
        TextView line = label(getString(textRes), 13.5f, regular, text2);
        line.setLineSpacing(0, 1.15f);
        line.setPadding(0, px(4), 0, 0);
        return line;
    }

    /**
     * Every text on the screen is made here. Turning off font padding keeps spacing to the
     * explicit paddings set by callers.
     */
    private TextView label(String text, float sizeSp, Typeface face, int color) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        label.setTypeface(face);
        label.setTextColor(color);
        label.setIncludeFontPadding(false);
        return label;
    }

    /**
     * The corner radius is given in dp and scaled by density, e.g. 18dp at density 3 gives 54px
     * corners.
     */
    private GradientDrawable round(int color, float radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(radiusDp * density);
        return shape;
    }

    /**
     * Rounds to the nearest pixel: 20dp at density 2.75 is 55px, and 14dp at 1.5 is exactly 21px.
     */
    private int px(float dp) {
        return Math.round(dp * density);
    }

    /** The installed version name, for the footer; empty if it cannot be looked up. */
    private String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            return "";
        }
    }

}
