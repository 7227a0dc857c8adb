/*
 * Reads an XML config from the classpath, builds one bot per user copy and opponent pairing, and
 * drives every bot through a fixed sequence. MultiBotConfigReader fills a map of groups while the
 * SAX parse runs, and main walks that map afterwards to create the bots. Each bot is started
 * first, then asked to log in. Next, each one is waited on in list order for login and then
 * prepared. Play is only requested once that loop has finished for every bot, and main ends after
 * joining each bot in turn.
 */
package net.dalrovia.game.millebornes.bot;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class MultiBot {

    private static final Logger log = Logger.getLogger(MultiBot.class);

    public static void main(String[] args) throws SAXException, IOException, InterruptedException {
        /* Parse config file into list of users/opponents */
        MultiBotConfigReader documentHandler = new MultiBotConfigReader();
        // The handler receives element events during parse and keeps the groups it builds, so
        // getGroups is read only after parse returns.
        XMLReader reader = XMLReaderFactory.createXMLReader();
        // Do not resolve external entities in the config
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setContentHandler(documentHandler);

        String resourceName = null;
        String baseUrl = null;
        // The first argument names the config resource and the second the server base URL; any
        // further arguments are ignored.
        for (int i = 0; i < args.length; i++) {
            if (resourceName == null) {
                resourceName = args[i];
            } else if (baseUrl == null) {
                baseUrl = args[i];
            }
        }

        if (resourceName == null) {
            System.err.println("Usage:");
            System.err.println("  java " + MultiBot.class.getName() + " <config> [<base URL>]");
            System.err.println("    <config>   - name of resource containing config XML");
            System.err.println("    <base URL> - location of game server (default http://localhost:8080/jsmb-dev/)");
            return;
        }

        // The name is resolved by the class loader, so it is a classpath resource path rather than
        // a file system path.
        InputStream resourceAsStream = MultiBot.class.getClassLoader().getResourceAsStream(resourceName);
        if (resourceAsStream == null) {
            System.err.println("Can't find resource '" + resourceName + "'");
            return;
        }

        reader.parse(new InputSource(resourceAsStream));
        log.info("Read configuration from " + resourceName);
        if (baseUrl != null) {
            log.info("Playing against game server at " + baseUrl);
        }

        /* Create the bots and stack them up */
        List<TestBot> bots = new ArrayList<TestBot>();
        // Bot count per user: with no opponents it is number; otherwise it is number times the sum
        // of opponent numbers. For example, number 2 with two opponents of number 1 each gives 4
        // bots.
        for (Group group : documentHandler.getGroups().values()) {
            for (User user : group.getUsers()) {
                for (int i = 0; i < user.getNumber(); i++) {
                    // A user without opponents gets one "quick" bot per copy, passed nick index 0.
                    if (user.getOpponents().size() == 0) {
                        TestBot bot = createNewBot(user, i, null, 0);
                        // Without a base URL argument setBasePath is skipped, so each bot keeps
                        // whatever path TestBot starts with.
                        if (baseUrl != null) {
                            bot.setBasePath(baseUrl);
                        }
                        bots.add(bot);
                    } else {
                        for (Opponent opponent : user.getOpponents()) {
                            for (int j = 0; j < opponent.getNumber(); j++) {
                                // Spreads opponent nick indices across user copies. For example,
                                // with user number 3, i=2 and j=1 give nickIndex=0. The modulo is
                                // reached only when number > 0.
                                int nickIndex = (i + j) % user.getNumber();
                                TestBot bot = createNewBot(user, i, opponent, nickIndex);
                                if (baseUrl != null) {
                                    bot.setBasePath(baseUrl);
                                }
                                bots.add(bot);
                            }
                        }
                    }
                }
            }
        }

        /* Start the bots */
        log.info("Starting the " + bots.size() + " bots...");
        for (TestBot bot : bots) {
            bot.start();
        }

        /* Login and look up/create games */
        log.info("Logging in and looking up game...");
        // Every login is issued before any wait, so the bots log in concurrently instead of one
        // after another.
        for (TestBot bot : bots) {
            bot.login();
        }
        for (TestBot bot : bots) {
            // Waits block one bot at a time, and reaching ERROR releases the wait just as
            // LOGGED_IN does.
            bot.waitState(TestBot.State.LOGGED_IN, TestBot.State.ERROR);

            if (bot.isState(TestBot.State.ERROR)) {
                log.info("Bot failed to log in");
            } else {
                // prepare is only called after a successful login, and the loop waits for READY
                // before moving to the next bot.
                bot.prepare();
                bot.waitState(TestBot.State.READY, TestBot.State.ERROR);
            }
        }

        /* Play the game */
        log.info("All logged in, starting to play");
        // Play begins only after every bot has been through the login and prepare loop above.
        for (TestBot bot : bots) {
            bot.play();
        }

        /* Wait for termination conditions */
        for (TestBot bot : bots) {
            // Each join is waited on in list order, so main returns only after all of them have
            // returned.
            bot.join();
        }
    }

    /**
     * userIndex selects the user account and nickIndex the opponent nick. A null opponent means a
     * "quick" game.
     */
    private static TestBot createNewBot(User user, int userIndex, Opponent opponent, int nickIndex) {
        log.debug(String.format("email=%s", user.getEmail(userIndex)));
        log.debug(String.format("opponent=%s", opponent == null ? "quick" : opponent.getNick(nickIndex)));
        // The same quick-or-nick choice as the debug line above is used as the bot's opponent
        // argument.
        TestBot testBot = new TestBot(user.getEmail(userIndex), user.getPassword(userIndex), opponent == null ? "quick" : opponent.getNick(nickIndex), user.getWaitMillis());
        testBot.setCreateGame(user.isCreateGame());
        testBot.setDelay(user.getDelay(userIndex));
        // A leave-wait of zero or less leaves the leave flag and leave wait untouched.
        if (user.getLeaveWait() > 0) {
            testBot.setLeave(true);
            testBot.setLeaveWait(user.getLeaveWait());
        }
        return testBot;
    }

}
