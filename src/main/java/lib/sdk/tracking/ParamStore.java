/*
 * Lazily created singleton that holds the shared list of extra tracking params.
 */
package lib.sdk.tracking;

import java.util.ArrayList;

/**
 * Lazily created, process-wide list of the extra params that SendDataTask adds to each request.
 * Kept in memory only, like EventQueue.
 */
public class ParamStore {
    private static ParamStore sInstance = null;
    private ArrayList<Param> params = new ArrayList<>();

    public static ParamStore getInstance()
    {
        if (sInstance == null){
            sInstance = new ParamStore();
        }
        return sInstance;
    }

    /**
     * Returns the list itself, not a copy, so anything added through it shows up in every later
     * SendDataTask.
     */
    public ArrayList<Param> getParams() {
        return params;
    }
}
