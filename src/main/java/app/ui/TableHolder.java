/*
 * Wraps an array of Hashtables; the constructor keeps only the tables argument.
 */
package app.ui;

import java.util.Hashtable;

final class TableHolder {
    public Hashtable[] tables = null;

    public TableHolder(BrowserCanvas canvas, Hashtable[] tables, Request request) {
        this.tables = tables;
    }
}
