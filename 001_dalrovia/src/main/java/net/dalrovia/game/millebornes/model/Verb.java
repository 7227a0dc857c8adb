/*
 * Defines the fixed set of game verbs. Each one carries three English phrasings of a move: second
 * person, third person and past. The private constructor makes the seven constants below the only
 * instances.
 */
package net.dalrovia.game.millebornes.model;

import net.dalrovia.tools.Java14Enum;

public class Verb extends Java14Enum
{
	public static final int SERIALISER_VERSION = 1;

	public static final Verb PICKUP = new Verb("PICKUP",    "pick up",  "picks up",               "picked up");
	public static final Verb PLAY   = new Verb("PLAY",      "play",     "plays",                  "played");
	public static final Verb COUPFOURRE = new Verb("COUPFOURRE","make coup fourr\u00e9 with", "makes coup fourr\u00e9 with", "made coup fourr\u00e9 with");
	public static final Verb DISCARD= new Verb("DISCARD",   "discard",  "discards",               "discarded");
	public static final Verb SELECT = new Verb("SELECT",    "select",   "selects",                "selected");
	public static final Verb DEFER  = new Verb("DEFER",     "defer",    "defers",                 "defered");
	public static final Verb PROCEED= new Verb("PROCEED",   "proceed to next hand",    "proceeds to next hand",                 "proceeded to next hand");

	
	public final String SECOND_PERSON;
	public final String THIRD_PERSON;
	public final String PAST;
	
	
	public String getSecondPerson() {
		return SECOND_PERSON;
	}
	
	
	public String getThirdPerson() {
		return THIRD_PERSON;
	}
	
	
	public String getPast() {
		return PAST;
	}
	
	
	/**
	 * The name goes to the Java14Enum superclass, and the three phrasings are stored as given.
	 */
	private Verb(String name, String secondPerson, String thirdPerson, String past)
	{
		super(name);
		this.SECOND_PERSON = secondPerson;
		this.THIRD_PERSON = thirdPerson;
		this.PAST = past;
	}
}
