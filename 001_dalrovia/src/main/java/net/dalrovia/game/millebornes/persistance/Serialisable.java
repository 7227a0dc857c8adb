package net.dalrovia.game.millebornes.persistance;

import java.io.IOException;

public interface Serialisable {
   
   /**
    * from is the class version the stream was written with and to the class's current version;
    * SerialiserStream passes 0 for both.
    */
   public void readFromStream(Serialiser serialiser, int from, int to) throws IOException;
   public void writeToStream(Serialiser serialiser) throws IOException;
}
