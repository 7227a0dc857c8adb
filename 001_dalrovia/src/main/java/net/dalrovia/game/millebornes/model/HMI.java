package net.dalrovia.game.millebornes.model;

import net.dalrovia.game.millebornes.model.ai.PlayLogic;
import net.dalrovia.game.millebornes.view.GameUI;

/**
 * Represents the human player in the game.
 */
public class HMI implements PlayLogic, NotificationReceiver {

    /**
     * The UI which we use as our control panel.
     */
    private transient GameUI m_ui;

    /**
     * m_ui stays null here and after deserialization, since it is transient. setGameUI must be
     * called before any turn or notification is delegated.
     */
    public HMI () {
    }

    public HMI (GameUI pUI) {
        m_ui = pUI;
    }

    public YesNoLater extendRace(Hand pHand, Player pPlayer) {
        // Every decision is passed straight to the UI.
        return m_ui.extendRace(pHand, pPlayer);
    }

    public Play takeTurn(Hand pHand, Player pPlayer) {
        return m_ui.takeTurn(pHand, pPlayer);
    }

    public void setGameUI(GameUI pUI) {
        m_ui = pUI;
    }

    /**
     * Get the capabilities of this PlayLogic.
     */
    public boolean canRetry() {
        return true;
    }

    /**
     * Get the name of this PlayLogic.
     */
    public String getName() {
        return "HMI";
    }

    public void handleNotification(Player pPlayer, String pNotification) {
        m_ui.handleNotification(pPlayer, pNotification);
    }

    public void handleNotification(final Player pPlayer, final Action pAction, final Verb pVerb, final Card pCard) {
        m_ui.handleNotification(pPlayer, pAction, pVerb, pCard);
    }

    // HMI never leaves the game
    public boolean leaveGame() {
        return false;
    }
}
