/*
 * Keeps an append-only, index-readable list of ints; size counts stored entries, not array
 * capacity.
 */
package app.ui;

public final class IntStack {
    private int[] values = new int[30];
    private int size = 0;

    public IntStack(BrowserCanvas canvas) {
    }

    protected final void add(int value) {
        int[] copy;
        // Grows by 30 once full: with size 30 and capacity 30, capacity becomes 60, keeping the
        // first 30 values.
        if (this.size > this.values.length - 1) {
            copy = new int[this.values.length];
            System.arraycopy(this.values, 0, copy, 0, copy.length);
            this.values = null;
            this.values = new int[copy.length + 30];
            System.arraycopy(copy, 0, this.values, 0, copy.length);
        }

        this.values[this.size] = value;
        ++this.size;
    }

    public final int get(int index) {
        return this.values[index];
    }

    public final int getSize() {
        return this.size;
    }

    /**
     * Also drops any capacity gained by growth.
     */
    protected final void clear() {
        this.size = 0;
        this.values = null;
        this.values = new int[30];
    }
}
