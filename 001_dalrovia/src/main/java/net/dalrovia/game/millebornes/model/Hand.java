/*
 * Holds the state of one deal in a two-player Mille Bornes game: the stock, the discard pile,
 * whose turn it is, the finish line and the winner. It also enforces the card-play rules.
 * getNewHand binds a hand to a game and starts its clock, initialiseStock fills the stock from the
 * pack, and deal hands out the opening cards. Each turn a player picks up, then canPlayCard checks
 * a card and playCard applies it, or discard throws it away. The last card played, discarded or
 * picked up is remembered so a safety can answer the hazard just laid. Changes are reported
 * through Game notifications and fire events.
 */
package net.dalrovia.game.millebornes.model;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import net.dalrovia.game.millebornes.Constants;
import net.dalrovia.game.millebornes.persistance.Serialisable;
import net.dalrovia.game.millebornes.persistance.Serialiser;
import net.dalrovia.tools.Java14Enum;
import net.dalrovia.tools.Tools;

public class Hand implements Serialisable, Constants
{
	/**
	 * Deal rounds; each round gives every player one card, so two players take 12 cards from the
	 * stock.
	 */
	public static final int 	CARDS_DEALT 		= 6;
	public static final int		SHORT_RACE			= 700;
	public static final int		FULL_DISTANCE		= 1000;
	/**
	 * Cards taken off the stock top after dealing; at zero the post-deal loop does nothing.
	 */
	private static final int 	DISCARD_ON_DEAL 	= 0;

	/**
	 * When true, a safety played while the stock is empty would not count as a coup fourré; as
	 * false, the stock size plays no part.
	 */
	private static final boolean	DISALLOW_NO_STOCK_COUP_FOURRE 	= false;
	
	/**
	 * Named zones passed to fireCardMoved to say where a card came from and where it went.
	 */
	public static class PLAY_AREA extends Java14Enum
	{
		public PLAY_AREA(String identifier){super(identifier);}
		
		public static final PLAY_AREA HAND		= new PLAY_AREA("HAND");
		public static final PLAY_AREA BATTLE 	= new PLAY_AREA("BATTLE");
		public static final PLAY_AREA LIMIT 	= new PLAY_AREA("LIMIT");
		public static final PLAY_AREA DISTANCE	= new PLAY_AREA("DISTANCE");
		public static final PLAY_AREA STOCK		= new PLAY_AREA("STOCK");
		public static final PLAY_AREA DISCARD	= new PLAY_AREA("DISCARD");
		public static final PLAY_AREA SAFETY	= new PLAY_AREA("SAFETY");
	}
	
	public Hand()	{}
	/**
	 * Used by getNewHand; the public constructor leaves the game unset, so setGame or
	 * readFromStream must supply it before the hand is used.
	 */
	private Hand(Game game)	{ m_game = game; }
	
	private Vector 	m_stock						= new Vector();
	private Vector	m_discard					= new Vector();
	/**
	 * Stays -1 until a player is chosen; setPlayer raises no turn event on that first assignment.
	 */
	private int 	m_currentPlayerNumber 		= -1;
	private int		m_turnNumber;
	/**
	 * Starts at 700 and becomes 1000 only when a race extension is accepted.
	 */
	private int		m_finishLine				= SHORT_RACE;
	private Player	m_raceExtender;
	private Game	m_game;
	/**
	 * The last card played, discarded or picked up; canPlayCard and playCard compare it with the
	 * player's piles to detect a coup fourré.
	 */
	private Card	m_lastTurnCard 				= null;
	private Player	m_winner;
	private boolean m_complete;
	private boolean m_awaitingExtensionResponse;
	
	/**
	 * A player can always act while the stock has cards, since they can still draw; once it is
	 * empty they can act only if some hand card passes canPlayCard.
	 */
	boolean canPlay(Player player)	
	{
		if (!m_stock.isEmpty())	return true;
		
		Enumeration e = player.getHand().elements();
		while (e.hasMoreElements())
		{
			Card card = (Card)e.nextElement();
			if (canPlayCard(player,card)==null)
			{
				return true;	
			}
		}
		
		return false;
	}

	
	void initialiseStock()
	{
		// The rules below assume exactly one opponent, reached through getOtherPlayer.
		if (m_game.getPlayers().size()!=2)
		{
			throw new IllegalStateException("Only two player game supported");
		}
		
		Tools.addAll(m_stock,m_game.getPack());		
	}
	
	public void deal()
	{			
		// Cards go out round by round, so with two players the first gets stock cards 0, 2, 4 and
		// so on. The stock must hold CARDS_DEALT times the player count, or removeElementAt throws
		// once it runs out.
		for (int n=0; n < CARDS_DEALT; n++)
		{
			Enumeration e = m_game.getPlayers().elements();
			while (e.hasMoreElements())
			{
				Player player = (Player)e.nextElement();
				Card card = getTopStockCard();
				player.add(card);					
				m_stock.removeElementAt(0);
			}
		}
		
		// Remove cards from the top of the stock after dealing
		for (int i=0; i<DISCARD_ON_DEAL; i++)
		{
			m_stock.removeElementAt(0);
		}
		
		getGame().fireHandChanged();
	}
		
	int getCurrentPlayerNumber()	{ return m_currentPlayerNumber; }
	
	/**
	 * Moves to the following player and counts a turn each time. Anyone whose hand is empty is
	 * skipped, with a notification. Once the hand is complete it stops at the next player without
	 * counting a turn. Returns the new current player number.
	 */
	int nextPlayer()
	{
		Player player;
		do
		{
			m_currentPlayerNumber = getGame().getPlayerNumberAfter(m_currentPlayerNumber);
			player = getGame().getPlayer(m_currentPlayerNumber);
			if (isComplete()) break;
			incrementTurn();
			if (!player.getHand().isEmpty()) break;
			
			getGame().handleNotification(player, "cannot play");
		}
		while (true);
			
		getGame().fireTurnChanged(player);
		
		return m_currentPlayerNumber;
	}

	void setPlayer(int playerNumber)
	{
		if (isComplete()) 
		{
			throw new RuntimeException();
		}
		
		if (playerNumber < 0 || playerNumber >= getGame().getPlayers().size())
		{
			throw new RuntimeException("Invalid player number " + playerNumber); 	
		}
		
		int oldPlayer = m_currentPlayerNumber;
		m_currentPlayerNumber = playerNumber;
		// The first assignment, from -1, raises no turn event.
		if (oldPlayer >= 0)
		{
			getGame().fireTurnChanged(getGame().getPlayer(m_currentPlayerNumber));			
		}
	}
	
	/**
	 * Checks only the target area against the card's kind, not the rules in canPlayCard; null
	 * means the drop is accepted. The card pool takes anything. Safeties and distances go to the
	 * player's own areas, remedies to the player's battle area and hazards to the opponent's
	 * battle area.
	 */
	public NO_PLAY_REASON canPlayCardToArea(Player player,Card card,LayoutArea toArea)
	{
		if (toArea.getAreaType()==AreaType.CARD_POOL)	return null;
		
		if (card instanceof Card.Safety && toArea.equals(LayoutArea.SAFETY(getGame().getPlayerNumber(player)))) return null;
		if (card instanceof Card.Remedy && toArea.equals(LayoutArea.BATTLE(getGame().getPlayerNumber(player)))) return null;
		if (card instanceof Card.Hazard && toArea.equals(LayoutArea.BATTLE(getGame().getPlayerNumber(getGame().getOtherPlayer(player))))) return null;
		if (card instanceof Card.Distance && toArea.equals(LayoutArea.DISTANCE(getGame().getPlayerNumber(player)))) return null;
		
		return NO_PLAY_REASON.ILLEGAL;
	}
	
	/**
	 * Returns null when the card may be played now, or otherwise the reason it may not.
	 */
	public NO_PLAY_REASON canPlayCard(Player player,Card card)
	{
		int handIndex = player.getHandIndexOf(card);
		if (handIndex == -1) return NO_PLAY_REASON.DISALLOWED;
		
		// Check coup fouree is allowed
		if (card instanceof Card.Safety)
		{
			// A safety that answers the hazard just laid on this player passes before the pickup
			// check, so it needs no draw. pickup replaces the last-turn card, so this chance is
			// gone once the player draws.
			if (getLastTurnCard() instanceof Card.Hazard &&
				 (getLastTurnCard().equals(player.getCurrentBattle()) || getLastTurnCard().equals(player.getCurrentRestriction())))
			{
				Card.Safety safety = (Card.Safety)card;
				Card.Hazard hazard = (Card.Hazard)getLastTurnCard();
				if (safety.protectsFrom(hazard))	return null;
			}
		}
		
		NO_PLAY_REASON playable = NO_PLAY_REASON.DISALLOWED;
				
		// Must pick up first while the stock has cards
		if (!player.isPickedUpThisTurn() && !getStock().isEmpty())
		{
			return NO_PLAY_REASON.PICKUP_FIRST;
		}
		
		if (card instanceof Card.Distance)
		{
			// Distance
			Card.Distance distance = (Card.Distance)card;
			NO_PLAY_REASON reasonCantMove = player.canMove(distance.getDistance());
			if (reasonCantMove != null)	return reasonCantMove;
			playable = null;
		}
		else if (card instanceof Card.Remedy)		
		{
			// Remedy
			Card.Remedy remedy = (Card.Remedy)card;
			// GO is refused if the battle pile already shows GO. After a hazard, only a STOP can
			// be answered with GO. An empty pile accepts it.
			if (remedy.getType().equals(Card.Remedy.Type.GO))
			{
				if (player.getCurrentBattle()!=null)
				{
					if (player.getCurrentBattle() instanceof Card.Remedy)
					{
						Card.Remedy currentRemedy = (Card.Remedy)player.getCurrentBattle();
						if (currentRemedy.getType().equals(Card.Remedy.Type.GO))
						{
							return NO_PLAY_REASON.ALREADY_GO;
						}						
					}
					else if (player.getCurrentBattle() instanceof Card.Hazard)
					{
						Card.Hazard hazard = (Card.Hazard)player.getCurrentBattle();
						if (!hazard.getType().equals(Card.Hazard.Type.STOP))
						{
							return NO_PLAY_REASON.MUST_REMEDY;
						}
					}
					else
					{
						throw new RuntimeException();
					}
				}
				else
				{
					// no hazard, GO is OK
				}
			}
			else if (remedy.getType().equals(Card.Remedy.Type.GARAGE))
			{
				// GARAGE, FUEL and TYRE each need a hazard on top of the battle pile, and it must
				// be the one they repair.
				if (!(player.getCurrentBattle() instanceof Card.Hazard))
				{
					return NO_PLAY_REASON.NOT_DAMAGED;
				}
				
				Card.Hazard hazard = (Card.Hazard)player.getCurrentBattle();
				if (!hazard.getType().equals(Card.Hazard.Type.ACCIDENT))
				{
					return NO_PLAY_REASON.WRONG_REMEDY;
				}						
			}
			else if (remedy.getType().equals(Card.Remedy.Type.FUEL))
			{
				if (!(player.getCurrentBattle() instanceof Card.Hazard))
				{
					return NO_PLAY_REASON.NOT_OUT_OF_FUEL;
				}

				Card.Hazard hazard = (Card.Hazard)player.getCurrentBattle();
				if (!hazard.getType().equals(Card.Hazard.Type.NO_FUEL))
				{
					return NO_PLAY_REASON.WRONG_REMEDY;
				}						
			}
			else if (remedy.getType().equals(Card.Remedy.Type.DERESTRICT))
			{
				// DERESTRICT needs a hazard on top of the limit pile; a remedy on top counts as
				// not restricted.
				if (player.getRestrictions().isEmpty())
				{
					return NO_PLAY_REASON.NOT_RESTRICTED;
				}

				if (!(player.getCurrentRestriction() instanceof Card.Hazard))
				{
					return NO_PLAY_REASON.NOT_RESTRICTED;
				}
			}
			else if (remedy.getType().equals(Card.Remedy.Type.TYRE))
			{
				if (!(player.getCurrentBattle() instanceof Card.Hazard))
				{
					return NO_PLAY_REASON.NOT_PUNCTURED;
				}

				Card.Hazard hazard = (Card.Hazard)player.getCurrentBattle();
				if (!hazard.getType().equals(Card.Hazard.Type.PUNCTURE))
				{
					return NO_PLAY_REASON.WRONG_REMEDY;
				}						
			}
			else
			{
				throw new RuntimeException();	
			}
			playable = null;
		}
		else if (card instanceof Card.Safety)		
		{
			// Safety
			playable = null;
		}
		else if (card instanceof Card.Hazard)
		{
			// Hazard
			Card.Hazard hazard = (Card.Hazard)card;
			Player attacked = getGame().getOtherPlayer(player);
			
			// Check protection from this hazard
			
			if (attacked.isProtectedFrom(hazard))
			{
				return NO_PLAY_REASON.OPPONENT_PROTECTED;
			}
			
			if (hazard.getType().equals(Card.Hazard.Type.RESTRICT))
			{
				// A limit cannot go onto another limit that is still in force.
				if (attacked.getCurrentRestriction() instanceof Card.Hazard)
				{
					playable = NO_PLAY_REASON.ALREADY_RESTRICTED;
				}
				else
				{
					// OK to add a restriction
					playable = null;
				}
			}
			else
			{
				// Other hazards can only hit an opponent who can currently advance.
				if (attacked.canAdvance()==null)
				{
					// Can attack
					playable = null;
				}
				else
				{
					// Already attacked
					playable = NO_PLAY_REASON.CANT_ATTACK_ATTACKED;
				}
			}
		}
		
		return playable;
	}
 
	boolean playCard(Player player,int handIndex)
	{
		Card card = (Card)player.getHand().elementAt(handIndex);
		if (card==null)
		{
			throw new RuntimeException("Card is null");
		}
		
		// The rules are checked again here, and an illegal play throws rather than returning
		// false.
		NO_PLAY_REASON reason = canPlayCard(player,card);
		if (reason !=  null)
		{
			throw new RuntimeException(player + " cannot play " + card + " because " + reason);	
		}

		if (card instanceof Card.Distance)
		{
			// Distance
			Card.Distance distance = (Card.Distance)card;
			getGame().handleNotification(player, Action.PLAY, Verb.PLAY, card);
			getGame().fireCardMoved(card, player, PLAY_AREA.HAND, new Integer(handIndex), player, PLAY_AREA.DISTANCE, null);
			player.addDistance(distance);
		}
		else if (card instanceof Card.Remedy)		
		{
			// Remedy
			Card.Remedy remedy = (Card.Remedy)card;
			getGame().handleNotification(player, Action.PLAY, Verb.PLAY, card);
			
			// DERESTRICT goes to the player's own limit pile; every other remedy goes to the
			// battle pile.
			if (remedy.getType().equals(Card.Remedy.Type.DERESTRICT))
			{
				player.addRestrictions(remedy);
				getGame().fireCardMoved(card, player, PLAY_AREA.HAND, new Integer(handIndex), player, PLAY_AREA.LIMIT, null);
			}
			else
			{
				player.addBattle(remedy);
				getGame().fireCardMoved(card, player, PLAY_AREA.HAND, new Integer(handIndex), player, PLAY_AREA.BATTLE, null);				
			}
		}
		else if (card instanceof Card.Safety)		
		{
			// Safety
			Card.Safety safety = (Card.Safety)card;
			
			// A coup fourré needs all of these: no pickup yet this turn, a hazard as the last-turn
			// card, that hazard now on top of this player's battle or limit pile, and a safety
			// that protects from it.
			boolean coupFourre =  !player.isPickedUpThisTurn();

			coupFourre = coupFourre && getLastTurnCard() instanceof Card.Hazard;
			
			if (DISALLOW_NO_STOCK_COUP_FOURRE) coupFourre = coupFourre && !getStock().isEmpty();
			
			coupFourre = coupFourre && (getLastTurnCard().equals(player.getCurrentBattle()) || getLastTurnCard().equals(player.getCurrentRestriction()));
			coupFourre = coupFourre && safety.protectsFrom((Card.Hazard)getLastTurnCard());
			
			if (coupFourre)
			{
				// In a coup fourré only the top battle and limit cards are discarded, and only if
				// the safety protects from them.
				if (player.getCurrentBattle() instanceof Card.Hazard)
				{
					if (safety.protectsFrom((Card.Hazard)player.getCurrentBattle()))
					{
						player.discardBattle();
					}
				}
				if (player.getCurrentRestriction() instanceof Card.Hazard)
				{
					if (safety.protectsFrom((Card.Hazard)player.getCurrentRestriction()))
					{
						player.discardRestriction();
					}
				}
			}
			else
			{
				if (player.getCurrentBattle() instanceof Card.Hazard)
				{
					Card.Hazard hazard = (Card.Hazard)player.getCurrentBattle();
					if (safety.protectsFrom(hazard))
					{
						// Example: the pile reads, top down, hazard H, GO, another hazard, then
						// FUEL. H goes, and GO goes too unless EMERGENCY is involved. The next
						// hazard goes without a fresh protection check, and the loop halts at
						// FUEL.
						while (!player.getBattles().isEmpty())
						{
							Card currentBattle = player.getCurrentBattle();
							// Stop at a remedy, unless it is a GO and no emergency vehicle is involved
							
							if (currentBattle instanceof Card.Remedy)
							{
								Card.Remedy remedy = (Card.Remedy)currentBattle;
								if (card.getType().equals(Card.Safety.Type.EMERGENCY) || 
									 player.getSafeties().contains(Card.Safety.EMERGENCY_CARD) ||
									 !remedy.getType().equals(Card.Remedy.Type.GO))
								{
									break;
								}																
							}
							player.discardBattle();
						}
					}
				}
				if (player.getCurrentRestriction() instanceof Card.Hazard)
				{
					Card.Hazard hazard = (Card.Hazard)player.getCurrentRestriction();
					if (safety.protectsFrom(hazard))
					{
						// Discards limit cards from the top until a remedy or an empty pile is
						// reached.
						while (!player.getRestrictions().isEmpty())
						{
							Card currentRestriction = player.getCurrentRestriction();
							if (currentRestriction instanceof Card.Remedy) break;
							player.discardRestriction();
						}
					}
				}
			}

			if (coupFourre)
			{
				getGame().handleNotification(player, Action.PLAY, Verb.COUPFOURRE, card);
				getGame().increasePlayerStat(player, Game.PLAYER_STAT_COUP_FOURRE, 1);
			}
			else
			{
				getGame().handleNotification(player, Action.PLAY, Verb.PLAY, card);				
			}

			player.addSafety(safety,coupFourre);
			
			getGame().fireCardMoved(card, player, PLAY_AREA.HAND, new Integer(handIndex), player, PLAY_AREA.SAFETY, null);
		}
		else if (card instanceof Card.Hazard)
		{
			// Hazard
			Card.Hazard hazard = (Card.Hazard)card;
			getGame().handleNotification(player, Action.PLAY, Verb.PLAY, card);
			Player attacked = getGame().getOtherPlayer(player);
			// RESTRICT goes onto the opponent's limit pile; other hazards go onto their battle
			// pile.
			if (hazard.getType().equals(Card.Hazard.Type.RESTRICT))
			{
				attacked.addRestrictions(hazard);
				getGame().fireCardMoved(card, player, PLAY_AREA.HAND, new Integer(handIndex), attacked, PLAY_AREA.LIMIT, null);
			}
			else
			{
				attacked.addBattle(hazard);
				getGame().fireCardMoved(card, player, PLAY_AREA.HAND, new Integer(handIndex), attacked, PLAY_AREA.BATTLE, null);
			}
		}
			
		// Recorded last so the opponent's next canPlayCard sees this card when checking for a coup
		// fourré.
		setLastTurnCard(card);
		// Tells the caller whether a safety was played.
		return card instanceof Card.Safety;
	}
	
	/**
	 * Offers the race extension when the current player has exactly 700 miles and the race is
	 * still 700 long. YES moves the finish line to 1000 and records the extender, while NO only
	 * sends a notification. Any other answer leaves m_awaitingExtensionResponse set, so the
	 * question stays open.
	 */
	void checkExtend(Player player)
	{
		if (!player.equals(getGame().getCurrentPlayer()))	throw new RuntimeException();

		// Example: at 700 miles of a 700 race the offer is made; at 700 with the line already at
		// 1000, or at 675, it is not.
		if (player.getDistance()==SHORT_RACE && m_finishLine==SHORT_RACE)
		{
			// Check for extension to a long race
			m_awaitingExtensionResponse = true;
			YesNoLater extendRace = player.extendRace(this);
			if (YesNoLater.YES.equals(extendRace))
			{
				m_finishLine = FULL_DISTANCE;
				setRaceExtender(player);
				getGame().handleNotification(player,"extends race to " + m_finishLine + " miles");
				getGame().fireHandChanged();
				m_awaitingExtensionResponse = false;
			}
			else if (YesNoLater.NO.equals(extendRace))
			{
				getGame().handleNotification(player,"declines race extension");
				m_awaitingExtensionResponse = false;
			}
		}		
	}
	
	/**
	 * Puts the hand card on the discard pile and makes it the last-turn card, which ends any coup
	 * fourré chance tied to the previous card.
	 */
	public void discard(Player player, int handIndex)
	{
		Card card = (Card)player.getHand().elementAt(handIndex);
		if (card==null) throw new RuntimeException();		
		getGame().handleNotification(player, Action.DISCARD, Verb.DISCARD, card);
		m_discard.addElement(card);
		getGame().fireCardMoved(card, player, PLAY_AREA.HAND, new Integer(handIndex), null, PLAY_AREA.DISCARD, null);		
		setLastTurnCard(card);
	}
	
	/**
	 * Moves the player's top battle card to the discard pile and reports the move; no hand index
	 * applies.
	 */
	public void discardBattle(Player player)
	{
		Card card = player.getCurrentBattle();
		m_discard.addElement(card);
		getGame().fireCardMoved(card, player, PLAY_AREA.BATTLE, null, null, PLAY_AREA.DISCARD, null);		
	}

	public void discardRestriction(Player player)
	{
		Card card = player.getCurrentRestriction();
		m_discard.addElement(card);
		getGame().fireCardMoved(card, player, PLAY_AREA.LIMIT, null, null, PLAY_AREA.DISCARD, null);		
	}
	
	/**
	 * Draws the top stock card and records it as the last-turn card. The stock must not be empty,
	 * since removeElementAt(0) throws on an empty Vector.
	 */
	public Card pickup()
	{
		Card pickup = getTopStockCard();
		m_stock.removeElementAt(0);
		setLastTurnCard(pickup);
		return pickup;
	}
	
	public Card getTopStockCard()
	{
		// Returns null rather than throwing when the stock is empty.
		return (Card)(m_stock.isEmpty() ? null : m_stock.elementAt(0));
	}
		
	/**
	 * Returns the stock field itself, so changes made by callers change the hand's stock.
	 */
	public Vector getStock()
	{
		return m_stock;
	}
	
	public Vector getDiscard()
	{
		return m_discard;
	}
	
	public int getFinishLine()
	{
		return m_finishLine;
	}
	
	public void setFinishLine(int finishLine)
	{
		m_finishLine = finishLine;
	}
	
	public Card getLastTurnCard()
	{
		return m_lastTurnCard;
	}
	
	public void setLastTurnCard(Card card)
	{
		m_lastTurnCard = card;
	}
	
	public int getTurnNumber()
	{
		return m_turnNumber;
	}

	/**
	 * Builds a hand bound to the game and starts its playing-time clock.
	 */
	static Hand getNewHand(Game game)
	{
		Hand hand = new Hand(game);
		hand.activate();
		return hand;
	}
	
	public void exceptionThrown(Exception e)
	{
		e.printStackTrace();		
	}
	
	/**
	 * Empties the stock and marks the hand complete directly, bypassing setComplete's checks, the
	 * clock update and any winner.
	 */
	public void dispose()
	{
		m_stock.removeAllElements();
		m_complete = true;
	}
	
	public Game getGame()
	{
		return m_game;
	}
	
	void incrementTurn()
	{
		m_turnNumber++;
	}
	
	/**
	 * The conceding player must belong to the game; the opponent becomes winner, which completes
	 * the hand.
	 */
	public void concede(Player player)
	{
		if (!m_game.getPlayers().contains(player))
		{
			throw new RuntimeException();
		}
		setWinner(getGame().getOtherPlayer(player));
	}
	
	public boolean isComplete()	{ return m_complete; }
	
	/**
	 * A hand has one winner, and a second call throws. Setting it also completes the hand and
	 * stops the clock.
	 */
	void setWinner(Player winner)
	{
		if (m_winner!=null) throw new RuntimeException();
		m_winner = winner;
		setComplete(true);
		getGame().handleNotification(winner,"wins the hand");
		getGame().fireHandChanged();
	}
	
	void setGame(Game game)			{ m_game = game;} 
	
	/**
	 * Closes any open timing interval before starting a new one, so repeated calls do not count
	 * time twice; a complete hand gets no new start time.
	 */
	void activate()
	{
		passivate();
		if (!isComplete())
		{
			m_game.setGameStat(Game.GAME_STAT_HAND_START_TIME, System.currentTimeMillis()/1000);	
		}
	}
	
	void passivate()
	{
		// A start time of 0 means no interval is open. Example: a start of 1000 s and a current
		// time of 1060 s add 60 to the playing time, and the start is reset to 0.
		if (m_game.getGameStat(Game.GAME_STAT_HAND_START_TIME) > 0)
		{
			m_game.increaseGameStat(Game.GAME_STAT_PLAYING_TIME, (int)(System.currentTimeMillis()/1000-m_game.getGameStat(Game.GAME_STAT_HAND_START_TIME)));
			m_game.setGameStat(Game.GAME_STAT_HAND_START_TIME, 0L);			
		}
	}
	
	void setComplete(boolean complete)
	{
		// Completion is one-way and may happen only once.
		if (!complete) 	throw new RuntimeException();
		if (m_complete)	throw new RuntimeException();

		passivate();
		
		Game.log("The hand is complete");
		m_complete = true;
	}
	
	public Player getWinner()
	{
		return m_winner;
	}
	
	public Player getRaceExtender()	{ return m_raceExtender; }
	void setRaceExtender(Player raceExtender) { m_raceExtender = raceExtender; }
	
	/**
	 * Removes and returns the first stock card of the given type, and throws if there is none.
	 * Removing inside the enumeration works here because the method returns at once.
	 */
	public Card getFromStock(Card.CardType cardType)
	{
		Vector stock = getStock();
		Enumeration e = stock.elements();
		while (e.hasMoreElements())
		{
			Card card = (Card)e.nextElement();
			if (card.getType().equals(cardType))
			{
				stock.removeElement(card);
				return card;
			}
		}
		throw new RuntimeException("Card " + cardType + " not found on remove.");
	}
	
	public void writeToStream(Serialiser serialiser) throws java.io.IOException
	{
		// This field order is the stream format; readFromStream must read the same fields in the
		// same order with matching types.
		serialiser.write(m_complete);
		serialiser.write(m_currentPlayerNumber);
		serialiser.write(m_discard);
		serialiser.write(m_finishLine);
		serialiser.write(m_game);
		serialiser.write(m_lastTurnCard);
		serialiser.write(m_raceExtender);
		serialiser.write(m_stock);
		serialiser.write(m_turnNumber);
		serialiser.write(m_winner);
		serialiser.write(m_awaitingExtensionResponse);
	}
	
	public void readFromStream(Serialiser serialiser,int from, int to) throws IOException
	{   
		// Reads in the exact order writeToStream wrote.
		m_complete					= serialiser.readBoolean();				
		m_currentPlayerNumber		= serialiser.readInt();	
		m_discard					= (Vector)serialiser.readObject();			
		m_finishLine				= serialiser.readInt();		   		
		m_game						= (Game)serialiser.readObject();   			
		m_lastTurnCard				= (Card)serialiser.readObject();    		
		m_raceExtender				= (Player)serialiser.readObject();  			
		m_stock						= (Vector)serialiser.readObject();					
		m_turnNumber				= serialiser.readInt();
		m_winner					= (Player)serialiser.readObject();
		m_awaitingExtensionResponse	= serialiser.readBoolean();
	}




	/**
	 * True from the moment an extension is offered until a YES or NO answer arrives.
	 */
	public boolean isAwaitingExtensionResponse()
	{
		return m_awaitingExtensionResponse;
	}
}
