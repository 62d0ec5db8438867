package app.ui;

import java.util.Hashtable;

final class TableHolder {
    public Hashtable[] tables = null;

    public TableHolder(Fighter fighter, Hashtable[] components, AppLifecycle lifecycle) {
        this.tables = components;
    }
}
