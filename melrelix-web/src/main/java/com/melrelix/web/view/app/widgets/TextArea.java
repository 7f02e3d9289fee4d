/*
 * A text area that sizes its row count to its content. It grows to maxRows while focused and
 * editable; otherwise it shows one row per line of the value, capped at maxRows. Focus and blur
 * listeners track focus and rerun the sizing, and setValue reruns it too. A static trim helper
 * strips blank lines from both ends of a string.
 */
package com.melrelix.web.view.app.widgets;

import com.vaadin.event.FieldEvents;

import java.io.Serializable;

@SuppressWarnings("serial")
public class TextArea extends com.vaadin.v7.ui.TextArea {
    /**
     * Default cap of 10 rows. A new value set through setMaxRows applies only at the next resize.
     */
    private int maxRows = 10;
    private boolean hasFocus = false;

    public TextArea() {
        init();
    }

    public TextArea(String caption) {
        super(caption);
        init();
    }

    public TextArea(String caption, String value) {
        super(caption, value);
        init();
    }

    private void init() {
        addBlurListener((FieldEvents.BlurListener & Serializable) event -> {
            hasFocus = false;
            setRows();
        });

        addFocusListener((FieldEvents.FocusListener & Serializable) event -> {
            hasFocus = true;
            setRows();
        });
    }

    @Override
    public void clear() {
        super.clear();
        setRows(1);
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        setRows();
    }

    // expands to the maximum while editing, otherwise fits the content
    private void setRows() {
        int rows = getValueRows();
        
        // Content longer than maxRows also shows maxRows rows. setRows is called only when the
        // count actually changes.
        if (rows > maxRows || (hasFocus && ! isReadOnly())) {
            if (getRows() != maxRows) 
                setRows(maxRows);
        } else {
            // split drops trailing empty strings, so a value made only of newlines, such as
            // "\n\n", counts 0 lines and is shown as 1 row.
            if (rows < 1)
                rows = 1;
            
            if (getRows() != rows)
            		setRows(rows);
        }
    }

    public int getValueRows() {
        // Lines are split on newlines, and trailing empty lines are dropped, so "a\n\n" counts as
        // 1.
        return getValue().split("\\n").length;
    }

    public int getMaxRows() {
        return maxRows;
    }

    public void setMaxRows(int rows) {
        this.maxRows = rows;
    }

    public static String trim(String value) {
        // Only whole blank lines at the ends are removed: "\n  \nabc\n\n" becomes "abc", and
        // spaces before text on its own line are kept.
        return value.replaceFirst("^(\\s*\\n)+", "").replaceFirst("(\\s*\\n)+$", "");
    }
}
