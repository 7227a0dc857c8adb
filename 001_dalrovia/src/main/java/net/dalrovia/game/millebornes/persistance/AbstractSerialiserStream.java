/*
 * Process-wide registry mapping serialisable classes to the short IDs written in place of class
 * names, shared by every serialiser stream.
 */
package net.dalrovia.game.millebornes.persistance;

import java.util.Hashtable;

public abstract class AbstractSerialiserStream implements Serialiser {

   protected static final Hashtable g_classToId   = new Hashtable();
   protected static final Hashtable g_idToClassName = new Hashtable();

   public final static void registerSerialisable(Class clazz, String id) {
      
      String existingClass = (String)g_idToClassName.get(id);
      
      // Registering the same class again under the same ID is allowed; reusing an ID for a
      // different class throws.
      if (existingClass != null && !existingClass.equals(clazz.getName())) {
         throw new IllegalStateException("Duplicate ID " + id + " for " + clazz.getName() + " and " + existingClass);
      }
      
      g_classToId.put(clazz, id);
      g_idToClassName.put(id, clazz.getName());
   }
}
