/*
 * Builds the full deck for a game as a Vector of Card, with a fixed count per card kind. newPack
 * creates an empty pack and fills it in a fixed order: safeties, then distances, hazards and
 * remedies. shuffle reorders it in place through Tools.shuffle. Because the class is itself a
 * Vector, serialisation reads and writes the element list directly through the Serialiser.
 */
package net.dalrovia.game.millebornes.model;

import java.io.IOException;
import java.util.Vector;

import net.dalrovia.game.millebornes.persistance.Serialisable;
import net.dalrovia.game.millebornes.persistance.Serialiser;
import net.dalrovia.tools.Tools;

/**
  A pack of 101 playing cards: 4 safeties, 46 distance cards,
  13 hazards and 38 remedies.
*/
public class Pack
extends Vector<Card>
implements Serialisable
{
  /**
   * Per-kind counts: each loop in initialisePack uses one of these, and TOTAL_CARDS sums them, so
   * changing a count changes both the pack contents and the total together.
   */
  public static final int NUM_25               = 10;
  public static final int NUM_50               = 10;
  public static final int NUM_75               = 10;
  public static final int NUM_100              = 12;
  public static final int NUM_200              = 4;
  public static final int NUM_NO_FUEL          = 2;
  public static final int NUM_PUNCTURE         = 2;
  public static final int NUM_ACCIDENT         = 2;
  public static final int NUM_RESTRICT         = 3;
  public static final int NUM_STOP             = 4;
  public static final int NUM_FUEL             = 6;
  public static final int NUM_TYRE             = 6;
  public static final int NUM_GARAGE           = 6;
  public static final int NUM_DERESTRICT       = 6;
  public static final int NUM_GO               = 14;

  /**
   * Worked total: distances 10+10+10+12+4 = 46, hazards 2+2+2+3+4 = 13, remedies 6+6+6+6+14 = 38,
   * plus 4 safeties, giving 101. The 4 is a literal that matches the four safety addElement calls.
   */
  public static final int TOTAL_CARDS =
    NUM_25 + NUM_50 + NUM_75 + NUM_100 + NUM_200 + 
    NUM_NO_FUEL + NUM_PUNCTURE + NUM_ACCIDENT + NUM_RESTRICT + NUM_STOP +
    NUM_FUEL + NUM_TYRE + NUM_GARAGE + NUM_DERESTRICT + NUM_GO + 
    4/* safeties */;

  /** Constructs and prepares a pack of game cards */
  public static Pack 
  newPack ()
  {
    Pack newPack = new Pack ();
     
    // The pack comes back in fill order, not shuffled; callers wanting a random deal must call
    // shuffle themselves.
    newPack.initialisePack ();

    return newPack;
  }


  //===========================================================================
  // INSTANCE
  //===========================================================================
  /** Shuffles the cards within the pack */
  public void
  shuffle ()
  { Tools.shuffle (this); }


  /** Initialises the game pack with the full complement of cards */
  private void
  initialisePack ()
  {
    // Safeties
    addElement (Card.Safety.ACE_DRIVER_CARD);
    // Safeties are added as the existing static Card.Safety instances, while every other card is a
    // new object, so two distance cards of equal value are still distinct elements.
    addElement (Card.Safety.EMERGENCY_CARD);
    addElement (Card.Safety.PUNCTURE_PROOF_CARD);
    addElement (Card.Safety.TANKER_CARD);

    // Distance
    for (int i = 0 ; i < NUM_25 ; i++)       addElement (new Card.Distance (25));
    for (int i = 0 ; i < NUM_50 ; i++)       addElement (new Card.Distance (50));
    for (int i = 0 ; i < NUM_75 ; i++)       addElement (new Card.Distance (75));
    for (int i = 0 ; i < NUM_100; i++)       addElement (new Card.Distance (100));
    for (int i = 0 ; i < NUM_200; i++)       addElement (new Card.Distance (200));
    // Hazards                                         
    for (int i = 0 ; i < NUM_NO_FUEL; i++)   addElement (new Card.Hazard (Card.Hazard.Type.NO_FUEL));
    for (int i = 0 ; i < NUM_PUNCTURE; i++)  addElement (new Card.Hazard (Card.Hazard.Type.PUNCTURE));
    for (int i = 0 ; i < NUM_ACCIDENT; i++)  addElement (new Card.Hazard (Card.Hazard.Type.ACCIDENT)); 
    for (int i = 0 ; i < NUM_RESTRICT; i++)  addElement (new Card.Hazard (Card.Hazard.Type.RESTRICT)); 
    for (int i = 0 ; i < NUM_STOP    ; i++)  addElement (new Card.Hazard (Card.Hazard.Type.STOP));
    // Remedies                                        
    for (int i = 0 ; i < NUM_FUEL       ; i++) addElement (new Card.Remedy (Card.Remedy.Type.FUEL));
    for (int i = 0 ; i < NUM_TYRE       ; i++) addElement (new Card.Remedy (Card.Remedy.Type.TYRE));
    for (int i = 0 ; i < NUM_GARAGE     ; i++) addElement (new Card.Remedy (Card.Remedy.Type.GARAGE));
    for (int i = 0 ; i < NUM_DERESTRICT ; i++) addElement (new Card.Remedy (Card.Remedy.Type.DERESTRICT));
    // initialisePack appends rather than clearing first, so its result is only the 101-card pack
    // on an empty instance, which newPack provides by calling it once on a fresh Pack.
    for (int i = 0 ; i < NUM_GO         ; i++) addElement (new Card.Remedy (Card.Remedy.Type.GO));
  }

  //---------------------------------------------------------------------------
  /** Reads this instance from the specified stream */
  public void   
  readFromStream (Serialiser input, int from, int to)
  throws IOException
  { input.readVector (this); }

  /** Writes this instance to the specified stream */
  public void   
  writeToStream  (Serialiser output)
  throws IOException
  { output.write (this); }
}
