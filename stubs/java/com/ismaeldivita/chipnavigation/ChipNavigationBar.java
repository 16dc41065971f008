// Stand-in for ChipNavigationBar (library not served here): a horizontal bar with one clickable
// TextView per item of a res/menu; the selected item is shown bold and the listener is told.
package com.ismaeldivita.chipnavigation;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

public class ChipNavigationBar extends LinearLayout {

    public interface OnItemSelectedListener {
        void onItemSelected(int id);
    }

    private OnItemSelectedListener listener;
    private int selectedId = -1;

    public ChipNavigationBar(Context context) {
        this(context, null);
    }

    public ChipNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    /** Replaces the items with those of the menu resource, none selected. */
    public void setMenuResource(int menuRes) {
        removeAllViews();
        selectedId = -1;
        Menu menu = new PopupMenu(getContext(), this).getMenu();
        new MenuInflater(getContext()).inflate(menuRes, menu);
        int pad = Math.round(8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            final int id = item.getItemId();
            // Each item is a text-only TextView and the menu's icons are never shown, unlike the
            // library, whose chips show the icon and expand to show the label of the selected
            // item.
            TextView chip = new TextView(getContext());
            chip.setId(id);
            chip.setText(item.getTitle());
            chip.setGravity(Gravity.CENTER);
            chip.setSingleLine(true);
            chip.setTextSize(12);
            chip.setPadding(0, pad, 0, pad);
            chip.setEnabled(item.isEnabled());
            chip.setVisibility(item.isVisible() ? VISIBLE : GONE);
            chip.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setItemSelected(id, true);
                }
            });
            addView(chip, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            mark(chip, false);
        }
    }

    /** Selecting an item that is not yet selected marks it and calls the listener. */
    public void setItemSelected(int id, boolean selected) {
        View chip = findChip(id);
        if (chip == null) {
            return;
        }
        if (!selected) {
            if (selectedId == id) {
                mark(chip, false);
                selectedId = -1;
            }
            return;
        }
        if (selectedId == id) {
            return;
        }
        markSelected(chip);
        if (listener != null) {
            listener.onItemSelected(id);
        }
    }

    public void setItemEnabled(int id, boolean enabled) {
        View chip = findChip(id);
        if (chip != null) {
            chip.setEnabled(enabled);
        }
    }

    /** The selected item's id, or -1 when none is selected. */
    public int getSelectedItemId() {
        return selectedId;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    private View findChip(int id) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getId() == id) {
                return getChildAt(i);
            }
        }
        return null;
    }

    private void markSelected(View chip) {
        View old = findChip(selectedId);
        if (old != null) {
            mark(old, false);
        }
        mark(chip, true);
        selectedId = chip.getId();
    }

    private static void mark(View chip, boolean selected) {
        chip.setSelected(selected);
        ((TextView) chip).setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        chip.setAlpha(selected ? 1f : 0.6f);
    }

    // Keeps the selection across activity re-creation (marked again without calling the listener).
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("super", super.onSaveInstanceState());
        state.putInt("selected", selectedId);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));
        View chip = findChip(bundle.getInt("selected"));
        if (chip != null) {
            markSelected(chip);
        }
    }
}
