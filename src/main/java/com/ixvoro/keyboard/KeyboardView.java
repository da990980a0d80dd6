/*
 * Draws an on-screen keyboard and turns touches into Listener callbacks. A Layout supplies rows of
 * keys, and layoutKeys writes pixel positions into each key; onDraw and keyAt read those
 * positions, so keys must be laid out before they are drawn or hit-tested. drawStrip paints the
 * top strip and records tap rectangles while it draws, so strip taps are tested against the last
 * frame drawn. Each finger gets a Tracker keyed by pointer id: down, move and up update it and
 * post long-press and delete-repeat runnables on a main-looper Handler. While a popup is open, its
 * owning tracker's moves and release drive the popup instead of the keys.
 */
package com.ixvoro.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import java.util.Iterator;
import java.util.Locale;

/**
 * The keyboard surface: a top strip (toolbar, word slots, voice, notice), the
 * key grid with multitouch, press previews, long-press popups, space-bar
 * cursor drag and backspace repeat. Drawing and touch only; callers supply a
 * {@link Layout} and a shift state and get callbacks through {@link Listener}.
 */
final class KeyboardView extends View {

    /** Shift states. */
    static final int SHIFT_OFF = 0;
    /**
     * keyText uppercases letter keys for any state other than SHIFT_OFF, while drawKey picks
     * separate shift icons for ON and LOCKED and tints only LOCKED.
     */
    static final int SHIFT_ON = 1;
    static final int SHIFT_LOCKED = 2;

    /** Strip hit ids for the fixed items; word slots use 0..2. */
    static final int STRIP_CLIPBOARD = 10;
    /**
     * These ids sit above the word slot indexes 0..2, so onStrip can receive either kind through
     * one int; stripAt returns -1 where no item is hit.
     */
    static final int STRIP_SETTINGS = 11;
    static final int STRIP_VOICE = 12;
    static final int STRIP_CHIP = 13;
    static final int STRIP_NOTICE = 14;

    /** What occupies the top strip right now. */
    static final class Strip {
        /**
         * drawStrip handles VOICE, WORDS and NOTICE explicitly; any other mode value, including
         * TOOLBAR, is drawn as the toolbar.
         */
        static final int TOOLBAR = 0;
        static final int WORDS = 1;
        static final int VOICE = 2;
        static final int NOTICE = 3;

        /**
         * Callers change these fields directly and then call stripChanged to redraw.
         */
        int mode = TOOLBAR;
        /**
         * A null slot is neither drawn nor tappable, but the dividers between slots are still
         * drawn.
         */
        final String[] words = new String[3];
        /**
         * Index of the word drawn semibold in the main text color; -1 matches no slot.
         */
        int bold = -1;
        /**
         * When set, 50dp at the right edge of the strip is reserved for the mic icon in every
         * mode.
         */
        boolean mic = true;
        /**
         * VOICE mode ellipsizes this from the start so its tail stays visible; NOTICE mode
         * ellipsizes from the end.
         */
        String notice;
        /**
         * Shown only in toolbar mode, with newlines turned into spaces and the ends trimmed.
         */
        String chip;
    }

    interface Listener {
        /**
         * Receives key.output for a committed character key, or the raw chosen item of a character
         * popup, shown uppercased while shift is on but passed on unchanged.
         */
        void onText(Layout.Key key, String text);

        /**
         * Called on release for non-character keys, but on the down for shift and delete, and
         * again on each delete repeat.
         */
        void onFunction(Layout.Key key);

        /**
         * chorded is true when a character key fired while shift was held.
         */
        void onShiftRelease(boolean chorded);

        /**
         * Asked only for space and globe. Returning true stops the key from firing on release, and
         * if popup items exist afterwards this finger owns the popup.
         */
        boolean onLongPress(Layout.Key key);

        void onStrip(int item);

        void onMenu(int index);

        /**
         * Signed count of cursor steps from a horizontal space-bar drag.
         */
        void onCursor(int steps);

        /**
         * Sent on each down that lands on a key, before any other callback for that touch.
         */
        void onPress(Layout.Key key);
    }

    /** One finger. Keyed by pointer id so multitouch never crosses wires. */
    private static final class Tracker {
        float x;
        float y;
        /**
         * Down position, used for the slide and cursor-drag thresholds.
         */
        float downX;
        float downY;
        /**
         * Cursor-drag anchor; it moves only by whole steps, so a partial step carries over to the
         * next move.
         */
        float lastX;
        long down;
        /**
         * Changes when the finger slides to another key, and becomes null once a newer finger
         * commits this character.
         */
        Layout.Key key;
        /**
         * Set once a space-bar drag starts; it stops the key from firing and hides its preview.
         */
        boolean cursor;
        /**
         * Stops the key from firing on release after a long press or popup.
         */
        boolean longPressed;
        /**
         * The finger started on the strip; move ignores it and up checks only the strip item.
         */
        boolean strip;
        /**
         * Item under the finger at down; a release counts only over the same item.
         */
        int stripItem = -1;
    }

    private final Theme t;
    private final Listener listener;
    /**
     * Runs the long-press and delete-repeat runnables; onDetachedFromWindow clears all of its
     * callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Shared by every draw method, each of which sets typeface, size and color before drawing;
     * rect is overwritten by each drawing step.
     */
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint label = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private Layout layout;
    private int shift;
    /**
     * Reset when shift goes down and set by fire when a character key is committed while shift is
     * held.
     */
    private boolean chorded;
    /**
     * Computed in onMeasure; layoutKeys and the first-row label size check depend on it.
     */
    private float rowH;
    private String spaceLabel = "";
    /**
     * Drawn on the enter key only while actionLabel is null.
     */
    private int actionIcon = R.drawable.ic_enter;
    private String actionLabel;

    /**
     * Turns the key bubbles on or off; popups are drawn either way.
     */
    private boolean previews = true;
    /** Multiplier on the row height. */
    private float heightScale = 1f;

    // Strip.
    final Strip strip = new Strip();
    /**
     * stripHits has eight slots and hit drops any item past that. Toolbar mode adds at most four
     * (two icons, the chip and the mic) and words mode at most four (three slots and the mic).
     */
    private final float stripH;
    private final RectF[] stripHits = new RectF[8];
    private final int[] stripIds = new int[8];
    /**
     * Reset at the start of each drawStrip, then counts the rectangles recorded so far.
     */
    private int stripCount;
    /**
     * Clamped to 0..1 only when drawn.
     */
    private float voiceLevel;

    // Touch.
    private final SparseArray<Tracker> trackers = new SparseArray<>();
    /**
     * Only one long press can be pending at a time; a newer press replaces it.
     */
    private Tracker longPressTracker;
    private Tracker deleteTracker;
    private Tracker shiftHolder;
    private final Runnable longPress = this::fireLongPress;
    /**
     * Each run deletes once, then cuts the delay by 8% with a 28ms floor. From 70ms the delays are
     * 64, 58, 53 and so on down to 28.
     */
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            // Guards against a run after the delete finger has been released or cancelled.
            if (deleteTracker == null || deleteTracker.key == null) return;
            listener.onFunction(deleteTracker.key);
            repeatDelay = Math.max(28, (int) (repeatDelay * 0.92f));
            handler.postDelayed(this, repeatDelay);
        }
    };
    /**
     * Reset to 70 on each delete down; the first repeat comes 420ms after the down.
     */
    private int repeatDelay;

    // Long-press and menu popup.
    private final RectF popupRect = new RectF();
    /**
     * Non-null while a popup is shown; dismissPopup clears it.
     */
    private String[] popupItems;
    /**
     * True for a listener menu and false for a key's character alternates. It changes the cell
     * layout, the text style and what a release without movement selects.
     */
    private boolean popupMenu;
    /**
     * A non-null owner means a popup is open, and down then ignores new key presses.
     */
    private Tracker popupOwner;
    private int popupSelected;
    private int popupCols;
    /**
     * While false, finger movement does not change the selection. Character popups start true;
     * menus switch to true after 12dp of movement.
     */
    private boolean popupFollow;
    /**
     * Finger position when the popup opened, the origin for that 12dp threshold.
     */
    private float popupX;
    private float popupY;
    private float popupCellW;
    private float popupCellH;

    private final float side;
    private final float gapX;
    private final float gapY;
    private final float radius;
    private final float bottomPad;

    /**
     * Converts the fixed metrics from dp once, and fills stripHits with RectF objects that hit
     * reuses on each draw.
     */
    KeyboardView(Context context, Theme theme, Listener listener) {
        super(context);
        this.t = theme;
        this.listener = listener;
        this.stripH = theme.dp(46);
        this.side = theme.dp(3);
        this.gapX = theme.dp(2.6f);
        this.gapY = theme.dp(4.6f);
        this.radius = theme.dp(9);
        this.bottomPad = theme.dp(5);
        for (int i = 0; i < stripHits.length; i++) stripHits[i] = new RectF();
        setHapticFeedbackEnabled(true);
        setSoundEffectsEnabled(true);
    }

    /**
     * Dismisses any open popup because its cells were sized from a key of the old layout.
     * layoutKeys runs now with the current width and row height, so keys have positions even when
     * the re-measure leaves the size unchanged and onSizeChanged does not run.
     */
    void setLayout(Layout layout) {
        if (popupOwner != null) dismissPopup();
        this.layout = layout;
        requestLayout();
        layoutKeys();
        invalidate();
    }

    Layout layout() {
        return layout;
    }

    /**
     * Does nothing when the state is unchanged, so repeated calls cause no redraw.
     */
    void setShift(int state) {
        if (shift == state) return;
        shift = state;
        invalidate();
    }

    /**
     * No redraw; the change shows on the next frame.
     */
    void setPreviews(boolean v) {
        previews = v;
    }

    /**
     * requestLayout makes onMeasure recompute rowH; the size change then calls layoutKeys.
     */
    void setHeightScale(float scale) {
        if (heightScale == scale) return;
        heightScale = scale;
        requestLayout();
    }

    /**
     * Null becomes the empty string, which drawCentered skips, so the space key shows no text.
     */
    void setSpaceLabel(String s) {
        spaceLabel = s == null ? "" : s;
        invalidate();
    }

    /**
     * When text is non-null it is drawn on the enter key in place of the icon.
     */
    void setAction(int iconRes, String text) {
        actionIcon = iconRes;
        actionLabel = text;
        invalidate();
    }

    /**
     * Redraws only in voice mode, the only mode that shows the level.
     */
    void setVoiceLevel(float level) {
        voiceLevel = level;
        if (strip.mode == Strip.VOICE) invalidate();
    }

    void stripChanged() {
        invalidate();
    }

    private boolean landscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The width is taken as offered and the height spec is ignored. Height is strip + 2dp gap
        // + rows × rowH + bottom padding. With no layout, four rows in portrait at scale 1 give 46
        // + 2 + 4×55 + 5 = 273dp.
        int width = MeasureSpec.getSize(widthSpec);
        rowH = t.dp(landscape() ? 40 : 55) * heightScale;
        float rows = layout == null ? 4f : layout.totalHeight();
        int height = Math.round(stripH + t.dp(2) + rows * rowH + bottomPad);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        layoutKeys();
    }

    private void layoutKeys() {
        // Waits until a layout is set and the view has a width; setLayout and onSizeChanged both
        // call this.
        if (layout == null || getWidth() == 0) return;
        float usable = getWidth() - side * 2;
        // One width unit, shared by all non-fill rows so their keys line up from row to row.
        float unit = usable / layout.units();
        float y = stripH + t.dp(2);
        for (Layout.Row row : layout.rows) {
            float h = rowH * row.height;
            // Fill rows stretch their weights over the whole usable width, while other rows use
            // the shared unit and are centred. With 1000px usable and 10 units, a 9-weight row
            // gets 100px per weight and starts 50px in; a fill row of weight 8 gets 125px per
            // weight from the left edge.
            float w = row.fill ? usable / row.weight() : unit;
            float x = side + (row.fill ? 0 : (usable - row.weight() * w) / 2f);
            for (Layout.Key key : row.keys) {
                key.x = x;
                key.y = y;
                key.w = key.width * w;
                key.h = h;
                x += key.w;
            }
            y += h;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The strip is drawn on every frame because it rebuilds the tap rectangles that touch
        // handling reads.
        canvas.drawColor(t.background);
        drawStrip(canvas);
        if (layout == null) return;

        for (Layout.Row row : layout.rows) {
            for (Layout.Key key : row.keys) drawKey(canvas, key);
        }

        // An open popup hides all press previews.
        if (popupOwner != null) {
            drawPopup(canvas);
        } else if (previews) {
            for (int i = 0; i < trackers.size(); i++) {
                Tracker tr = trackers.valueAt(i);
                // Bubbles show only for character keys other than space, and not during a cursor
                // drag or a strip touch; each such finger gets its own bubble.
                if (tr.key != null && tr.key.isCharacter() && tr.key.code != ' '
                        && !tr.cursor && !tr.strip) {
                    drawPreview(canvas, tr.key);
                }
            }
        }
    }

    /**
     * A key counts as pressed if any non-strip finger currently holds it.
     */
    private boolean pressed(Layout.Key key) {
        for (int i = 0; i < trackers.size(); i++) {
            Tracker tr = trackers.valueAt(i);
            if (tr.key == key && !tr.strip) return true;
        }
        return false;
    }

    private String keyText(Layout.Key key) {
        // Only letter keys with a positive code are uppercased; other labels, such as symbols and
        // words, stay as given.
        if (key.code > 0 && Character.isLetter(key.code) && shift != SHIFT_OFF) {
            return Layout.upper(key.label, Locale.getDefault());
        }
        return key.label;
    }

    private void drawKey(Canvas canvas, Layout.Key key) {
        // Enter uses the accent color and other non-space function keys use the function color. A
        // locked shift is tinted accentSoft over a function-colored base.
        boolean pressed = pressed(key);
        boolean enter = key.code == Layout.ENTER;
        boolean fn = key.isFunction() && key.code != ' ';
        int color;
        if (enter) {
            color = pressed ? t.text2 : t.accent;
        } else if (fn) {
            color = pressed ? t.functionPressed : t.function;
        } else {
            color = pressed ? t.keyPressed : t.key;
        }
        if (key.code == Layout.SHIFT && shift == SHIFT_LOCKED) {
            color = t.accentSoft;
        }

        // Gaps are inset on every side so neighbouring keys show a space between them.
        rect.set(key.x + gapX, key.y + gapY, key.x + key.w - gapX, key.y + key.h - gapY);

        // Soft drop shadow, flat keys.
        fill.setColor(t.shadow);
        // The shadow is the same shape drawn 1dp lower, then rect is shifted back for the key
        // face.
        rect.offset(0, t.dp(1));
        canvas.drawRoundRect(rect, radius, radius, fill);
        rect.offset(0, -t.dp(1));

        fill.setColor(color);
        if (key.code == Layout.SHIFT && shift == SHIFT_LOCKED) {
            fill.setColor(t.function);
            canvas.drawRoundRect(rect, radius, radius, fill);
            fill.setColor(color);
        }
        canvas.drawRoundRect(rect, radius, radius, fill);

        int foreground = enter ? t.onAccent : t.text;
        int icon = 0;
        // Any key with an icon returns after drawing it and skips the text path. Enter shows its
        // icon only while no action label is set.
        switch (key.code) {
            case Layout.DELETE -> icon = R.drawable.ic_delete;
            case Layout.GLOBE -> icon = R.drawable.ic_globe;
            case Layout.EMOJI -> icon = R.drawable.ic_emoji;
            case Layout.ENTER -> {
                if (actionLabel == null) icon = actionIcon;
            }
            case Layout.SHIFT -> {
                icon = shift == SHIFT_LOCKED ? R.drawable.ic_shift_lock
                        : shift == SHIFT_ON ? R.drawable.ic_shift_on : R.drawable.ic_shift;
                if (shift == SHIFT_LOCKED) foreground = t.accent;
            }
            default -> icon = 0;
        }

        if (icon != 0) {
            Drawable d = t.icon(icon, foreground);
            int s = Math.round(t.dp(24));
            int cx = Math.round(rect.centerX());
            int cy = Math.round(rect.centerY());
            d.setBounds(cx - s / 2, cy - s / 2, cx + s / 2, cy + s / 2);
            d.draw(canvas);
            return;
        }

        // A space key labelled " " shows spaceLabel small and in the hint color; a space key with
        // any other label falls through to the normal text path.
        if (key.code == ' ' && key.label.equals(" ")) {
            label.setTypeface(t.medium);
            label.setTextSize(t.sp(12.5f));
            label.setColor(t.hint);
            drawCentered(canvas, spaceLabel, rect.centerX(), rect.centerY(), rect.width() - t.dp(12));
            return;
        }

        // Enter draws the action label; every other key draws its own label, shift-adjusted.
        String text = key.code == Layout.ENTER ? actionLabel : keyText(key);
        // Multi-character labels that are not letter keys get semibold at 15.5sp, or 14sp above
        // three characters. Single glyphs get 24sp on number and phone pages and 22.5sp elsewhere.
        boolean wordish = text.length() > 1
                && !(key.code > 0 && Character.isLetter(key.code));
        label.setTypeface(wordish ? t.semibold : t.regular);
        float labelSize = wordish ? (text.length() > 3 ? 14f : 15.5f)
                : layout.page == Layout.Page.NUMBER || layout.page == Layout.Page.PHONE
                ? 24f : 22.5f;
        // Short key rows (number row) get slightly smaller glyphs.
        if (key.y < stripH + rowH * layout.rows.get(0).height
                && layout.rows.get(0).height < 1f && layout.page == Layout.Page.LETTERS) {
            // On the letters page, when the first row is shorter than a full row, keys whose top
            // lies above the first row's bottom get 18sp.
            labelSize = 18f;
        }
        label.setTextSize(t.sp(labelSize));
        label.setColor(enter ? t.onAccent : t.text);
        float textY = rect.centerY();
        // Phone keys stack a centred hint under the raised label; on other pages the hint sits
        // small in the top-right corner.
        if (key.hint != null && layout.page == Layout.Page.PHONE) {
            textY -= t.dp(5);
        }
        drawCentered(canvas, text, rect.centerX(), textY, rect.width() - t.dp(6));
        if (key.hint != null) {
            label.setTypeface(t.medium);
            label.setColor(t.hint);
            if (layout.page == Layout.Page.PHONE) {
                label.setTextSize(t.sp(10f));
                drawCentered(canvas, key.hint, rect.centerX(), rect.centerY() + t.dp(12), rect.width());
                return;
            }
            label.setTextSize(t.sp(10f));
            float w = label.measureText(key.hint);
            canvas.drawText(key.hint, rect.right - w - t.dp(4.5f), rect.top + t.dp(12), label);
        }
    }

    private void drawCentered(Canvas canvas, String text, float cx, float cy, float maxWidth) {
        // Null or empty text draws nothing, so callers can pass unset strings.
        if (text == null || text.isEmpty()) return;
        // The width is floored at 1px so a very narrow cell still ellipsizes rather than being
        // handed a zero or negative width.
        CharSequence fitted = TextUtils.ellipsize(text, label, Math.max(1f, maxWidth),
                TextUtils.TruncateAt.END);
        float w = label.measureText(fitted.toString());
        Paint.FontMetrics fm = label.getFontMetrics();
        // The baseline is shifted by half of ascent plus descent to centre the glyphs on cy. With
        // ascent -20 and descent 5, the baseline lands at cy + 7.5.
        canvas.drawText(fitted.toString(), cx - w / 2f, cy - (fm.ascent + fm.descent) / 2f, label);
    }

    /** The little bubble above a pressed key. */
    private void drawPreview(Canvas canvas, Layout.Key key) {
        String text = keyText(key);
        // The bubble is at least 46dp wide, or 1.12 key widths for wide keys, and 1.18 key heights
        // tall. It is kept 2dp inside the side edges and clamped to the top of the view.
        float w = Math.max(key.w * 1.12f, t.dp(46));
        float h = key.h * 1.18f;
        float cx = key.centerX();
        float left = Math.max(t.dp(2), Math.min(getWidth() - w - t.dp(2), cx - w / 2f));
        float top = Math.max(0, key.y + gapY - h - t.dp(4));
        rect.set(left, top, left + w, top + h);

        fill.setColor(t.shadow);
        rect.offset(0, t.dp(1.5f));
        canvas.drawRoundRect(rect, radius * 1.2f, radius * 1.2f, fill);
        rect.offset(0, -t.dp(1.5f));

        fill.setColor(t.popup);
        canvas.drawRoundRect(rect, radius * 1.2f, radius * 1.2f, fill);

        label.setTypeface(t.regular);
        // One or two characters are drawn at 30sp; longer labels drop to 18sp.
        label.setTextSize(t.sp(text.length() > 2 ? 18f : 30f));
        label.setColor(t.previewText);
        drawCentered(canvas, text, rect.centerX(), rect.centerY(), rect.width() - t.dp(8));
    }

    private void drawPopup(Canvas canvas) {
        float r = radius * 1.2f;
        // The border is a rectangle 1dp larger in the border color, drawn under the fill.
        fill.setColor(t.popupBorder);
        rect.set(popupRect);
        rect.inset(-t.dp(1), -t.dp(1));
        canvas.drawRoundRect(rect, r, r, fill);
        fill.setColor(t.popup);
        canvas.drawRoundRect(popupRect, r, r, fill);

        int n = popupItems.length;
        int rows = (n + popupCols - 1) / popupCols;
        for (int i = 0; i < n; i++) {
            RectF cell = cell(i, rows);
            boolean selected = i == popupSelected;
            if (selected) {
                fill.setColor(t.accent);
                rect.set(cell);
                rect.inset(t.dp(3), t.dp(3));
                canvas.drawRoundRect(rect, radius, radius, fill);
            }
            String item = popupItems[i];
            // Single-code-point character items are shown uppercased while shift is on, but up
            // passes the stored item to onText unchanged.
            if (!popupMenu && shift != SHIFT_OFF && item.codePointCount(0, item.length()) == 1) {
                item = Layout.upper(item, Locale.getDefault());
            }
            label.setTypeface(popupMenu ? t.semibold : t.regular);
            label.setTextSize(t.sp(popupMenu ? 15f : item.length() > 2 ? 16f : 22f));
            label.setColor(selected ? t.onAccent : t.text);
            drawCentered(canvas, item, cell.centerX(), cell.centerY(), cell.width() - t.dp(4));
        }
    }

    /**
     * Rows fill from the bottom of the popup upward, so the first items sit nearest the key. With
     * 8 columns, index 9 is row 1, column 1: the second row up, second cell.
     */
    private RectF cell(int index, int rows) {
        int row = index / popupCols;
        int col = index % popupCols;
        float top = popupRect.bottom - (row + 1) * popupCellH;
        float left = popupRect.left + col * popupCellW;
        return new RectF(left, top, left + popupCellW, top + popupCellH);
    }

    /**
     * Hit rectangles are recorded in drawing order and the mic is added last. Because stripAt
     * scans backwards, the mic wins where it overlaps the full-width voice area or the notice
     * area.
     */
    private void drawStrip(Canvas canvas) {
        stripCount = 0;
        float h = stripH;
        float micW = strip.mic ? t.dp(50) : 0f;
        float cy = h / 2f;
        switch (strip.mode) {
            case Strip.VOICE -> {
                // The dot radius grows from 5dp at level 0 to 9dp at level 1.
                float dot = t.dp(5) + t.dp(4) * Math.min(1f, Math.max(0f, voiceLevel));
                fill.setColor(t.accent);
                canvas.drawCircle(side + t.dp(18), cy, dot, fill);
                label.setTypeface(t.medium);
                label.setTextSize(t.sp(15));
                label.setColor(t.text);
                CharSequence notice = TextUtils.ellipsize(
                        strip.notice == null ? "" : strip.notice,
                        label, getWidth() - micW - t.dp(48), TextUtils.TruncateAt.START);
                Paint.FontMetrics fm = label.getFontMetrics();
                canvas.drawText(notice.toString(), side + t.dp(34), cy - (fm.ascent + fm.descent) / 2f, label);
                // In voice mode a tap anywhere on the strip reports STRIP_VOICE.
                hit(0, 0, getWidth(), h, STRIP_VOICE);
            }
            case Strip.WORDS -> {
                // Three equal slots share the width left of the mic; dividers are drawn at the
                // left edge of slots 1 and 2.
                float slot = (getWidth() - micW - side * 2) / 3f;
                for (int i = 0; i < 3; i++) {
                    float left = side + slot * i;
                    String word = strip.words[i];
                    if (word != null) {
                        boolean keep = i == strip.bold;
                        label.setTypeface(keep ? t.semibold : t.regular);
                        label.setTextSize(t.sp(16.5f));
                        label.setColor(keep ? t.text : t.text2);
                        drawCentered(canvas, word, left + slot / 2f, cy, slot - t.dp(10));
                        hit(left, 0, left + slot, h, i);
                    }
                    if (i > 0) {
                        fill.setColor(t.divider);
                        canvas.drawRect(left - t.dp(0.5f), cy - t.dp(10),
                                left + t.dp(0.5f), cy + t.dp(10), fill);
                    }
                }
            }
            case Strip.NOTICE -> {
                label.setTypeface(t.medium);
                label.setTextSize(t.sp(14));
                label.setColor(t.text2);
                drawCentered(canvas, strip.notice, (getWidth() - micW) / 2f, cy, getWidth() - micW - t.dp(24));
                // The notice's tap area stops at the mic column so the mic keeps its own target.
                hit(0, 0, getWidth() - micW, h, STRIP_NOTICE);
            }
            default -> {
                // Toolbar icons, then the optional clipboard chip.
                float x = side + t.dp(4);
                x = toolbarIcon(canvas, R.drawable.ic_clipboard, x, STRIP_CLIPBOARD);
                x = toolbarIcon(canvas, R.drawable.ic_settings, x, STRIP_SETTINGS);
                if (strip.chip != null) {
                    // The chip text is ellipsized to at most 200dp, or to the space left minus
                    // 40dp. The chip is that text width plus 40dp, which leaves room for the
                    // clipboard icon and padding.
                    float avail = getWidth() - micW - x - t.dp(12);
                    label.setTypeface(t.medium);
                    label.setTextSize(t.sp(14));
                    String chip = strip.chip.replace('\n', ' ').trim();
                    CharSequence shown = TextUtils.ellipsize(chip, label,
                            Math.min(t.dp(200), avail - t.dp(40)), TextUtils.TruncateAt.END);
                    float chipW = label.measureText(shown.toString()) + t.dp(40);
                    rect.set(x + t.dp(4), cy - t.dp(15), x + t.dp(4) + chipW, cy + t.dp(15));
                    fill.setColor(t.key);
                    canvas.drawRoundRect(rect, t.dp(15), t.dp(15), fill);
                    Drawable icon = t.icon(R.drawable.ic_clipboard, t.accent);
                    int s = Math.round(t.dp(17));
                    icon.setBounds(Math.round(rect.left + t.dp(10)), Math.round(cy - s / 2f),
                            Math.round(rect.left + t.dp(10)) + s, Math.round(cy + s / 2f));
                    icon.draw(canvas);
                    label.setColor(t.text);
                    Paint.FontMetrics fm = label.getFontMetrics();
                    canvas.drawText(shown.toString(), rect.left + t.dp(32), cy - (fm.ascent + fm.descent) / 2f, label);
                    hit(rect.left, 0, rect.right, h, STRIP_CHIP);
                }
            }
        }
        if (strip.mic) {
            boolean live = strip.mode == Strip.VOICE;
            Drawable d = t.icon(live ? R.drawable.ic_mic_on : R.drawable.ic_mic,
                    live ? t.accent : t.text2);
            int s = Math.round(t.dp(24));
            int cx = Math.round(getWidth() - side - micW / 2f);
            int cy2 = Math.round(cy);
            d.setBounds(cx - s / 2, cy2 - s / 2, cx + s / 2, cy2 + s / 2);
            d.draw(canvas);
            hit(getWidth() - micW - side, 0, getWidth(), h, STRIP_VOICE);
        }
    }

    /**
     * Draws one 46dp-wide toolbar button, records its tap area and returns the x where the next
     * button starts.
     */
    private float toolbarIcon(Canvas canvas, int res, float x, int stripItem) {
        float w = t.dp(46);
        Drawable d = t.icon(res, t.text2);
        int s = Math.round(t.dp(23));
        int cx = Math.round(x + w / 2f);
        int cy = Math.round(stripH / 2f);
        d.setBounds(cx - s / 2, cy - s / 2, cx + s / 2, cy + s / 2);
        d.draw(canvas);
        hit(x, 0, x + w, stripH, stripItem);
        return x + w;
    }

    private void hit(float left, float top, float right, float bottom, int item) {
        // Items past the eighth are drawn but get no tap area.
        if (stripCount >= stripHits.length) return;
        stripHits[stripCount].set(left, top, right, bottom);
        stripIds[stripCount++] = item;
    }

    private int stripAt(float x, float y) {
        // Scans from the last recorded item so items drawn later take precedence; returns -1 when
        // nothing contains the point.
        for (int i = stripCount - 1; i >= 0; i--) {
            if (stripHits[i].contains(x, y)) return stripIds[i];
        }
        return -1;
    }

    /** Finds the key under a point; falls back to the last row and the
     *  horizontally nearest key. */
    Layout.Key keyAt(float x, float y) {
        // Rows are matched by their first key's bottom edge, so each row needs at least one key.
        // Points above the grid, including the strip, map to the first row, and points below it to
        // the last row. Within the row, a containing key is returned at once; otherwise the key
        // with the nearest centre is. Returns null only when there is no layout or no rows.
        if (layout == null || layout.rows.isEmpty()) return null;
        Layout.Row row = null;
        for (Layout.Row r : layout.rows) {
            Layout.Key k = r.keys[0];
            if (y < k.y + k.h) {
                row = r;
                break;
            }
        }
        if (row == null) row = layout.rows.get(layout.rows.size() - 1);
        Layout.Key best = null;
        float bestDist = Float.MAX_VALUE;
        for (Layout.Key k : row.keys) {
            if (x >= k.x && x < k.x + k.w) return k;
            float d = Math.abs(x - k.centerX());
            if (d < bestDist) {
                bestDist = d;
                best = k;
            }
        }
        return best;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed. ACTION_MOVE carries all pointers in one event, so each one is
        // forwarded; the action index matters only for downs and ups.
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        int id = event.getPointerId(index);
        switch (action) {
            case MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN ->
                    down(id, event.getX(index), event.getY(index));
            case MotionEvent.ACTION_MOVE -> {
                for (int i = 0; i < event.getPointerCount(); i++) {
                    move(event.getPointerId(i), event.getX(i), event.getY(i));
                }
            }
            case MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP ->
                    up(id, event.getX(index), event.getY(index));
            case MotionEvent.ACTION_CANCEL -> cancelAll();
            default -> {
            }
        }
        return true;
    }

    private void down(int id, float x, float y) {
        Tracker tr = new Tracker();
        tr.x = tr.lastX = tr.downX = x;
        tr.y = tr.downY = y;
        tr.down = SystemClock.uptimeMillis();
        // A strip touch starts only when no other finger is down; otherwise a touch above the grid
        // lands on the first row through keyAt.
        if (y < stripH && trackers.size() == 0) {
            tr.strip = true;
            tr.stripItem = stripAt(x, y);
            trackers.put(id, tr);
            return;
        }
        // While a popup is open, a new key finger is not even tracked, so its later moves and
        // release are ignored.
        if (popupOwner != null) return;
        // A new finger commits any character still held by another, so typing
        // order holds.
        for (int i = 0; i < trackers.size(); i++) {
            Tracker other = trackers.valueAt(i);
            if (other.key != null && other.key.isCharacter() && !other.cursor && !other.strip) {
                fire(other);
                other.key = null;
            }
        }
        Layout.Key key = keyAt(x, y);
        tr.key = key;
        trackers.put(id, tr);
        // The key is null only when there is no layout.
        if (key == null) return;
        listener.onPress(key);
        // Shift and delete act on the down. Delete fires once at once, then repeats after 420ms.
        // Keys with popups, space and globe arm a long press after 450ms for space or 320ms
        // otherwise; any earlier pending long press is cancelled first.
        if (key.code == Layout.SHIFT) {
            shiftHolder = tr;
            chorded = false;
            listener.onFunction(key);
        } else if (key.code == Layout.DELETE) {
            listener.onFunction(key);
            deleteTracker = tr;
            repeatDelay = 70;
            handler.postDelayed(repeat, 420);
        } else if (key.hasPopup() || key.code == ' ' || key.code == Layout.GLOBE) {
            longPressTracker = tr;
            handler.removeCallbacks(longPress);
            handler.postDelayed(longPress, key.code == ' ' ? 450 : 320);
        }
        invalidate();
    }

    private void move(int id, float x, float y) {
        Tracker tr = trackers.get(id);
        // Strip fingers and untracked pointers ignore moves.
        if (tr == null || tr.strip) return;
        tr.x = x;
        tr.y = y;

        if (tr == popupOwner) {
            // Menus keep the initial selection until the finger travels 12dp in Manhattan distance
            // from where the popup opened.
            if (!popupFollow) {
                float moved = Math.abs(x - popupX) + Math.abs(y - popupY);
                if (moved < t.dp(12)) return;
                popupFollow = true;
            }
            int hit = popupIndex(x, y);
            if (hit != popupSelected) {
                popupSelected = hit;
                invalidate();
            }
            return;
        }

        if (tr.key == null) return;
        if (tr.key.code == ' ') {
            float step = t.dp(11);
            // A horizontal move over 16dp turns the space press into a cursor drag and cancels its
            // long press.
            if (!tr.cursor && Math.abs(x - tr.downX) > t.dp(16)) {
                tr.cursor = true;
                tr.lastX = x;
                handler.removeCallbacks(longPress);
                invalidate();
            }
            if (tr.cursor) {
                // Each 11dp moves the cursor one step; the anchor advances only by whole steps.
                // With step 11px, lastX 100 and x 135, steps is 3, lastX becomes 133 and 2px carry
                // over. The cast truncates toward zero, so -2.5 steps gives -2.
                int steps = (int) ((x - tr.lastX) / step);
                if (steps != 0) {
                    tr.lastX += steps * step;
                    listener.onCursor(steps);
                }
            }
            return;
        }
        // Delete and shift stay bound to their down key; sliding off neither moves nor releases
        // them.
        if (tr.key.code == Layout.DELETE || tr.key.code == Layout.SHIFT) return;

        Layout.Key under = keyAt(x, y);
        // The finger slides to a new key only after 8dp of Manhattan travel from its down point,
        // which keeps small jitter from changing the key. The pending long press is cancelled and
        // re-armed only when the new key has a popup.
        if (under != null && under != tr.key
                && (Math.abs(y - tr.downY) + Math.abs(x - tr.downX)) > t.dp(8)) {
            tr.key = under;
            handler.removeCallbacks(longPress);
            if (under.hasPopup()) {
                longPressTracker = tr;
                handler.postDelayed(longPress, 320);
            }
            invalidate();
        }
    }

    private void up(int id, float x, float y) {
        Tracker tr = trackers.get(id);
        // The tracker is removed before any callback, so listener code that reads trackers no
        // longer sees this finger.
        trackers.remove(id);
        if (tr == null) return;

        if (tr.strip) {
            int item = stripAt(x, y);
            // A strip item fires only when the finger is released over the same item it went down
            // on; sliding off cancels the tap.
            if (item >= 0 && item == tr.stripItem) {
                playSoundEffect(SoundEffectConstants.CLICK);
                listener.onStrip(item);
            }
            return;
        }

        if (tr == longPressTracker) {
            handler.removeCallbacks(longPress);
            longPressTracker = null;
        }
        if (tr == deleteTracker) {
            handler.removeCallbacks(repeat);
            deleteTracker = null;
        }
        if (tr == popupOwner) {
            // A following popup picks the cell under the finger. A menu released without moving
            // selects nothing, while a character popup commits its current selection, the first
            // item.
            int chosen = popupFollow ? popupIndex(x, y) : popupMenu ? -1 : popupSelected;
            // Items, mode and owner key are copied because dismissPopup clears the popup state
            // before the listener is called.
            String[] items = popupItems;
            boolean menu = popupMenu;
            Layout.Key owner = tr.key;
            dismissPopup();
            if (chosen >= 0) {
                if (menu) {
                    listener.onMenu(chosen);
                } else {
                    listener.onText(owner, items[chosen]);
                }
            }
            invalidate();
            return;
        }
        // Shift reports its release with whether a character was typed while it was held. A key
        // that became a cursor drag or a long press does not fire.
        if (tr == shiftHolder) {
            shiftHolder = null;
            listener.onShiftRelease(chorded);
        } else if (tr.key != null && !tr.cursor && !tr.longPressed) {
            fire(tr);
        }
        invalidate();
    }

    private void fire(Tracker tr) {
        Layout.Key key = tr.key;
        // Shift and delete already acted on the down, so they do not fire again here.
        if (key == null || key.code == Layout.SHIFT || key.code == Layout.DELETE) return;
        if (shiftHolder != null && key.isCharacter()) chorded = true;
        if (key.isCharacter()) {
            listener.onText(key, key.output);
        } else {
            listener.onFunction(key);
        }
    }

    /**
     * Held shift is released through the listener so it is not left thinking shift is still down.
     */
    private void cancelAll() {
        handler.removeCallbacks(longPress);
        handler.removeCallbacks(repeat);
        trackers.clear();
        longPressTracker = null;
        deleteTracker = null;
        if (shiftHolder != null) {
            shiftHolder = null;
            listener.onShiftRelease(chorded);
        }
        dismissPopup();
        invalidate();
    }

    /** Drops all active touches and any open popup. */
    void cancelTouches() {
        cancelAll();
    }

    private void fireLongPress() {
        Tracker tr = longPressTracker;
        longPressTracker = null;
        // Returns if the finger has lifted or its character was already committed by a newer
        // finger.
        if (tr == null || tr.key == null || trackers.indexOfValue(tr) < 0) return;
        Layout.Key key = tr.key;
        // Space and globe long presses are handled by the listener. A popup set up during that
        // callback, such as through showMenu, is bound to this finger.
        if (key.code == ' ' || key.code == Layout.GLOBE) {
            if (listener.onLongPress(key)) {
                tr.longPressed = true;
                if (popupItems != null) popupOwner = tr;
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            }
            invalidate();
            return;
        }
        if (key.hasPopup()) {
            showPopup(tr, key, key.popup, false);
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
    }

    /** Opens a menu popup over the key held by a live finger. */
    void showMenu(Layout.Key anchor, String[] items, int selected) {
        // Uses the last finger holding the anchor key and does nothing when none does. The
        // selection is set after showPopup because showPopup resets it to 0, then clamped to the
        // item range.
        Tracker tr = null;
        for (int i = 0; i < trackers.size(); i++) {
            if (trackers.valueAt(i).key == anchor) tr = trackers.valueAt(i);
        }
        if (tr == null) return;
        showPopup(tr, anchor, items, true);
        popupSelected = Math.max(0, Math.min(items.length - 1, selected));
    }

    private void showPopup(Tracker tr, Layout.Key key, String[] items, boolean menu) {
        popupOwner = tr;
        tr.longPressed = true;
        popupItems = items;
        popupMenu = menu;
        int n = items.length;
        // Menus lay all items out in one row; character popups use up to 8 per row. With 11 items
        // that gives 8 columns and 2 rows, with 8 items at the bottom and 3 above.
        int cols = menu ? n : Math.min(n, 8);
        popupCols = cols;
        int rows = (n + cols - 1) / cols;
        // Cells are no taller than the key or 52dp. Menu cells fit the widest item plus 26dp but
        // are capped at an equal share of the view width minus 8dp. Character cells follow the
        // key's face width plus 4dp, clamped to 34..48dp.
        popupCellH = Math.min(key.h, t.dp(52));
        if (menu) {
            label.setTypeface(t.semibold);
            label.setTextSize(t.sp(15));
            float widest = 0f;
            for (String item : items) widest = Math.max(widest, label.measureText(item));
            popupCellW = Math.min(widest + t.dp(26), (getWidth() - t.dp(8)) / items.length);
        } else {
            popupCellW = Math.max(Math.min(key.w - gapX * 2 + t.dp(4), t.dp(48)), t.dp(34));
        }
        float width = popupCols * popupCellW;
        float height = rows * popupCellH;
        // A menu is centred over the key, while a character popup puts its first cell over the
        // key. Both are kept 3dp inside the side edges.
        float left = key.centerX() - (menu ? width / 2f : popupCellW / 2f);
        left = Math.max(t.dp(3), Math.min(getWidth() - width - t.dp(3), left));
        // The popup's bottom sits 2dp below the key's top gap edge, so it slightly overlaps the
        // key; it is clamped to the top of the view.
        float top = Math.max(0, key.y + gapY + t.dp(2) - height);
        popupRect.set(left, top, left + width, top + height);
        popupSelected = 0;
        popupFollow = !menu;
        popupX = tr.x;
        popupY = tr.y;
        invalidate();
    }

    private int popupIndex(float x, float y) {
        if (popupItems == null) return -1;
        int n = popupItems.length;
        int rows = (n + popupCols - 1) / popupCols;
        // A finger more than 1.6 cell heights below the popup selects nothing;
        // anywhere else the nearest cell wins.
        if (y > popupRect.bottom + popupCellH * 1.6f) return -1;
        // Column and row are clamped so points past an edge pick the edge cell. The last row may
        // be partial, so the index is capped at the last item: with 11 items and 8 columns, row 1
        // column 5 gives 13, capped to 10.
        int col = (int) Math.floor((x - popupRect.left) / popupCellW);
        int row = (int) Math.floor((popupRect.bottom - y) / popupCellH);
        col = Math.max(0, Math.min(popupCols - 1, col));
        row = Math.max(0, Math.min(rows - 1, row));
        return Math.min(row * popupCols + col, popupItems.length - 1);
    }

    private void dismissPopup() {
        // Only the owner and items are cleared; the other popup fields are reset by the next
        // showPopup.
        popupOwner = null;
        popupItems = null;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes pending long-press and repeat runs so they cannot fire while the view is
        // detached.
        handler.removeCallbacksAndMessages(null);
    }
}
