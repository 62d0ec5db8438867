/*
 * Holds one outgoing request: its path, method, named parameters and cache parameters split on
 * '&'.
 */
package app.ui;

import java.util.Hashtable;

public final class Request {

    public short method = 1;
    public Hashtable namedParams = null;
    public String path = "";
    public String[] params;
    public String fieldNames;
    public boolean redirect;
    
    public final void setParams(String param){
        params = TextUtil.splitItems(param, '&');
    }
}
