/*
 * Shows a scrollable emoji grid above a bottom bar that holds a close button, category tabs and a
 * repeating delete button, and turns touches into listener calls. setData, resetScroll and size
 * changes call rebuild, which lays out a flat list of header, placeholder and emoji-row lines with
 * absolute tops. onDraw and itemAt both read that list shifted by scrollY. Drags and flings from
 * the GestureDetector and OverScroller move scrollY through clamped updates that also recompute
 * the highlighted tab. A long press opens a tone sheet; the chosen tone is stored in the tones map
 * and shown() then uses it for both drawing and sending.
 */
package com.ixvoro.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** One view for the emoji grid and the tab bar below it. The grid is drawn
 *  directly from a list of lines with one scroll offset and one hit test. */
final class EmojiPanel extends View {

    /**
     * onPress is called just before each emoji, delete, close or tab action; onEmoji receives the
     * string to insert together with the item's base string.
     */
    interface Listener {
        void onEmoji(String emitted, String base);
        void onDelete();
        void onPress();
        void onClose();
    }

    /**
     * Indexed in step with Emoji.CATEGORIES; entry 0 is empty because tab 0 draws the recent icon
     * instead of a glyph.
     */
    private static final String[] TAB_GLYPHS = {
        "", "\uD83D\uDE00", "\uD83D\uDC3B", "\uD83C\uDF54", "\uD83D\uDE97",
        "\u26BD", "\uD83D\uDCA1", "\u2764\uFE0F", "\uD83C\uDFF3\uFE0F",
    };

    private final Theme t;
    private final Listener listener;
    /**
     * Maps category keys to header text, and also supplies the "recent_empty" placeholder text.
     */
    private final Map<String, String> titles;

    /**
     * Shared by grid, tone sheet and bar; callers set size, color and typeface before each use.
     */
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Runs the delete repeat on the main thread; all its callbacks are removed on detach.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds fling state between frames; computeScroll reads it.
     */
    private final OverScroller scroller;
    private final GestureDetector gestures;

    /** Grid content, rebuilt on new data, a size change or a reset.
     *  Scrolling never touches this list. */
    private final List<Line> lines = new ArrayList<>();
    /** Content height, kept separate from getHeight() because the view is as
     *  tall as its panel while the grid above it scrolls. */
    private float contentH;
    private float headerH;
    /** Tab-bar height. */
    private float barH;

    /**
     * Category key to items; categories absent here get no header and no rows.
     */
    private Map<String, List<Emoji.Item>> data = new HashMap<>();
    /**
     * Emitted strings in display order; rebuild resolves each one through find.
     */
    private List<String> recent = new ArrayList<>();
    /**
     * Base string to held tone; tap writes into this same map object, so the caller that passed it
     * sees the changes.
     */
    private Map<String, String> tones = new HashMap<>();

    /**
     * Zero until setPanelHeight is called; onMeasure then falls back to a default.
     */
    private int panelHeight;
    private int cols;
    /**
     * Column width in pixels; rows are 0.92 of it tall.
     */
    private float cell;
    /**
     * Content offset in pixels, kept within 0..maxScroll by every writer.
     */
    private float scrollY;
    /**
     * Index into Emoji.CATEGORIES of the highlighted tab.
     */
    private int tab;

    /** The emoji showing a tone sheet, and the sheet's box. */
    private Emoji.Item toneItem;
    private final RectF toneRect = new RectF();

    /**
     * Set by a DOWN inside the bar and kept until UP or CANCEL, so the rest of that gesture never
     * reaches the grid's detector.
     */
    private boolean bar;
    private boolean deleting;
    /**
     * Fires a delete every 60ms while deleting stays true; the first repeat is posted 420ms after
     * the initial delete.
     */
    private final Runnable repeat = new Runnable() {
        public void run() {
            if (!deleting) return;
            listener.onDelete();
            handler.postDelayed(this, 60);
        }
    };

    EmojiPanel(Context context, Theme theme, Map<String, String> titles, Listener listener) {
        super(context);
        this.t = theme;
        this.listener = listener;
        this.titles = titles;
        barH = theme.dp(48);
        headerH = theme.dp(30);
        scroller = new OverScroller(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            public boolean onDown(MotionEvent e) {
                // Stops a running fling so a touch catches the list; returning true is needed for
                // the detector to report the later scroll, fling and tap events.
                scroller.forceFinished(true);
                return true;
            }

            public boolean onScroll(MotionEvent down, MotionEvent move, float dx, float dy) {
                // The detector passes previous minus current Y, so dragging the finger up gives a
                // positive dy and raises scrollY.
                scrollTo(scrollY + dy);
                return true;
            }

            public boolean onFling(MotionEvent down, MotionEvent up, float vx, float vy) {
                // Velocity is negated because an upward fling is negative while scrollY grows
                // downward; the fling range is 0..maxScroll on Y only.
                scroller.fling(0, Math.round(scrollY), 0, Math.round(-vy),
                        0, 0, 0, Math.round(maxScroll()));
                // Starts the frame loop that computeScroll continues.
                postInvalidateOnAnimation();
                return true;
            }

            public boolean onSingleTapUp(MotionEvent e) {
                tap(e.getX(), e.getY());
                return true;
            }

            public void onLongPress(MotionEvent e) {
                longPress(e.getX(), e.getY());
            }
        });
    }

    void setData(Map<String, List<Emoji.Item>> data, List<String> recent, Map<String, String> tones) {
        this.data = data;
        this.recent = recent;
        this.tones = tones;
        rebuild();
    }

    /**
     * Only stores the list; the recent rows change at the next rebuild, such as resetScroll or
     * setData.
     */
    void setRecent(List<String> recent) {
        this.recent = recent;
    }

    /**
     * Requests layout only when the height really changes.
     */
    void setPanelHeight(int height) {
        if (height != panelHeight) {
            panelHeight = height;
            requestLayout();
        }
    }

    void resetScroll() {
        scrollY = 0f;
        tab = 0;
        toneItem = null;
        // Rebuild so the rows match the current width and recent list.
        rebuild();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a known panel height, fall back to 270dp.
        int h = panelHeight > 0 ? panelHeight : Math.round(t.dp(270));
        // Width is the spec size whatever its mode; height is the panel height.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // Lines depend on width, so they are rebuilt here; before the first size, rebuild leaves
        // them empty.
        rebuild();
    }

    private float gridH() {
        return getHeight() - barH;
    }

    /**
     * Example: content 900px with a 300px grid allows 600px; content shorter than the grid gives
     * 0, so nothing scrolls.
     */
    private float maxScroll() {
        return Math.max(0f, contentH - gridH());
    }

    private void scrollTo(float y) {
        scrollY = Math.max(0f, Math.min(maxScroll(), y));
        updateTab();
        invalidate();
    }

    @Override
    public void computeScroll() {
        // While a fling runs, clamp its position and keep requesting frames; the loop stops once
        // the scroller reports it is finished.
        if (scroller.computeScrollOffset()) {
            scrollY = Math.max(0f, Math.min(maxScroll(), scroller.getCurrY()));
            updateTab();
            postInvalidateOnAnimation();
        }
    }

    // ── layout ──────────────────────────────────────────────────────────────

    private void rebuild() {
        // Cleared first, so a zero width leaves no lines, and drawing and hit tests then find
        // nothing.
        lines.clear();
        if (getWidth() == 0) return;
        // At least 7 columns; example: 1080px wide at 3x density, 46dp is 138px, 1080/138 is 7.8,
        // giving 7 columns of about 154px.
        cols = Math.max(7, (int) (getWidth() / t.dp(46)));
        cell = getWidth() / (float) cols;
        float y = 0;
        for (String category : Emoji.CATEGORIES) {
            // The recent category is built from the recent strings; any other category not in data
            // is skipped.
            List<Emoji.Item> items = category.equals("recent") ? resolve(recent) : data.get(category);
            if (items == null) continue;
            Line header = new Line();
            header.header = titles.get(category);
            header.category = category;
            header.top = y;
            header.height = headerH;
            lines.add(header);
            y += headerH;
            // An empty category (the recently-used set before any emoji has
            // been sent) gets one row for its placeholder text.
            if (items.isEmpty()) {
                Line empty = new Line();
                empty.category = category;
                empty.items = items;
                empty.top = y;
                empty.height = cell;
                lines.add(empty);
                y += cell;
            }
            // Splits items into rows of cols; example: 17 items at 7 columns give rows of 7, 7 and
            // 3.
            for (int i = 0; i < items.size(); i += cols) {
                Line line = new Line();
                line.category = category;
                // subList is a view backed by the items list rather than a copy.
                line.items = items.subList(i, Math.min(items.size(), i + cols));
                line.top = y;
                line.height = cell * 0.92f;
                lines.add(line);
                y += line.height;
            }
        }
        // Adds 8dp of bottom padding under the last row.
        contentH = y + t.dp(8);
        // Pulls scrollY back if the new content is shorter than before.
        scrollY = Math.min(scrollY, maxScroll());
    }

    private List<Emoji.Item> resolve(List<String> emitted) {
        List<Emoji.Item> out = new ArrayList<>();
        // Keeps the order of the recent list; unknown strings still yield an item.
        for (String e : emitted) out.add(find(e));
        return out;
    }

    /** A recently-used string may be remembered under a different tone than
     *  the one currently held, or not at all. */
    private Emoji.Item find(String emitted) {
        // Linear search over every item, matching the base or any tone; the first hit in the map's
        // iteration order wins.
        for (List<Emoji.Item> items : data.values())
            for (Emoji.Item item : items) {
                if (item.base.equals(emitted)) return item;
                for (String tone : item.tones) if (tone.equals(emitted)) return item;
            }
        // Fallback with no tones, so longPress will not open a sheet for it.
        return new Emoji.Item(emitted, new String[0]);
    }

    /** The string to show and send: held tone, else the default. */
    private String shown(Emoji.Item item) {
        String held = tones.get(item.base);
        return held != null ? held : item.base;
    }

    private void updateTab() {
        String current = null;
        for (Line line : lines) {
            if (line.header == null) continue;
            // Picks the last header at or above the top edge; the 4dp slack lets a jump to
            // header.top from the tab bar count that header; with no match, tab stays unchanged.
            if (line.top <= scrollY + t.dp(4)) current = line.category;
        }
        for (int i = 0; i < Emoji.CATEGORIES.length; i++)
            if (Emoji.CATEGORIES[i].equals(current)) tab = i;
    }

    // ── drawing ─────────────────────────────────────────────────────────────

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(t.background);
        float gridH = gridH();

        canvas.save();
        // Keeps rows from drawing into the bar area.
        canvas.clipRect(0, 0, getWidth(), gridH);
        // Set before the loop and restored after every header or placeholder, so emoji rows and
        // the tone sheet drawn after the loop use 27dp.
        paint.setTextSize(t.dp(27));
        Paint.FontMetrics fm = paint.getFontMetrics();
        for (Line line : lines) {
            // Converts content coordinates to view coordinates and skips lines wholly outside the
            // grid.
            float y = line.top - scrollY;
            if (y + line.height < 0 || y > gridH) continue;
            if (line.header != null) {
                paint.setTypeface(t.semibold);
                paint.setTextSize(t.sp(12.5f));
                paint.setColor(t.text2);
                Paint.FontMetrics hfm = paint.getFontMetrics();
                canvas.drawText(line.header, t.dp(14),
                        y + line.height / 2 - (hfm.ascent + hfm.descent) / 2 + t.dp(2), paint);
                paint.setTextSize(t.dp(27));
            } else if (line.items.isEmpty()) {
                paint.setTypeface(t.regular);
                paint.setTextSize(t.sp(13.5f));
                paint.setColor(t.hint);
                canvas.drawText(titles.get("recent_empty"), t.dp(14), y + line.height / 2, paint);
                paint.setTextSize(t.dp(27));
            } else {
                // Opaque, so glyphs draw at full alpha; the tab bar lowers alpha to dim its
                // glyphs.
                paint.setColor(0xFF000000);
                for (int i = 0; i < line.items.size(); i++) {
                    String emoji = shown(line.items.get(i));
                    float w = paint.measureText(emoji);
                    // Centers each glyph within its column i.
                    canvas.drawText(emoji, i * cell + cell / 2 - w / 2,
                            y + line.height / 2 - (fm.ascent + fm.descent) / 2, paint);
                }
            }
        }
        canvas.restore();

        // Drawn over the grid after the clip is restored, then the bar is painted on top.
        if (toneItem != null) drawTones(canvas);
        drawBar(canvas, gridH);
    }

    private void drawTones(Canvas canvas) {
        // A border is made by filling a rect 1dp larger in the border color, then the popup color
        // over the exact box.
        fill.setColor(t.popupBorder);
        rect.set(toneRect);
        rect.inset(-t.dp(1), -t.dp(1));
        canvas.drawRoundRect(rect, t.dp(12), t.dp(12), fill);
        fill.setColor(t.popup);
        canvas.drawRoundRect(toneRect, t.dp(12), t.dp(12), fill);

        String[] tones = toneChoices(toneItem);
        // Equal slots; example: an item with 5 tones gives 6 choices, each one cell wide because
        // the sheet is 6 cells wide.
        float w = toneRect.width() / tones.length;
        Paint.FontMetrics fm = paint.getFontMetrics();
        for (int i = 0; i < tones.length; i++) {
            float cx = toneRect.left + i * w + w / 2;
            float tw = paint.measureText(tones[i]);
            canvas.drawText(tones[i], cx - tw / 2,
                    toneRect.centerY() - (fm.ascent + fm.descent) / 2, paint);
        }
    }

    /**
     * The base string comes first, so index 0 means the default with no held tone.
     */
    private static String[] toneChoices(Emoji.Item item) {
        String[] out = new String[item.tones.length + 1];
        out[0] = item.base;
        System.arraycopy(item.tones, 0, out, 1, item.tones.length);
        return out;
    }

    private void drawBar(Canvas canvas, float top) {
        fill.setColor(t.background);
        // Repaints the bar background over anything that reached below the grid.
        canvas.drawRect(0, top, getWidth(), getHeight(), fill);

        // Both end buttons are 56dp wide, the same width onTouchEvent and barTap test against.
        float side = t.dp(56);
        rect.set(t.dp(5), top + t.dp(6), side, getHeight() - t.dp(6));
        fill.setColor(t.function);
        canvas.drawRoundRect(rect, t.dp(9), t.dp(9), fill);
        paint.setTypeface(t.semibold);
        paint.setTextSize(t.sp(14));
        paint.setColor(t.text);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float tw = paint.measureText("ABC");
        canvas.drawText("ABC", rect.centerX() - tw / 2, rect.centerY() - (fm.ascent + fm.descent) / 2, paint);

        rect.set(getWidth() - side, top + t.dp(6), getWidth() - t.dp(5), getHeight() - t.dp(6));
        fill.setColor(deleting ? t.functionPressed : t.function);
        canvas.drawRoundRect(rect, t.dp(9), t.dp(9), fill);
        icon(canvas, R.drawable.ic_delete, t.text, rect.centerX(), rect.centerY(), 22);

        float start = side + t.dp(4);
        // The tabs share the remaining width evenly, after 4dp gaps beside each button.
        float tabW = (getWidth() - side * 2 - t.dp(8)) / Emoji.CATEGORIES.length;
        float cy = top + barH / 2;
        for (int i = 0; i < Emoji.CATEGORIES.length; i++) {
            float cx = start + i * tabW + tabW / 2;
            if (i == tab) {
                fill.setColor(t.accentSoft);
                // Highlight diameter is the smaller of tab width and bar height minus 12dp.
                canvas.drawCircle(cx, cy, Math.min(tabW, barH - t.dp(12)) / 2, fill);
            }
            if (i == 0) {
                icon(canvas, R.drawable.ic_recent, i == tab ? t.accent : t.text2, cx, cy, 20);
            } else {
                paint.setTextSize(t.dp(19));
                paint.setColor(0xFF000000);
                // Unselected glyphs are dimmed to alpha 150; alpha is reset to 255 so later text
                // draws opaque.
                paint.setAlpha(i == tab ? 255 : 150);
                fm = paint.getFontMetrics();
                float gw = paint.measureText(TAB_GLYPHS[i]);
                canvas.drawText(TAB_GLYPHS[i], cx - gw / 2, cy - (fm.ascent + fm.descent) / 2, paint);
                paint.setAlpha(255);
            }
        }
    }

    /**
     * Draws the tinted drawable as a square of sizeDp centered on (cx, cy).
     */
    private void icon(Canvas canvas, int resource, int color, float cx, float cy, float sizeDp) {
        Drawable d = t.icon(resource, color);
        int s = Math.round(t.dp(sizeDp));
        d.setBounds(Math.round(cx - s / 2f), Math.round(cy - s / 2f),
                Math.round(cx + s / 2f), Math.round(cy + s / 2f));
        d.draw(canvas);
    }

    // ── input ───────────────────────────────────────────────────────────────

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float gridH = gridH();
        // Whether a gesture belongs to the bar is decided only at ACTION_DOWN; on the delete
        // button it deletes at once and schedules the repeat.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && event.getY() >= gridH) {
            bar = true;
            if (event.getX() > getWidth() - t.dp(56)) {
                deleting = true;
                listener.onPress();
                listener.onDelete();
                handler.postDelayed(repeat, 420);
                invalidate();
            }
            return true;
        }
        if (bar) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                bar = false;
                boolean wasDeleting = deleting;
                deleting = false;
                handler.removeCallbacks(repeat);
                // Only an UP that did not start on delete counts as a bar tap; CANCEL just ends
                // the gesture.
                if (action == MotionEvent.ACTION_UP && !wasDeleting) barTap(event.getX());
                invalidate();
            }
            return true;
        }
        // Everything else goes to the detector; always returning true keeps the gesture stream
        // coming.
        gestures.onTouchEvent(event);
        return true;
    }

    private void barTap(float x) {
        float side = t.dp(56);
        if (x < side) {
            listener.onPress();
            listener.onClose();
            return;
        }
        float tabW = (getWidth() - side * 2 - t.dp(8)) / Emoji.CATEGORIES.length;
        // The int cast truncates toward zero, so x inside the 4dp gap still maps to tab 0; x past
        // the last tab, such as an UP over delete, exceeds the range and is ignored.
        int index = (int) ((x - (side + t.dp(4))) / tabW);
        if (index < 0 || index >= Emoji.CATEGORIES.length) return;
        listener.onPress();
        // Scrolls to the category's header; a category with no header does not scroll, though
        // onPress has already fired.
        for (Line line : lines) {
            if (line.header != null && line.category.equals(Emoji.CATEGORIES[index])) {
                scroller.forceFinished(true);
                scrollTo(line.top);
                // Set after scrollTo because clamping near the end can stop short of the header,
                // and updateTab would then pick an earlier category.
                tab = index;
                invalidate();
                return;
            }
        }
    }

    /** The emoji under a point, found by walking the lines. */
    private Emoji.Item itemAt(float x, float y) {
        // Moves the touch into content coordinates; header lines have null items and are skipped.
        float content = y + scrollY;
        for (Line line : lines) {
            if (line.items == null) continue;
            if (content < line.top || content >= line.top + line.height) continue;
            int index = (int) (x / cell);
            // Covers the empty placeholder row and taps past the last item of a partial row.
            if (index < 0 || index >= line.items.size()) return null;
            return line.items.get(index);
        }
        return null;
    }

    private void tap(float x, float y) {
        // While the sheet is up, a tap means only the sheet: either a tone or
        // dismissal. It must not reach through to whatever the finger is over.
        if (toneItem != null) {
            Emoji.Item item = toneItem;
            // Any tap closes the sheet; only a tap inside it picks a tone.
            toneItem = null;
            if (toneRect.contains(x, y)) {
                String[] tones = toneChoices(item);
                int index = (int) ((x - toneRect.left) / (toneRect.width() / tones.length));
                // Clamped so a touch on the right edge cannot index past the last choice.
                index = Math.max(0, Math.min(tones.length - 1, index));
                // Picking the base drops the held tone so shown() falls back to the base; either
                // way the choice is emitted.
                if (index == 0) this.tones.remove(item.base);
                else this.tones.put(item.base, tones[index]);
                listener.onPress();
                listener.onEmoji(tones[index], item.base);
            }
            invalidate();
            return;
        }
        Emoji.Item item = itemAt(x, y);
        if (item == null) return;
        listener.onPress();
        listener.onEmoji(shown(item), item.base);
    }

    private void longPress(float x, float y) {
        Emoji.Item item = itemAt(x, y);
        // Only items that have tones open a sheet.
        if (item == null || item.tones.length == 0) return;
        toneItem = item;
        float w = cell * 6;
        // The sheet is 6 cells wide, centered on the finger and kept within 4dp of both view
        // edges.
        float left = Math.max(t.dp(4), Math.min(getWidth() - w - t.dp(4), x - w / 2));
        // Placed 1.4 cells above the touch so the finger does not cover it, but never above the
        // view top; example: a 154px cell puts it about 216px higher.
        float top = Math.max(0, y - cell * 1.4f);
        toneRect.set(left, top, left + w, top + cell);
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops a pending delete repeat so it cannot run after the view is detached.
        handler.removeCallbacksAndMessages(null);
    }

    // ── model ───────────────────────────────────────────────────────────────

    /** A line is either a category header or a run of one category's emoji. */
    private static final class Line {
        String header;
        List<Emoji.Item> items;
        String category;
        float top;
        float height;
    }
}
