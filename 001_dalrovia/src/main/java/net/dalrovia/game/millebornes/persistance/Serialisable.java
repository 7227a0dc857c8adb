package net.dalrovia.game.millebornes.persistance;

import java.io.IOException;

public interface Serialisable {
   
   /**
    * SerialiserStream passes 0 for rlim and wlim.
    */
   public void readFromStream(Serialiser serialiser, int rlim, int wlim) throws IOException;
   public void writeToStream(Serialiser serialiser) throws IOException;
}
