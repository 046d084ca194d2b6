package lib;

/**
 * A text button with cursor functionality.
 */
public class TextField extends TextButton {
    /** Input mode */
    public final byte inputType;
    private final byte cycleMode;
    /** States */
    private boolean textChanged = false;
    private int cursorPos = 0;

    /**
     * Creates a field for any input.
     */
    public TextField() {
        this((byte) 0, (byte) 0);
    }

    /**
     * Creates a field with the given input type and cycle mode.
     */
    public TextField(byte inputType, byte cycleMode) {
        this.inputType = inputType;
        this.cycleMode = cycleMode;
        toolTipMode = 2;
        setCaption("TextField");
    }

    @Override
    public Appearance createStyle() {
        return super.createStyle().setColorsNotified(0x123456, 0xFFFFFFFF,
                0x123456, 0x123456, 0x123456, 0x123456);
    }

    /**
     * Removes thousands separators in input type 2.
     */
    private String stripSeparators(String my) {
        if (inputType == 2) {
            return my.replace(",", "");
        }
        return my;
    }

    /**
     * Sets the text, inserting a ',' every three digits in input type 2.
     */
    @Override
    public TextLabel setTextAndRefresh(String text, boolean autoLayout, boolean blockNotify) {
        if (parent != null) {
            textChanged = true;
        }
        if (inputType == 2 &&
                text != null && text.length() > 3) {
            String digits = stripSeparators(text);
            CharBuffer q = new CharBuffer(
                    digits.toCharArray(),
                    digits.length(),
                    (int) (digits.length() * 1.3));
            for (int j = q.length - 3; j > (q.chars[0] == '-' ? 1 : 0); j -= 3) {
                q.ensureCapacity(1);
                char[] chars = q.chars;
                System.arraycopy(chars, j, chars, j + 1, q.chars.length - (j + 1));
                q.chars[j] = ',';
                q.length++;
            }
            text = q.toString();
        }
        return super.setTextAndRefresh(text, autoLayout, blockNotify);
    }

    /** Parses the text without separators, or returns the default */
    public Object getValue(Object msgDefault) {
        return Parsing.parseValue(stripSeparators(describe()), msgDefault);
    }

    /**
     * In cycle mode, overwrites the character at the cursor and moves the
     * cursor on, wrapping at the end. Otherwise appends the char.
     */
    @Override
    public final FontBuilder appendChar(char chosen) {
        if (cycleMode == 1) {
            setCharAt(chosen, cursorPos);
            cursorPos += 1;
            if (cursorPos >= describe().length()) cursorPos = 0;
            return this;
        }
        return super.appendChar(chosen);
    }

    /**
     * In cycle mode, writes each character in turn. Otherwise appends
     * the group of chars.
     */
    @Override
    public final FontBuilder appendText(String append) {
        if (cycleMode == 1) {
            for (int i = 0, s = append.length(); i < s; ++i) {
                appendChar(append.charAt(i));
            }
            return this;
        }
        return super.appendText(append);
    }

    /** Copies the text to the clipboard, ignoring failures */
    private TextField copyToClipboard() {
        try {
            ViewHelper.getRootWindow(this).getSource().writeLine(describe());
        } catch (Exception ex) {
            // Ignored
        }
        return this;
    }

    /** Appends the clipboard text, ignoring failures */
    private TextField pasteFromClipboard() {
        try {
            String text = ViewHelper.getRootWindow(this).getSource().readLine();
            if (!StringUtils.isEmpty(text)) {
                if (inputType == 1) {
                    for (int k = 0, n = text.length(); k < n; ++k) {
                        if (!Parsing.isAllowedChar(text.charAt(k))) return this;
                    }
                }
                appendText(text);
            }
        } catch (Exception ex) {
            // Ignored
        }
        return this;
    }

    /** Always true */
    @Override
    public final boolean shouldNotifyParent() {
        return true;
    }

    /** Backspace is enabled for input fields (supported functions) */
    @Override
    public boolean supportsFlag(int f) {
        switch (f) {
            case 8:
            case 127:
                return true;
        }
        return super.supportsFlag(f);
    }

    /** Handles a typed character */
    @Override
    public boolean supportsMode(int f) {
        if (f == 8 || f == 127) {
            // Backspace or Delete
            if (cycleMode == 1) {
                if (cursorPos == 0) {
                    cursorPos = describe().length() - 1;
                } else {
                    cursorPos -= 1;
                }
                // Override n-th character
                setCharAt('0', cursorPos);
            } else {
                // Normal style
                if (!isEmpty()) {
                    setTextAndRefresh(describe().substring(0,
                            describe().length() - 1), true, true);
                }
            }
            // Finished handling Backspace/Delete action
            return true;
        }
        // 32 and above: printable characters
        else if (f >= 32) {
            // Regular numeric key presses
            if (inputType > 0) {
                // Numeric modes append only '-', '.' and digits where
                // allowed; other keys are passed on.
                if (f == '-') {
                    if (!isEmpty() || inputType < 4) {
                        return super.supportsMode(f);
                    }
                } else if (f == '.') {
                    if (inputType == 3 || inputType == 5) {
                        if (isEmpty()) setTextAndRefresh("0", true, true);
                        else if (describe().contains(".")) return super.supportsMode(f);
                    } else return super.supportsMode(f);
                } else if (f < '0' || f > '9') {
                    return super.supportsMode(f);
                }
            }
            appendChar((char) f);
            return true;
        }
        return super.supportsMode(f);
    }

    /** Input text box actions */
    @Override
    public boolean supportsFlags(int f, boolean shift, boolean alt) {
        if (f == 32) {
            return true;
        }
        if (shift) {
            switch (f) {
                // Paste
                case 86: {
                    pasteFromClipboard();
                    return true;
                }
                // Cut
                case 88: {
                    copyToClipboard();
                    if (cycleMode != 1) {
                        setTextAndRefresh(null, true, true);
                    }
                    return true;
                }
                // Copy
                case 67: {
                    copyToClipboard();
                    return true;
                }
            }
        }
        return super.supportsFlags(f, shift, alt);
    }

    /**
     * In numeric modes, adds the vertical delta to the value.
     */
    @Override
    public final boolean canMoveTo(int modifiers, int dY, int rX, int rY) {
        if (inputType > 0) {
            long number = ((Long) getValue(0L)) + dY;
            if (inputType < 4) {
                // Permit negative values only for signed modes
                number = MathUtils.max(number, 0L);
            }
            if (cycleMode == 1) {
                String text = describe();
                int length = (text == null) ? 1 : text.length();
                setTextAndRefresh(StringUtils.padLeft(Long.toString(number),
                        length), true, true);
            } else {
                setTextAndRefresh(Long.toString(number), true, true);
            }
            return true;
        }
        return super.canMoveTo(modifiers, dY, rX, rY);
    }

    /** Always true; subclasses may check the input */
    protected boolean isValidInput() {
        return true;
    }

    /**
     * Ignores negative actions while the input is valid.
     */
    @Override
    public final void fire(int action, int rX, int rY) {
        if (action < 0 && isValidInput()) return;
        textChanged = false;
        super.fire(action, rX, rY);
    }

    /** Resets cursor position and fires when the text changed and the field is left */
    @Override
    public final void onSelectionChanged(boolean selected) {
        cursorPos = 0;
        super.onSelectionChanged(selected);
        if (!selected && textChanged) {
            fire(0, -1, -1);
        }
    }

    /** Sets the text */
    @Override
    public FontBuilder withFamily(String newText, boolean autoLayout) {
        return setTextAndRefresh(newText, false, autoLayout);
    }
}
