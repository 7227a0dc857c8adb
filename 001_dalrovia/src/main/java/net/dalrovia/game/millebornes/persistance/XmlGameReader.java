package net.dalrovia.game.millebornes.persistance;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import net.dalrovia.game.millebornes.model.Card;
import net.dalrovia.game.millebornes.model.Game;
import net.dalrovia.game.millebornes.model.HMI;
import net.dalrovia.game.millebornes.model.Player;
import net.dalrovia.game.millebornes.model.ai.PlayLogic;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * A class for reading game files in XML.
 *
 */
public class XmlGameReader extends DefaultHandler {
  // attribute names for the various elements.
  private static final String HAND_FINISH_LINE_ATTR = "finish-line";
  private static final String CARD_ELEMENT = "card";
  private static final String HAND_ELEMENT = "hand";
  private static final String RESTRICTION_ELEMENT = "restriction";
  private static final String BATTLE_ELEMENT = "battle";
  private static final String DISTANCE_ELEMENT = "distance";
  private static final String STOCK_ELEMENT = "stock";
  private static final String PLAYER_ELEMENT = "player";
  private static final String GAME_ELEMENT = "game";
  private static final String HAND_CARDS_ELEMENT = "hand-cards";
  private static final String STOCK_EMPTY_ATTR = "empty";
  private static final String CARD_TYPE_ATTR = "type";
  private static final String CARD_KIND_ATTR = "kind";
  private static final String PLAYER_SCORE_ATTR = "score";
  private static final String PLAYER_HAND_START_ATTR = "hand-start";
  private static final String PLAYER_LOGIC_ATTR = "logic";
  private static final String PLAYER_NUMBER_ATTR = "number";

  private Player m_currentPlayer;
  /**
   * Tells us if the stock is empty.  I.e. we shouldn't fill it automatically.
   */
  private boolean m_stockEmpty;
  private Vector m_stockCards;
  
  /**
   * Static method to load a game from a specified input stream.
   * @param itsInputStream
   * @throws SAXException
   * @throws IOException
   * @return Game that was in the XML file.
   */
  public static Game createGameFromXml(InputStream itsInputStream) throws SAXException, IOException {
    XmlGameReader aDocumentHandler = new XmlGameReader();
    
    Vector players = new Vector();
    players.add(new Player("playerA", (PlayLogic)null));
    players.add(new Player("playerB", (PlayLogic)null));
    aDocumentHandler.m_game.setPlayers(players);
    // create a new hand so we can add cards to the stock.
    aDocumentHandler.m_game.nextHand(false);
    
    XMLReader aXMLReader = XMLReaderFactory.createXMLReader();
    // game files need no external entities
    aXMLReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    aXMLReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    aXMLReader.setContentHandler(aDocumentHandler);
    aXMLReader.parse(new InputSource(itsInputStream));
    return aDocumentHandler.m_game;
  }
  
  private final Game m_game = Game.getNewGame();
  
  // don't care about this
  public void characters(char[] ch, int start, int length) {
  }

  // don't care about this
  public void endPrefixMapping(String prefix) {
  }

  // don't care about this
  public void ignorableWhitespace(char[] ch, int start, int length) {
  }

  // don't care about this
  public void processingInstruction(String target, String data) {
  }

  // don't care about this
  public void skippedEntity(String name) {
  }

  // care about this!
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    if (qName.equals(GAME_ELEMENT)){
      // don't care about this.
    }
    
    // bog standard info, number, logic etc.
    else if (qName.equals(PLAYER_ELEMENT)){
      int playerNumber;
      try {
        playerNumber = Integer.parseInt(atts.getValue(PLAYER_NUMBER_ATTR));
        m_currentPlayer = m_game.getPlayer(playerNumber);
      }
      catch(NumberFormatException e) {
        throw new SAXException("Can't get player " + atts.getValue(PLAYER_NUMBER_ATTR));
      }
      if (atts.getValue(PLAYER_LOGIC_ATTR) == null){
        m_currentPlayer.setPlayLogic(new HMI());
      }
      else {
        try {
          // The class is checked to be a PlayLogic before it is initialised or instantiated
          Class logic = Class.forName(atts.getValue(PLAYER_LOGIC_ATTR), false, getClass().getClassLoader());
          m_currentPlayer.setPlayLogic((PlayLogic)logic.asSubclass(PlayLogic.class).newInstance());
        }
        catch (Exception e) {
          throw new SAXException("Can't create PlayLogic " + atts.getValue(PLAYER_LOGIC_ATTR));          
        }
      }
      if (atts.getValue(PLAYER_SCORE_ATTR) != null){
        m_game.getScore(m_currentPlayer).setGameTotal(Integer.parseInt(atts.getValue(PLAYER_SCORE_ATTR)));
      }
      if (atts.getValue(PLAYER_HAND_START_ATTR) != null){
        if (Boolean.parseBoolean(atts.getValue(PLAYER_HAND_START_ATTR))){
          m_game.setHandStartPlayer(playerNumber);
        }
      }
    }
    
    // this section deals with the card list of the hand of this player.  At
    // this stage we may not add the cards though - only when we encounter the
    // card element.
    else if (qName.equals(HAND_CARDS_ELEMENT)){
      m_parseMode = ParseMode.HAND_CARDS;
    }
    
    else if (qName.equals(CARD_ELEMENT)){
      Card card = null;
      Card.CardType cardType = null;
      if (atts.getValue(CARD_TYPE_ATTR).equals("Safety")) {
        cardType = (Card.CardType)Card.Safety.Type.valueOf(Card.Safety.Type.class, atts.getValue(CARD_KIND_ATTR));
      }
      else if (atts.getValue(CARD_TYPE_ATTR).equals("Hazard")){
        cardType = (Card.CardType)Card.Hazard.Type.valueOf(Card.Hazard.Type.class, atts.getValue(CARD_KIND_ATTR));
      }
      else if (atts.getValue(CARD_TYPE_ATTR).equals("Remedy")) {
        cardType = (Card.CardType)Card.Remedy.Type.valueOf(Card.Remedy.Type.class, atts.getValue(CARD_KIND_ATTR));
      }
      else if (atts.getValue(CARD_TYPE_ATTR).equals("Distance")) {
        cardType = (Card.CardType)Card.Distance.Type.valueOf(Card.Distance.Type.class, atts.getValue(CARD_KIND_ATTR));
      }
      
      if (cardType == null){
        throw new SAXException("Can't resolve card type " + atts.getValue(CARD_TYPE_ATTR) + ":" + atts.getValue(CARD_KIND_ATTR));
      }
      card = m_game.getHand().getFromStock(cardType);
      
      // hand cards
      if (m_parseMode == ParseMode.HAND_CARDS){
        m_currentPlayer.add(card);
      }
      // cards in the stock
      else if (m_parseMode == ParseMode.STOCK){
        m_stockCards.add(card);
      }
      else if (m_parseMode == ParseMode.DISTANCE){
    	  m_currentPlayer.addDistance((Card.Distance)card);
      }
      else if (m_parseMode == ParseMode.BATTLE){
    	  m_currentPlayer.addBattle(card);
      }
      else if (m_parseMode == ParseMode.RESTRICTION){
    	  m_currentPlayer.addRestrictions(card);
      }
    }
    
    else if (qName.equals(STOCK_ELEMENT)){
      m_parseMode = ParseMode.STOCK;
      m_stockEmpty = Boolean.valueOf(atts.getValue(STOCK_EMPTY_ATTR));
      // instantiate this to keep track of the stock cards in the order they occur in.
      // The order is as important here as it is to the whole game.
      m_stockCards = new Vector();
    }
    
    else if (qName.equals(DISTANCE_ELEMENT)){
      m_parseMode = ParseMode.DISTANCE;    	
    }
    
    else if (qName.equals(BATTLE_ELEMENT)){
      m_parseMode = ParseMode.BATTLE;    	
    }
    
    else if (qName.equals(RESTRICTION_ELEMENT)){
      m_parseMode = ParseMode.RESTRICTION;    	
    }
    
    else if (qName.equals(HAND_ELEMENT)){
      m_parseMode = ParseMode.HAND;
      String finishLine = atts.getValue(HAND_FINISH_LINE_ATTR);
      if (finishLine != null){
        m_game.getHand().setFinishLine(Integer.parseInt(finishLine));
      }
    }
  }
  
  // this maintains us in a state machine managed by the element tags.
  private ParseMode m_parseMode;
  
  public void endElement(String uri, String localName, String qName) {
    if (qName.equals(PLAYER_ELEMENT)){
      m_currentPlayer = null;
    }
    else if (qName.equals(HAND_CARDS_ELEMENT)){
      m_parseMode = null;
    }
    else if (qName.equals(DISTANCE_ELEMENT)){
        m_parseMode = null;
    }
    else if (qName.equals(BATTLE_ELEMENT)){
        m_parseMode = null;
    }
    else if (qName.equals(RESTRICTION_ELEMENT)){
        m_parseMode = null;
    }
    else if (qName.equals(STOCK_ELEMENT)){
      m_parseMode = null;
      
      // for every stock card added programatically in the last few methods, move it to the TOP
      // of the stack.
      // for this, we need to keep track of the cards in the stock.
      
      for (int i = m_stockCards.size() - 1; i >= 0; i--){
        Card card = (Card)m_stockCards.elementAt(i);
        m_game.getHand().getStock().remove(card);
        m_game.getHand().getStock().add(0, card);
      }
      
      // trim the stock down to just the cards listed in the file
      if (m_stockEmpty){
        while (m_game.getHand().getStock().size() > m_stockCards.size()){
          m_game.getHand().getStock().remove(m_game.getHand().getStock().size() - 1);
        }
      }
    }
    else if (qName.equals(HAND_ELEMENT)){
      m_parseMode = null;
    }
  }

  // don't care about this
  public void startPrefixMapping(String prefix, String uri) {
  }
  
  /**
   * Simple class to try to keep us in the correct state machine mode.
   *
   */
  private static class ParseMode {
    // mode to parse hand cards.
    public static final ParseMode HAND_CARDS = new ParseMode();
    // mode to parse stock cards.
    public static final ParseMode STOCK = new ParseMode();
    // mode to parse distances played
    public static final ParseMode DISTANCE = new ParseMode();
    // mode to parse player characteristics.
    public static final ParseMode PLAYER = new ParseMode();
    // mode to parse battle cards
    public static final ParseMode BATTLE = new ParseMode();
    // mode to parse restriction cards
    public static final ParseMode RESTRICTION = new ParseMode();
	// mode to parse the hand attributes
	public static final ParseMode HAND = new ParseMode();
      
  }
}
