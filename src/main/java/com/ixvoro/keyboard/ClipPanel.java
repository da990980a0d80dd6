/*
 * Builds the clipboard history panel in code: a header with a title and a clear action, a
 * scrolling list of clip rows, and a bottom bar with an "ABC" button. Every tap is forwarded to
 * the Listener, and the panel keeps no clip data itself, so the caller must pass a current list to
 * show each time. setPanelHeight pins the measured height to a value the caller supplies, and
 * hiding the panel discards the rows.
 */
package com.ixvoro.keyboard;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

final class ClipPanel extends LinearLayout {

    /**
     * Callbacks receive the clip text rather than a position, so the caller identifies clips by
     * content.
     */
    interface Listener {
        void onPaste(String text);
        void onForget(String text);
        void onClear();
        void onClose();
    }

    private final Theme t;
    private final Listener listener;
    private final LinearLayout list;
    /**
     * Zero means no fixed height, and onMeasure then uses the parent's spec unchanged.
     */
    private int panelHeight;

    ClipPanel(Context context, Theme theme, Listener listener) {
        super(context);
        t = theme;
        this.listener = listener;

        setOrientation(VERTICAL);
        setBackgroundColor(t.background);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(px(16), 0, px(8), 0);
        header.addView(text(context.getString(R.string.clips_title), 15, t.semibold, t.text),
                new LayoutParams(0, px(46), 1));
        TextView clear = text(context.getString(R.string.clips_clear), 14, t.medium, t.accent);
        clear.setPadding(px(10), 0, px(10), 0);
        clear.setOnClickListener(v -> listener.onClear());
        header.addView(clear, new LayoutParams(LayoutParams.WRAP_CONTENT, px(46)));
        addView(header);

        ScrollView scroll = new ScrollView(context);
        list = new LinearLayout(context);
        list.setOrientation(VERTICAL);
        list.setPadding(px(8), 0, px(8), px(8));
        scroll.addView(list);
        // Zero height with weight 1 makes the scroll area fill whatever remains between the 46dp
        // header and the 48dp bottom bar.
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        FrameLayout bottom = new FrameLayout(context);
        TextView back = text("ABC", 14, t.semibold, t.text);
        back.setGravity(Gravity.CENTER);
        back.setBackground(round(t.function, 9));
        back.setOnClickListener(v -> listener.onClose());
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(
                px(56), px(36), Gravity.START | Gravity.CENTER_VERTICAL);
        backParams.leftMargin = px(5);
        bottom.addView(back, backParams);
        addView(bottom, new LayoutParams(LayoutParams.MATCH_PARENT, px(48)));
    }

    /**
     * A new layout is requested only when the value changes, so repeated identical calls cost
     * nothing.
     */
    void setPanelHeight(int height) {
        if (height != panelHeight) {
            panelHeight = height;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // EXACTLY overrides whatever the parent offered; for example, after setPanelHeight(600)
        // the panel measures 600 px tall regardless of heightSpec.
        int spec = panelHeight > 0 ? MeasureSpec.makeMeasureSpec(panelHeight, MeasureSpec.EXACTLY) : heightSpec;
        super.onMeasure(widthSpec, spec);
    }

    /**
     * Rebuilds all rows from scratch in list order on each call; an empty list shows one centred
     * placeholder instead.
     */
    void show(List<Clips.Clip> clips) {
        list.removeAllViews();
        if (clips.isEmpty()) {
            TextView empty = text(getContext().getString(R.string.clips_empty), 14, t.regular, t.text2);
            empty.setPadding(px(10), px(18), px(10), px(18));
            empty.setGravity(Gravity.CENTER);
            list.addView(empty);
            return;
        }
        for (Clips.Clip clip : clips) {
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackground(round(t.key, 12));
            row.setPadding(px(14), px(4), px(4), px(4));

            // Only the preview is trimmed; the paste and forget callbacks still get the untrimmed
            // text.
            TextView preview = text(clip.text.trim(), 15, t.regular, t.text);
            preview.setMaxLines(2);
            preview.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(preview, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

            ImageView forget = new ImageView(getContext());
            // mutate() gives this row its own drawable state, so setTint does not recolour other
            // users of the same icon resource.
            forget.setImageDrawable(getContext().getDrawable(R.drawable.ic_close).mutate());
            forget.getDrawable().setTint(t.text2);
            forget.setPadding(px(12), px(12), px(12), px(12));
            forget.setContentDescription(getContext().getString(R.string.clips_forget));
            // The forget button handles its own click, so tapping it does not also fire the row's
            // paste listener.
            forget.setOnClickListener(v -> listener.onForget(clip.text));
            row.addView(forget, new LayoutParams(px(44), px(44)));

            row.setOnClickListener(v -> listener.onPaste(clip.text));
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.topMargin = px(6);
            row.setMinimumHeight(px(52));
            list.addView(row, params);
        }
    }

    /**
     * Converts dp to whole pixels through the theme, rounding to the nearest pixel.
     */
    private int px(float dp) {
        return Math.round(t.dp(dp));
    }

    private TextView text(String value, float sp, Typeface typeface, int color) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTypeface(typeface);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    private GradientDrawable round(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(t.dp(radius));
        return drawable;
    }

    /**
     * Rows are dropped on hide, so show must be called again before the panel is next displayed.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility != VISIBLE) list.removeAllViews();
    }
}
