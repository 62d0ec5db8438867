package app.ui;

import javax.microedition.lcdui.Font;

public final class TextUtil {
    /**
     * Returns a string made of the given number of asterisks.
     */
    public static String makeStars(int count) {
        // A count of zero or less gives an empty string.
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < count; ++i) {
            buffer.append('*');
        }

        return buffer.toString();
    }

    /**
     * Return longest prefix fitting within maxWidth.
     */
    public static String truncateToWidth(String content, int maxWidth, Font font) {
        char[] chars = content.toCharArray();
        StringBuffer output = new StringBuffer();
        int totalWidth = 0;

        // Stops at the first character that overflows, even if later ones are narrower. If the
        // first character is too wide, the result is empty.
        for (int i = 0; i < chars.length; ++i) {
            totalWidth += font.charWidth(chars[i]);
            if (totalWidth > maxWidth) {
                break;
            }
            output.append(chars[i]);
        }

        return output.toString();
    }

    /**
     * Splits the string at '&' characters, skipping empty segments.
     * The delimiter argument is not used.
     */
    public static String[] splitItems(String input, char delimiter) {
        int expectedItems = 6;
        String[] items = new String[expectedItems];
        char[] chars = input.toCharArray();
        int count = 0;
        StringBuffer current = new StringBuffer();

        // Leading, repeated and trailing '&' yield no empty items, so "a&&b&" gives {"a", "b"}.
        // The array grows by 3 when full and is trimmed to the exact count. Empty input gives a
        // zero-length array.
        for (int i = 0; i < chars.length; ++i) {
            if (chars[i] == '&') {
                // Separator: store the collected segment if it is not empty
                if (current.length() > 0) {
                    if (count == items.length) {
                        items = resizeArray(items, count + 3);
                    }
                    items[count] = current.toString();
                    ++count;
                    current.delete(0, current.length());
                }
            } else {
                current.append(chars[i]);
            }
        }

        // Add final segment if present
        if (current.length() > 0) {
            if (count == items.length) {
                items = resizeArray(items, count + 1);
            }
            items[count] = current.toString();
            ++count;
        }

        // Trim array to actual size
        if (count < items.length) {
            items = resizeArray(items, count);
        }

        return items;
    }

    /**
     * Wrap text to fit within maxWidth using specified font.
     * Returns array of wrapped lines, or null if a single character is wider than maxWidth.
     */
    public static String[] wrapText(String text, Font font, int maxWidth) {
        int lines = 3;
        String[] wrapped = new String[lines];
        char[] chars = text.toCharArray();
        int count = 0;
        int width = 0;
        StringBuffer current = new StringBuffer();

        // Breaks between any two characters, not at spaces. With 6 px characters and maxWidth 20,
        // each line holds 3, and the fourth starts the next line.
        for (int i = 0; i < chars.length; ++i) {
            width += font.charWidth(chars[i]);
            if (width > maxWidth) {
                width = font.charWidth(chars[i]);
                if (width > maxWidth) {
                    return null;
                }
                // Line full — flush and start new one
                if (count == wrapped.length) {
                    wrapped = resizeArray(wrapped, count + 3);
                }
                wrapped[count] = current.toString();
                ++count;
                current.delete(0, current.length());
                current.append(chars[i]);
            } else {
                current.append(chars[i]);
            }
        }

        // Flush remaining content
        if (current.length() > 0) {
            if (count == wrapped.length) {
                wrapped = resizeArray(wrapped, count + 1);
            }
            wrapped[count] = current.toString();
            ++count;
        }

        // Empty text returns a zero-length array, not null.
        if (count < wrapped.length) {
            wrapped = resizeArray(wrapped, count);
        }

        return wrapped;
    }

    /**
     * Resize string array, preserving existing contents.
     */
    private static String[] resizeArray(String[] arr, int newSize) {
        // Shrinking drops the trailing entries. Growing leaves the new slots null. An equal size
        // returns the same array.
        String[] temp;
        if (newSize < arr.length) {
            temp = new String[newSize];
            // Copy up to newSize elements
            for (int i = 0; i < newSize; ++i) {
                temp[i] = arr[i];
            }
            // Copy back
            arr = new String[temp.length];
            for (int j = 0; j < newSize; ++j) {
                arr[j] = temp[j];
            }
            return arr;
        } else if (newSize > arr.length) {
            // Copy existing data
            temp = new String[arr.length];
            for (int i = 0; i < arr.length; ++i) {
                temp[i] = arr[i];
            }
            // Rebuild larger array
            arr = new String[newSize];
            for (int j = 0; j < temp.length; ++j) {
                arr[j] = temp[j];
            }
            return arr;
        }
        return arr;
    }
}
