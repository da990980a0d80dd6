/*
 * An Android input method that turns taps from the key view, the emoji panel and the clipboard
 * panel into edits on the current editor. Letters build up in a word buffer that is mirrored as
 * the editor's composing text. A separator, a pick from the suggestion strip or a cursor move
 * commits that word, sometimes swapping in an autocorrection that one backspace can undo.
 * Dictionary loading and suggestion lookups run in order on one background worker, and their
 * results are posted back to the main thread. Results are dropped there when the language or the
 * word has changed meanwhile. onCreate must run before onCreateInputView builds the views, and
 * each onStartInputView replaces the per-field state.
 */
package com.ixvoro.keyboard;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.text.InputType;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The whole input method: owns the views, translates taps into text edits, keeps
 * the word being composed in sync with the composing region, drives the
 * suggestion strip from a background worker, and remembers in between.
 */
public final class KeyboardService extends InputMethodService implements
        KeyboardView.Listener, EmojiPanel.Listener, ClipPanel.Listener {

    // -- collaborators ---------------------------------------------------
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Runs one task at a time in submission order, so a lexicon load, a suggestion lookup and a
     * save never overlap, and a suggestion task queued behind newer keystrokes can see that it is
     * stale.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Prefs prefs;
    /**
     * Null until onCreateInputView runs, which is why most view-touching methods return early on a
     * null keys.
     */
    private KeyboardView keys;
    private FrameLayout root;
    private EmojiPanel emoji;
    private ClipPanel clipPanel;
    private Theme theme;
    private AudioManager audio;

    // -- current state for this input session ----------------------------
    private Field field = Field.of(null);
    private Layout.Page page = Layout.Page.LETTERS;
    private int shift = KeyboardView.SHIFT_OFF; // off, one-shot or locked
    private boolean shiftHeld;                 // shift key still down
    /**
     * True when the current SHIFT_ON came from auto-capitalisation in updateShift rather than a
     * shift press; updateShift may only take back an automatic shift, and shiftPressed treats an
     * automatic ON like OFF.
     */
    private boolean shiftWasAuto;
    /**
     * Uptime of the previous shift press; a second press within 380 ms of a manual ON locks shift.
     */
    private long lastShiftPress;

    // -- the word being composed ------------------------------------------
    private final StringBuilder word = new StringBuilder();
    /**
     * Written on the main thread from a worker result; it is only reused when its typed text
     * equals the current word.
     */
    private volatile Suggest.Result result;
    /**
     * Set by commitWord only when the committed word differs from what was typed; undoTyped and
     * undoSeparator are only read while this is non-null.
     */
    private String undoCorrected;              // last correction, for undo-on-backspace
    private String undoTyped;
    private String undoSeparator;

    /**
     * Replaced whenever the language or the letter layout changes; readers copy it into a local
     * first so a single call works with one instance.
     */
    private volatile Suggest suggest;
    private volatile Lexicon lexicon;
    /**
     * The language most recently asked for; loadLanguage sets it at once, so a load that finishes
     * after another language was requested is discarded.
     */
    private String language = "";
    /**
     * Guarded by its own monitor because the worker reads and writes it; it is cleared before each
     * insert, so it holds at most one language.
     */
    private final Map<String, Lexicon> lexicons = new HashMap<>();
    /** Spacing state for smart auto-space. */
    private boolean autoSpace;
    /**
     * Whether the first letter of the current word was capitalised by auto-shift; learn uses it to
     * store the word in lower case.
     */
    private boolean wordAutoCapital;
    /**
     * Uptime of the last space press, reset to zero by other text and by delete; two spaces within
     * 900 ms can become a period.
     */
    private long lastSpace;
    /** The suggestion strip's three slots, and what they hold. */
    private final String[] slots = new String[3];
    private Voice voice;

    // -- life cycle -------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new Prefs(this);
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        voice = new Voice(this);
        // The listener stays registered for the whole service lifetime and is removed in
        // onDestroy.
        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) clipboard.addPrimaryClipChangedListener(clipListener);
        // Queued on the worker ahead of the lexicon load below, so the first Store.user call and
        // whatever it loads happen off the main thread.
        worker.execute(() -> Store.user(this));
        loadLanguage(prefs.language());
    }

    @Override
    public void onDestroy() {
        if (clipboard != null) clipboard.removePrimaryClipChangedListener(clipListener);
        voice.stop();
        // Saves synchronously before shutdown; shutdown still lets already queued tasks finish but
        // accepts no new ones.
        Store.save(this);
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public View onCreateInputView() {
        theme = new Theme(this);
        root = new FrameLayout(this);
        root.setBackgroundColor(theme.background);
        keys = new KeyboardView(this, theme, this);
        // Localised category titles keyed by id, handed to the emoji panel for its headers.
        Map<String, String> cats = new HashMap<>();
        cats.put("recent", getString(R.string.emoji_recent));
        cats.put("recent_empty", getString(R.string.emoji_recent_empty));
        cats.put("smileys", getString(R.string.emoji_smileys));
        cats.put("nature", getString(R.string.emoji_nature));
        cats.put("food", getString(R.string.emoji_food));
        cats.put("travel", getString(R.string.emoji_travel));
        cats.put("activities", getString(R.string.emoji_activities));
        cats.put("objects", getString(R.string.emoji_objects));
        cats.put("symbols", getString(R.string.emoji_symbols));
        cats.put("flags", getString(R.string.emoji_flags));
        emoji = new EmojiPanel(this, theme, cats, this);
        clipPanel = new ClipPanel(this, theme, this);
        // All three views are stacked in the same frame; showKeys, openClips and openEmoji decide
        // which one is visible.
        root.addView(keys, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        root.addView(emoji, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        root.addView(clipPanel, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        emoji.setVisibility(View.GONE);
        clipPanel.setVisibility(View.GONE);
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int bottom = 0;
            // Below API level 30 the bottom inset stays 0, so no padding is added there.
            if (Build.VERSION.SDK_INT >= 30) {
                bottom = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
            }
            // Keep the keys above the navigation bar.
            v.setPadding(0, 0, 0, bottom);
            return insets;
        });
        // Load the emoji name data off the main thread and feed it in.
        worker.execute(() -> {
            Map<String, List<Emoji.Item>> data = Store.emoji(this);
            main.post(() -> {
                if (emoji != null) emoji.setData(data, prefs.recentEmoji(), prefs.emojiTones());
            });
        });
        return root;
    }

    @Override
    public void onStartInputView(EditorInfo info, boolean restarting) {
        // Resets per-field state. The language is reloaded only when the preference changed.
        // applyLayout runs before updateShift because auto-shift reads the page and needs the new
        // layout's view.
        super.onStartInputView(info, restarting);
        field = Field.of(info);
        resetWord();
        undoCorrected = null;
        autoSpace = false;
        String lang = prefs.language();
        if (!lang.equals(language)) loadLanguage(lang);
        page = field.page;
        showKeys();
        applyLayout();
        updateShift();
        showToolbar();
    }

    @Override
    public void onFinishInputView(boolean finishing) {
        // Stops voice input, ends any composition so the typed word stays in the field, cancels
        // pending touches and saves on the worker.
        super.onFinishInputView(finishing);
        if (voice.active()) voice.stop();
        // Commit whatever is being composed so nothing is lost when leaving the field.
        InputConnection ic = getCurrentInputConnection();
        if (ic != null && word.length() > 0) ic.finishComposingText();
        resetWord();
        if (keys != null) keys.cancelTouches();
        worker.execute(() -> Store.save(this));
    }

    @Override
    public void onUpdateSelection(int oldSs, int oldSe, int newSs, int newSe,
                                  int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldSs, oldSe, newSs, newSe, candidatesStart, candidatesEnd);
        // If the cursor moved out from under the composing word (tap elsewhere,
        // a paste, another app's edit), the word is over.
        if (word.length() > 0 && (newSs != newSe || candidatesEnd < 0 || newSe != candidatesEnd)) {
            InputConnection ic = getCurrentInputConnection();
            if (ic != null) ic.finishComposingText();
            resetWord();
            undoCorrected = null;
            showToolbar();
        }
        // With no word, any cursor movement stops auto-space and re-evaluates auto-shift.
        if (word.length() == 0 && newSs != oldSs) {
            autoSpace = false;
            // A one-position move keeps the pending autocorrect undo, as does the move past a
            // correction and its space; any other longer jump drops it.
            if (Math.abs(newSs - oldSs) > 1 && (undoCorrected == null
                    || newSs - oldSs != 1 + undoCorrected.length() - undoTyped.length())) {
                undoCorrected = null;
            }
            updateShift();
        }
    }

    // -- lexicon ------------------------------------------------------------

    private void loadLanguage(final String lang) {
        // Records the requested language first, then loads on the worker; a load for a language
        // that is no longer current is dropped when it posts back.
        language = lang;
        worker.execute(() -> {
            Lexicon lexicon;
            synchronized (lexicons) {
                lexicon = lexicons.get(lang);
            }
            if (lexicon == null) {
                // Reads the asset dict/<lang>.tsv; if it cannot be opened, Lexicon.EMPTY is used
                // and cached like a real dictionary, so typing continues without suggestions.
                try (InputStream in = getAssets().open("dict/" + lang + ".tsv")) {
                    lexicon = Lexicon.read(in, false);
                } catch (IOException e) {
                    lexicon = Lexicon.EMPTY;
                }
                synchronized (lexicons) {
                    lexicons.clear();
                    lexicons.put(lang, lexicon);
                }
            }
            Lexicon loaded = lexicon;
            main.post(() -> {
                // A newer loadLanguage call has changed language, so this result is stale.
                if (!lang.equals(language)) return;
                this.lexicon = loaded;
                // The shown letter layout if there is one, else a freshly built letter page.
                Layout layout = keys != null && keys.layout() != null
                        && keys.layout().page == Layout.Page.LETTERS
                        ? keys.layout()
                        : Layout.build(Layout.Page.LETTERS, prefs.letters(), new Layout.Options());
                suggest = new Suggest(loaded, Store.user(this), Proximity.of(layout));
            });
        });
    }

    // -- layout ---------------------------------------------------------------

    private Layout.Options options() {
        Layout.Options o = new Layout.Options();
        o.numberRow = prefs.bool(Prefs.NUMBER_ROW) || field.numberRow;
        // The globe key appears only when the system says switching to the next input method
        // should be offered.
        o.globe = shouldOfferSwitchingToNextInputMethod();
        o.emojiKey = field.emoji;
        o.mode = field.mode;
        return o;
    }

    private void applyLayout() {
        if (keys == null) return;
        // Rebuilds the visible page from the letters preference and the field's options, then
        // pushes size, previews, space label, action icon and microphone visibility to the view.
        Layout screen = Layout.build(page, prefs.letters(), options());
        keys.setHeightScale(prefs.heightScale());
        keys.setPreviews(prefs.bool(Prefs.PREVIEWS));
        keys.setLayout(screen);
        keys.setSpaceLabel(spaceLabel());
        keys.setAction(actionIcon(field.action), null);
        keys.strip.mic = !field.password && voice.available();
        // Keep suggestions consistent with the letter layout being typed on.
        Lexicon lexicon = this.lexicon;
        // Only the letters page rebuilds Suggest; symbol pages keep the previous instance and its
        // proximity model.
        if (page == Layout.Page.LETTERS && lexicon != null) {
            suggest = new Suggest(lexicon, Store.user(this), Proximity.of(screen));
        }
    }

    /**
     * Any language other than "fr" or "de" gets the English space label.
     */
    private String spaceLabel() {
        switch (language) {
            case "fr": return getString(R.string.space_fr);
            case "de": return getString(R.string.space_de);
            default:   return getString(R.string.space_en);
        }
    }

    /**
     * GO and NEXT share the same icon; NONE and any unlisted action show the plain enter icon.
     */
    private static int actionIcon(int action) {
        switch (action) {
            case EditorInfo.IME_ACTION_GO:       return R.drawable.ic_next;
            case EditorInfo.IME_ACTION_SEARCH:   return R.drawable.ic_search;
            case EditorInfo.IME_ACTION_SEND:     return R.drawable.ic_send;
            case EditorInfo.IME_ACTION_NEXT:     return R.drawable.ic_next;
            case EditorInfo.IME_ACTION_DONE:     return R.drawable.ic_done;
            case EditorInfo.IME_ACTION_PREVIOUS: return R.drawable.ic_previous;
            case EditorInfo.IME_ACTION_NONE:     return R.drawable.ic_enter;
            default:                             return R.drawable.ic_enter;
        }
    }

    /**
     * Returns early for the current page, so switching to it again does not rebuild the layout.
     */
    private void setPage(Layout.Page next) {
        if (page == next) return;
        page = next;
        applyLayout();
        updateShift();
    }

    /**
     * The two panels are created together with keys in onCreateInputView, so a non-null keys means
     * they exist too.
     */
    private void showKeys() {
        if (keys == null) return;
        keys.setVisibility(View.VISIBLE);
        emoji.setVisibility(View.GONE);
        clipPanel.setVisibility(View.GONE);
    }

    /** Height a panel should take up, matching the keyboard it stands in for. */
    private int panelHeight() {
        // Before the first layout pass getHeight() is 0, so the measured height is used instead.
        return keys.getHeight() > 0 ? keys.getHeight() : keys.getMeasuredHeight();
    }

    // -- shift ------------------------------------------------------------------

    /** Whether new words should start capitalised: only in plain text fields, never
     *  in a password field. */
    private boolean autoCapsOn() {
        return prefs.bool(Prefs.AUTOCAPS) && !field.password
                && field.mode == Layout.Mode.TEXT;
    }

    /**
     * Locked, held and manually set shift are kept as they are. Otherwise shift becomes ON only
     * when no word is being composed, auto-caps applies, the letters page is shown and
     * Caps.autoShift accepts the field's input type and up to 64 characters before the cursor.
     */
    private void updateShift() {
        if (keys == null) return;
        int next = shift;
        // A locked, held or manually set shift is the user's; never second-guess it.
        if (shift != KeyboardView.SHIFT_LOCKED && !shiftHeld
                && (shift != KeyboardView.SHIFT_ON || shiftWasAuto)) {
            next = KeyboardView.SHIFT_OFF;
            if (word.length() == 0 && autoCapsOn() && page == Layout.Page.LETTERS) {
                InputConnection ic = getCurrentInputConnection();
                CharSequence before = ic == null ? "" : ic.getTextBeforeCursor(64, 0);
                if (Caps.autoShift(field.inputType, before)) next = KeyboardView.SHIFT_ON;
            }
            shift = next;
            shiftWasAuto = next != KeyboardView.SHIFT_OFF;
        }
        keys.setShift(shift);
    }

    // -- KeyboardView.Listener ---------------------------------------------------

    @Override
    public void onPress(Layout.Key key) {
        feedback(key.code);
    }

    /**
     * Panels pass code 0, which gets the standard click; only delete, space and enter have their
     * own sounds.
     */
    private void feedback(int code) {
        if (prefs.bool(Prefs.VIBRATE) && keys != null) {
            keys.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        }
        if (prefs.bool(Prefs.SOUND) && audio != null) {
            int sound = AudioManager.FX_KEYPRESS_STANDARD;
            if (code == Layout.DELETE) sound = AudioManager.FX_KEYPRESS_DELETE;
            else if (code == Layout.SPACE) sound = AudioManager.FX_KEYPRESS_SPACEBAR;
            else if (code == Layout.ENTER) sound = AudioManager.FX_KEYPRESS_RETURN;
            audio.playSoundEffect(sound);
        }
    }

    /**
     * A key that becomes text: a letter, a digit, punctuation, or a longer string.
     * Shift is applied here to single letters.
     */
    @Override
    public void onText(Layout.Key key, String text) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null || text == null || text.isEmpty()) return;
        // Space is routed to space() before shift or composing logic runs.
        if (key.code == Layout.SPACE) {
            space(ic);
            return;
        }
        // Only single-character letter text gets the shift applied.
        boolean single = text.codePointCount(0, text.length()) == 1;
        int cp = text.codePointAt(0);
        if (single && Character.isLetter(cp) && shift != KeyboardView.SHIFT_OFF) {
            text = Layout.upper(text, Locale.getDefault());
        }
        // Raw fields get one key event per UTF-16 char, so nothing is composed, corrected or
        // learned there.
        if (field.raw) {
            // Raw fields get no composing text: one key event per character.
            for (int i = 0; i < text.length(); i++) sendKeyChar(text.charAt(i));
            afterChar(single && Character.isLetter(cp));
            return;
        }
        // Digits, apostrophes and hyphens only continue a word already started, so "don't" and
        // "x2" compose while a leading "'" or "2" is committed as plain text.
        boolean letter = single
                && (Character.isLetter(cp)
                || (word.length() > 0 && (Character.isDigit(cp) || cp == '\'' || cp == '’' || cp == '-')));
        if ((page == Layout.Page.SYMBOLS2 || page == Layout.Page.SYMBOLS) && cp == '\'') {
            setPage(Layout.Page.LETTERS);   // an apostrophe returns to letters
        }
        // Any other text cancels a pending autocorrect undo and the double-space timer.
        undoCorrected = null;
        lastSpace = 0;
        // In fields without suggestions, letters skip composing and fall through to a direct
        // commit below, so word stays empty there.
        if (letter && field.suggestions) {
            if (word.length() == 0) {
                autoSpace = false;
                // Captured at the first letter, before afterChar can spend the one-shot shift.
                wordAutoCapital = shiftWasAuto && shift == KeyboardView.SHIFT_ON;
            }
            word.append(text);
            ic.setComposingText(word, 1);
            afterChar(true);
            refreshSuggestions();
            return;
        }
        // A non-letter ends the word: smart auto-space takes back a space after a
        // completion when the user types, say, a period. The whole exchange is one
        // batch edit.
        ic.beginBatchEdit();
        // Closing punctuation that triggers autocorrection and can take back an auto-space.
        boolean punct = single && ".,;:!?)…".indexOf(cp) >= 0;
        if (word.length() > 0) {
            // Punctuation and closing quotes autocorrect the word; other characters, such as "(",
            // commit it as typed.
            commitWord(ic, text, punct || cp == '"' || cp == '»');
        } else if (autoSpace && punct) {
            CharSequence before = ic.getTextBeforeCursor(1, 0);
            if (before != null && before.length() == 1 && before.charAt(0) == ' ') {
                ic.deleteSurroundingText(1, 0);
            }
        }
        autoSpace = false;
        ic.commitText(text, 1);
        ic.endBatchEdit();
        afterChar(letter);
        showToolbar();
    }

    /**
     * A letter spends a one-shot shift unless shift is still held for a chord; a letter under OFF
     * or LOCKED changes nothing, and a non-letter re-evaluates auto-shift.
     */
    private void afterChar(boolean wasLetter) {
        if (wasLetter && shift == KeyboardView.SHIFT_ON && !shiftHeld) {
            shift = KeyboardView.SHIFT_OFF;
            shiftWasAuto = false;
            keys.setShift(shift);
        } else if (!wasLetter) {
            updateShift();
        }
    }

    private void space(InputConnection ic) {
        long now = SystemClock.uptimeMillis();
        ic.beginBatchEdit();
        undoCorrected = null;
        // Double-space-to-period applies only to non-password text fields with the preference on.
        boolean texting = prefs.bool(Prefs.DOUBLE_SPACE)
                && field.mode == Layout.Mode.TEXT && !field.password;
        // A composed word is autocorrected with a space as separator, and the space itself is then
        // committed.
        if (word.length() > 0) {
            commitWord(ic, " ", true);
            ic.commitText(" ", 1);
        } else if (texting && (autoSpace || now - lastSpace < 900)
                && Caps.doubleSpacePeriod(ic.getTextBeforeCursor(3, 0))) {
            ic.deleteSurroundingText(1, 0);
            ic.commitText(". ", 1);
        } else if (!autoSpace) {
            ic.commitText(" ", 1);
        }
        ic.endBatchEdit();
        autoSpace = false;
        lastSpace = now;
        // Space returns from either symbol page to letters.
        if (page == Layout.Page.SYMBOLS || page == Layout.Page.SYMBOLS2) {
            setPage(Layout.Page.LETTERS);
        }
        updateShift();
        showToolbar();
    }

    /** Commit the composing word: autocorrect-on-separator, learn, reset. */
    private void commitWord(InputConnection ic, String separator, boolean auto) {
        // Commits the word, swaps in the autocorrection when auto is set and both field and
        // preference allow it, then records the undo triple, learns and resets. The separator
        // itself is left for the caller to commit.
        String typed = word.toString();
        Suggest.Result r = resultFor(typed);
        String out = typed;
        if (auto && field.autocorrect && prefs.bool(Prefs.AUTOCORRECT)
                && r != null && r.autocorrect != null) {
            out = r.autocorrect;
        }
        ic.commitText(out, 1);
        // Undo state is only recorded when the committed text actually changed.
        if (!out.equals(typed)) {
            undoTyped = typed;
            undoCorrected = out;
            undoSeparator = separator;
        }
        learn(out, false);
        resetWord();
    }

    /** The suggestion result for the current word, recomputed if necessary. */
    private Suggest.Result resultFor(String typed) {
        // Reuses the last worker result if it is for the same text; otherwise computes 3
        // candidates synchronously on the calling thread. It returns null while no Suggest exists
        // yet, so the word is committed unchanged.
        Suggest.Result r = result;
        if (r != null && r.typed.equals(typed)) return r;
        Suggest s = suggest;
        if (s == null) return null;
        return s.suggest(typed, 3, field.autocorrect && prefs.bool(Prefs.AUTOCORRECT));
    }

    /** Teach the user dictionary a word; {@code chosen} marks an explicit choice. */
    private void learn(final String word, final boolean chosen) {
        // Skips words shorter than 2 chars and words with no letter, such as "42".
        if (!field.learning || !prefs.bool(Prefs.LEARN) || word.length() < 2) return;
        boolean hasLetter = false;
        for (int i = 0; i < word.length(); i++) {
            if (Character.isLetter(word.charAt(i))) { hasLetter = true; break; }
        }
        if (!hasLetter) return;
        // An automatic sentence capital is dropped before learning, unless the rest
        // of the word is in caps.
        String stored = word;
        // Example: an auto-capitalised "Hello" is stored as "hello", but "NASA" stays as is
        // because "ASA" is already upper case; callers learn before resetWord so the flag still
        // describes this word.
        if (wordAutoCapital && stored.length() > 1
                && !stored.substring(1).equals(stored.substring(1).toUpperCase(Locale.ROOT))) {
            stored = stored.substring(0, 1).toLowerCase(Locale.ROOT) + stored.substring(1);
        }
        // Milliseconds divided by 86,400,000 give whole days since the epoch.
        Store.user(this).learn(stored, System.currentTimeMillis() / 86400000, chosen);
    }

    /**
     * Only clears local state; the editor's composing region must already be committed or
     * finished.
     */
    private void resetWord() {
        word.setLength(0);
        result = null;
        wordAutoCapital = false;
    }

    // -- function keys ----------------------------------------------------------

    @Override
    public void onFunction(Layout.Key key) {
        // ic may be null here; delete and enter check it themselves.
        InputConnection ic = getCurrentInputConnection();
        switch (key.code) {
            case Layout.SHIFT:       shiftPressed(); break;
            case Layout.DELETE:      delete(ic);     break;
            case Layout.ENTER:       enter(ic);      break;
            case Layout.TO_SYMBOLS:  setPage(Layout.Page.SYMBOLS);  break;
            case Layout.TO_LETTERS:  setPage(Layout.Page.LETTERS);  break;
            case Layout.TO_SYMBOLS2: setPage(Layout.Page.SYMBOLS2); break;
            case Layout.EMOJI:       openEmoji();    break;
            case Layout.GLOBE:       switchToNextInputMethod(false); break;
            default: break;
        }
    }

    /**
     * Off the letters page a press only marks shift as held. Otherwise LOCKED goes OFF, and a
     * manual ON goes LOCKED if pressed again within 380 ms or OFF if not. OFF or automatic ON
     * becomes manual ON; e.g. presses at 0 and 200 ms lock, at 0 and 600 ms toggle off.
     */
    private void shiftPressed() {
        long now = SystemClock.uptimeMillis();
        shiftHeld = true;
        if (page != Layout.Page.LETTERS) return;
        if (shift == KeyboardView.SHIFT_LOCKED) {
            shift = KeyboardView.SHIFT_OFF;
        } else if (shift == KeyboardView.SHIFT_ON && now - lastShiftPress < 380 && !shiftWasAuto) {
            shift = KeyboardView.SHIFT_LOCKED;
        } else if (shift == KeyboardView.SHIFT_ON && !shiftWasAuto) {
            shift = KeyboardView.SHIFT_OFF;
        } else {
            shift = KeyboardView.SHIFT_ON;
        }
        shiftWasAuto = false;
        lastShiftPress = now;
        keys.setShift(shift);
    }

    @Override
    public void onShiftRelease(boolean usedAsModifier) {
        shiftHeld = false;
        // A one-shot shift used as a modifier chord is spent.
        if (usedAsModifier && shift == KeyboardView.SHIFT_ON) {
            shift = KeyboardView.SHIFT_OFF;
            keys.setShift(shift);
        }
    }

    private void delete(InputConnection ic) {
        if (ic == null) return;
        autoSpace = false;
        lastSpace = 0;
        // Undo the last autocorrection: one backspace puts the word back as typed.
        if (undoCorrected != null && word.length() == 0) {
            // The text expected just before the cursor: the correction plus a space when the
            // separator was a space. E.g. "teh" corrected to "the" expects "the " and replaces it
            // with "teh ".
            String suffix = undoCorrected + (" ".equals(undoSeparator) ? " " : "");
            CharSequence before = ic.getTextBeforeCursor(suffix.length(), 0);
            if (before != null && before.toString().equals(suffix)) {
                ic.beginBatchEdit();
                ic.deleteSurroundingText(suffix.length(), 0);
                ic.commitText(undoTyped + (" ".equals(undoSeparator) ? " " : ""), 1);
                ic.endBatchEdit();
                // The undo is an assertion that the correction was wrong.
                learn(undoTyped, true);
                undoCorrected = null;
                updateShift();
                showToolbar();
                return;
            }
            // The text no longer matches, so the undo is dropped and a normal delete follows.
            undoCorrected = null;
        }
        if (word.length() > 0) {
            // Shrink by a whole code point so surrogate pairs delete in one press.
            int len = word.offsetByCodePoints(word.length(), -1);
            word.setLength(len);
            if (word.length() == 0) {
                // Committing empty text clears the composing region so the editor holds no empty
                // composition.
                ic.commitText("", 1);            // ends the composing region
                resetWord();
                updateShift();
                showToolbar();
            } else {
                ic.setComposingText(word, 1);
                refreshSuggestions();
            }
            return;
        }
        // A selection is removed in one go; otherwise send a real backspace key event.
        CharSequence sel = ic.getSelectedText(0);
        if (sel != null && sel.length() > 0) {
            ic.commitText("", 1);
        } else {
            sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
        }
        // Deferred to a later main-loop turn instead of running at once, so the text read for
        // auto-shift may already include the deletion.
        main.post(this::updateShift);
    }

    /**
     * The word is committed without autocorrection. Any editor action other than NONE is performed
     * in place of a newline. Multi-line non-raw fields take "\n", and everything else gets an
     * Enter key event.
     */
    private void enter(InputConnection ic) {
        if (ic == null) return;
        if (word.length() > 0) commitWord(ic, "\n", false);
        undoCorrected = null;
        autoSpace = false;
        // Search, Send, Go and Next respond to one tap (the field's action button)
        // regardless of multiline; otherwise a text area still takes a newline.
        boolean actionable = field.action != EditorInfo.IME_ACTION_NONE;
        if (actionable) {
            ic.performEditorAction(field.action);
        } else if ((field.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0 && !field.raw) {
            ic.commitText("\n", 1);
        } else {
            // Otherwise a plain Enter key event.
            sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER);
        }
        updateShift();
        showToolbar();
    }

    @Override
    public boolean onLongPress(Layout.Key key) {
        if (key.code == Layout.GLOBE) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.showInputMethodPicker();
            return true;
        }
        if (key.code == Layout.SPACE && page == Layout.Page.LETTERS) {
            String[] items = new String[] { "AZERTY", "QWERTY", "QWERTZ",
                    getString(R.string.menu_keyboards) };
            // Menu indices 0 to 2 map to Layout.Letters.values() in onMenu, so these labels depend
            // on that enum's order.
            keys.showMenu(key, items, prefs.letters().ordinal());
            return true;
        }
        return false;
    }

    @Override
    public void onMenu(int index) {
        if (index >= 0 && index < 3) {
            // The layout is stored as the lower-cased enum name; the language is then re-read and
            // reloaded only if it now differs.
            prefs.set(Prefs.LAYOUT, Layout.Letters.values()[index].name().toLowerCase(Locale.ROOT));
            String lang = prefs.language();
            if (!lang.equals(language)) loadLanguage(lang);
            applyLayout();
            updateShift();
        } else if (index == 3) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.showInputMethodPicker();
        }
    }

    @Override
    public void onCursor(int delta) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        if (word.length() > 0) {
            ic.finishComposingText();
            resetWord();
            showToolbar();
        }
        undoCorrected = null;
        int keyCode = delta < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
        for (int i = 0; i < Math.abs(delta); i++) sendDownUpKeyEvents(keyCode);
    }

    // -- suggestion strip ---------------------------------------------------------

    @Override
    public void onStrip(int slot) {
        // Slots 0 to 2 are suggestion words; the other codes are toolbar buttons.
        InputConnection ic = getCurrentInputConnection();
        if (slot >= 0 && slot < 3) {
            pick(ic, slot);
            return;
        }
        switch (slot) {
            case KeyboardView.STRIP_CLIPBOARD: openClips(); break;
            case KeyboardView.STRIP_SETTINGS: openSettings(false); break;
            case KeyboardView.STRIP_VOICE: toggleVoice(); break;
            case KeyboardView.STRIP_CHIP: {
                // The clip chip: paste the fresh clip.
                Clips.Clip c = Store.clips().fresh(System.currentTimeMillis());
                if (c != null && ic != null) {
                    Store.clips().used(c.text);
                    if (word.length() > 0) commitWord(ic, "", false);
                    ic.commitText(c.text, 1);
                }
                showToolbar();
                break;
            }
            case KeyboardView.STRIP_NOTICE: {
                // Notice tapped: open settings if the microphone permission is missing.
                if (!voice.permitted()) openSettings(true);
                showToolbar();
                break;
            }
            default: break;
        }
    }

    /**
     * An empty slot does nothing. The pick replaces the composing text; in text mode a space
     * follows and autoSpace is set, so punctuation can take it back.
     */
    private void pick(InputConnection ic, int slot) {
        String picked = slots[slot];
        if (ic == null || picked == null) return;
        String typed = word.toString();
        ic.beginBatchEdit();
        ic.commitText(picked, 1);
        boolean finished = field.mode == Layout.Mode.TEXT;
        if (finished) ic.commitText(" ", 1);
        ic.endBatchEdit();
        // Learned as an explicit choice only when the user kept their own typed word, and before
        // resetWord clears the auto-capital flag.
        learn(picked, picked.equals(typed));
        resetWord();
        undoCorrected = null;
        autoSpace = finished;
        updateShift();
        showToolbar();
    }

    /**
     * NEW_TASK is needed to start an activity from a service; the keyboard hides itself first.
     */
    private void openSettings(boolean fromMicrophone) {
        Intent intent = new Intent(this, SettingsActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (fromMicrophone) intent.putExtra(SettingsActivity.EXTRA_MICROPHONE, true);
        requestHideSelf(0);
        startActivity(intent);
    }

    /**
     * Snapshots the word and checks it twice: the worker skips the lookup if more keys arrived,
     * and the main thread drops a result that no longer matches. E.g. a task for "h" running after
     * "e" was typed sees "he" and does nothing.
     */
    private void refreshSuggestions() {
        Suggest s = suggest;
        if (s == null || keys == null || !prefs.bool(Prefs.SUGGESTIONS)) {
            showWords(null);
            return;
        }
        String typed = word.toString();
        final boolean corrects = field.autocorrect && prefs.bool(Prefs.AUTOCORRECT);
        worker.execute(() -> {
            if (!typed.contentEquals(word)) return;   // a newer keystroke superseded this
            Suggest.Result r = s.suggest(typed, 3, corrects);
            main.post(() -> {
                if (!typed.contentEquals(word)) return;
                result = r;
                showWords(r);
            });
        });
    }

    /**
     * With an autocorrection: slot 0 is the quoted typed word, slot 1 the bold correction, and
     * slot 2 the first other candidate. With a known word it sits bold in slot 1, the top two
     * candidates around it. Otherwise slot 0 is the quoted typed word and the top two candidates
     * follow.
     */
    private void showWords(Suggest.Result r) {
        if (keys == null) return;
        KeyboardView.Strip strip = keys.strip;
        if (r == null || word.length() == 0) {
            showToolbar();
            return;
        }
        // Cleared first so a slot left empty by this result cannot commit a word from an earlier
        // one.
        slots[0] = slots[1] = slots[2] = null;
        List<Suggest.Candidate> list = r.candidates;
        // Slot 1 holds the bold, likely word: the correction, or the typed word when
        // it is known. An unknown typed word is shown quoted in slot 0.
        strip.bold = -1;
        String announce = null;
        if (r.autocorrect != null) {
            // The typed word sits in slot 0 as the one-tap "keep my word" escape.
            slots[0] = r.typed;
            announce = "“" + r.typed + "”";
            slots[1] = r.autocorrect;
            strip.bold = 1;
            for (Suggest.Candidate c : list) {
                if (!c.word.equals(r.autocorrect)) { slots[2] = c.word; break; }
            }
        } else if (r.known) {
            slots[1] = r.typed;
            strip.bold = 1;
            if (list.size() > 0) slots[0] = list.get(0).word;
            if (list.size() > 1) slots[2] = list.get(1).word;
        } else {
            slots[0] = r.typed;
            announce = "“" + r.typed + "”";
            if (list.size() > 0) slots[1] = list.get(0).word;
            if (list.size() > 1) slots[2] = list.get(1).word;
        }
        strip.words[0] = announce == null ? slots[0] : announce;
        strip.words[1] = slots[1];
        strip.words[2] = slots[2];
        strip.mode = KeyboardView.Strip.WORDS;
        keys.stripChanged();
    }

    /**
     * Leaves the strip alone during voice input; while a word with a result is composed it shows
     * words instead; otherwise the toolbar, with the newest clip as a chip outside password
     * fields.
     */
    private void showToolbar() {
        if (keys == null || voice.active()) return;
        KeyboardView.Strip strip = keys.strip;
        if (word.length() > 0 && prefs.bool(Prefs.SUGGESTIONS) && result != null) {
            showWords(result);
            return;
        }
        strip.mode = KeyboardView.Strip.TOOLBAR;
        // Offer a fresh clip as a chip, but never in password fields.
        Clips.Clip c = field.password ? null : Store.clips().fresh(System.currentTimeMillis());
        strip.chip = c == null ? null : c.text;
        keys.stripChanged();
    }

    /**
     * Put a transient line on the strip; a positive duration clears it again.
     * Must run on the main thread.
     */
    private void notice(String text, long ttlMillis) {
        // Earlier clear timers are cancelled so they cannot cut the new notice short; a ttl of 0
        // or less keeps it until something replaces it.
        if (keys == null) return;
        keys.strip.mode = KeyboardView.Strip.NOTICE;
        keys.strip.notice = text;
        keys.stripChanged();
        main.removeCallbacks(clearNotice);
        if (ttlMillis > 0) main.postDelayed(clearNotice, ttlMillis);
    }

    private final Runnable clearNotice = () -> {
        // Only a notice is cleared. A listening strip or word strip is left alone.
        if (keys != null && keys.strip.mode == KeyboardView.Strip.NOTICE) showToolbar();
    };

    // -- clipboard & clips ---------------------------------------------------------

    private ClipboardManager clipboard;

    /**
     * Kept in a field so the same instance can be removed in onDestroy.
     */
    private final ClipboardManager.OnPrimaryClipChangedListener clipListener =
            this::clipChanged;

    /**
     * Stores the first item's text along with the system sensitive-content flag from the
     * description extras; clips without text are ignored, and the chip is refreshed on the main
     * thread only when the toolbar is showing.
     */
    private void clipChanged() {
        try {
            ClipData clip = clipboard.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0) return;
            ClipDescription desc = clip.getDescription();
            boolean sensitive = false;
            if (desc != null) {
                PersistableBundle extras = desc.getExtras();
                sensitive = extras != null
                        && extras.getBoolean("android.content.extra.IS_SENSITIVE");
            }
            CharSequence text = clip.getItemAt(0).getText();
            if (text == null) return;
            Store.clips().add(text.toString(), sensitive, System.currentTimeMillis());
            // Refresh the chip if the strip is idle.
            KeyboardView k = keys;
            if (k != null && k.strip.mode == KeyboardView.Strip.TOOLBAR) {
                main.post(this::showToolbar);
            }
        } catch (RuntimeException e) {
            // ignore: clipboard is best-effort
        }
    }

    /**
     * The keyboard is made INVISIBLE rather than GONE, so it stays laid out and panelHeight keeps
     * returning its size.
     */
    private void openClips() {
        if (keys == null) return;
        clipPanel.setPanelHeight(panelHeight());
        clipPanel.show(Store.clips().list(System.currentTimeMillis()));
        keys.setVisibility(View.INVISIBLE);
        clipPanel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPaste(String text) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        feedback(0);
        if (word.length() > 0) commitWord(ic, "", false);
        ic.commitText(text, 1);
        Store.clips().used(text);
        showKeys();
        updateShift();
        showToolbar();
    }

    @Override
    public void onForget(String text) {
        Store.clips().remove(text);
        clipPanel.show(Store.clips().list(System.currentTimeMillis()));
    }

    @Override
    public void onClear() {
        Store.clips().clear();
        // Also clear the system clipboard.
        try {
            if (clipboard != null) clipboard.clearPrimaryClip();
        } catch (RuntimeException e) {
            // ignore
        }
        clipPanel.show(Store.clips().list(System.currentTimeMillis()));
    }

    @Override
    public void onClose() {
        showKeys();
        showToolbar();
    }

    // -- emoji ----------------------------------------------------------------------

    private void openEmoji() {
        // The word is committed first so emoji are not added to the composing region; recents are
        // refreshed and scroll reset at every opening.
        if (keys == null) return;
        InputConnection ic = getCurrentInputConnection();
        if (ic != null && word.length() > 0) commitWord(ic, "", false);
        emoji.setPanelHeight(panelHeight());
        emoji.setRecent(prefs.recentEmoji());
        emoji.resetScroll();
        keys.setVisibility(View.INVISIBLE);
        emoji.setVisibility(View.VISIBLE);
    }

    @Override
    public void onEmoji(String chosen, String base) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        // Emoji are pictographs, not letters: an exact commit, no auto-space after them.
        ic.commitText(chosen, 1);
        List<String> recent = Emoji.use(prefs.recentEmoji(), chosen, 32);
        prefs.recentEmoji(recent);
        Map<String, String> tones = prefs.emojiTones();
        if (!chosen.equals(base)) tones.put(base, chosen);
        else tones.remove(base);
        prefs.emojiTones(tones);
        undoCorrected = null;
        autoSpace = false;
    }

    @Override
    public void onDelete() {
        delete(getCurrentInputConnection());
    }

    @Override
    public void onPress() {
        feedback(0);
    }

    // -- voice input ------------------------------------------------------------------

    private String languageTag() {
        switch (language) {
            case "fr": return "fr-FR";
            case "de": return "de-DE";
            default:   return "en-US";
        }
    }

    /**
     * A second tap ends listening. Unavailable voice shows a notice for 3 s; missing permission
     * shows one for 6 s, and tapping that notice opens settings. Otherwise the word is committed
     * and the strip shows the listening line, which showToolbar leaves alone while voice is
     * active.
     */
    private void toggleVoice() {
        if (voice.active()) {
            voice.finish();
            return;
        }
        if (!voice.available()) {
            notice(getString(R.string.voice_unavailable), 3000);
            return;
        }
        if (!voice.permitted()) {
            notice(getString(R.string.voice_permission), 6000);
            return;
        }
        InputConnection ic = getCurrentInputConnection();
        if (ic != null && word.length() > 0) commitWord(ic, "", false);
        keys.strip.mode = KeyboardView.Strip.VOICE;
        keys.strip.notice = getString(R.string.voice_listening);
        keys.stripChanged();
        voice.start(languageTag(), new Voice.Listener() {
            @Override public void onListening() { /* strip already shows the notice */ }
            @Override public void onLevel(float level) {
                if (keys != null) keys.setVoiceLevel(level);
            }
            @Override public void onPartial(String partial) {
                if (keys == null) return;
                keys.strip.notice = partial;
                keys.stripChanged();
            }
            @Override public void onFinal(String text) {
                InputConnection ic = getCurrentInputConnection();
                if (ic != null && text != null && !text.isEmpty()) {
                    // A space is prefixed when the previous character is not whitespace. At a
                    // sentence start with auto-caps on, applyCase with "A" gives the text a
                    // capital first letter.
                    CharSequence before = ic.getTextBeforeCursor(64, 0);
                    boolean glue = before != null && before.length() > 0
                            && !Character.isWhitespace(before.charAt(before.length() - 1));
                    if (autoCapsOn() && Caps.sentenceStart(before)) text = Suggest.applyCase("A", text);
                    ic.commitText((glue ? " " : "") + text, 1);
                }
                keys.strip.mode = KeyboardView.Strip.TOOLBAR;
                updateShift();
                showToolbar();
            }
            @Override public void onError(boolean nothingHeard) {
                notice(getString(nothingHeard ? R.string.voice_nothing : R.string.voice_error), 2500);
            }
        });
    }

    @Override
    public boolean onEvaluateFullscreenMode() {
        return false;
    }

}
