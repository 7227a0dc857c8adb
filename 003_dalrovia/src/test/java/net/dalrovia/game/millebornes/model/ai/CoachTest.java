/*
 * Builds two positions from inline XML with XmlGameReader. In each, Coach's takeTurn is asked for
 * player 0's play in the game's hand, and in the first Hard is asked as well. Both positions set
 * an empty stock. The asserts read the Play's m_action and m_card fields directly.
 */
package net.dalrovia.game.millebornes.model.ai;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import net.dalrovia.game.millebornes.model.Action;
import net.dalrovia.game.millebornes.model.Card;
import net.dalrovia.game.millebornes.model.Game;
import net.dalrovia.game.millebornes.model.Play;
import net.dalrovia.game.millebornes.persistance.XmlGameReader;

import org.junit.Test;

public class CoachTest {

    /** With no stock and no green light, three fuels and two tyres: both throw a fuel. */
    @Test
    public void coachDiscardsTheMostDuplicatedTypeAsHardDoes() throws Exception {
        // Two TYRE remedies, three FUEL remedies and a 25 distance; with three copies, FUEL is the
        // most duplicated type.
        String xml = "<game><player number='0'><hand-cards>"
                + "<card type='Remedy' kind='TYRE'/><card type='Remedy' kind='FUEL'/><card type='Remedy' kind='TYRE'/>"
                + "<card type='Remedy' kind='FUEL'/><card type='Remedy' kind='FUEL'/><card type='Distance' kind='25'/>"
                + "</hand-cards></player><stock empty='true'/></game>";
        Game game = XmlGameReader.createGameFromXml(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        // Hard is asked for the same position, so Coach is pinned to Hard's choice and not just to
        // FUEL.
        Play hard = new Hard().takeTurn(game.getHand(), game.getPlayer(0));
        Play coach = new Coach().takeTurn(game.getHand(), game.getPlayer(0));
        assertEquals(Action.DISCARD, coach.m_action);
        assertEquals(Card.Remedy.Type.FUEL, coach.m_card.getType());
        assertEquals(hard.m_action, coach.m_action);
        assertEquals(hard.m_card.getType(), coach.m_card.getType());
    }

    /** Stopped at 550 of 700 with 100, 75 and 50: 100 and 50 finish, so the 75 is surplus. */
    @Test
    public void coachDiscardsADistanceOffTheRouteToTheFinish() throws Exception {
        // finish-line sets the target at 700; the distance pile of 200 + 200 + 100 + 50 puts
        // player 0 at 550, leaving 150 to go.
        String xml = "<game><hand finish-line='700'><player number='0'><hand-cards>"
                + "<card type='Distance' kind='100'/><card type='Distance' kind='75'/><card type='Distance' kind='50'/>"
                + "<card type='Remedy' kind='FUEL'/><card type='Remedy' kind='TYRE'/><card type='Remedy' kind='GARAGE'/>"
                + "</hand-cards><distance><card type='Distance' kind='200'/><card type='Distance' kind='200'/>"
                + "<card type='Distance' kind='100'/><card type='Distance' kind='50'/></distance></player>"
                + "<stock empty='true'/></hand></game>";
        Game game = XmlGameReader.createGameFromXml(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        Play coach = new Coach().takeTurn(game.getHand(), game.getPlayer(0));
        assertEquals(Action.DISCARD, coach.m_action);
        // Only 100 + 50 makes exactly 150: 75 + 100 = 175 overshoots, 75 + 50 = 125 falls short,
        // and all three make 225, so the 75 is on no route to the finish.
        assertEquals(Card.Distance.Type._75, coach.m_card.getType());
    }
}
