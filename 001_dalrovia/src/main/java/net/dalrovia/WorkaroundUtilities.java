package net.dalrovia;

public abstract class WorkaroundUtilities 
{
    // strings are hashed as a fresh copy; empty strings share one fixed value
    public static int identityHashCode(Object x)
    {
        if(x instanceof String)
        {
            // Builds a new String instance with the same characters as the argument, so its
            // identity hash is not the caller's.
            x = ("-"+x).substring(1);
        }
        return System.identityHashCode(x.equals("")?"EMPTYSTRING":x);
    }
}
