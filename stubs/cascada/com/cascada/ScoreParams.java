package com.cascada;

import java.util.Hashtable;

/**
 * Stand-in for the Cascada community service's parameter set: it keeps the parameters that
 * ScoreClient.send hands on. Not the real library.
 */
public class ScoreParams
{
    Hashtable params = new Hashtable();

    public void setAll(Hashtable values)
    {
        params = values;
    }
}
