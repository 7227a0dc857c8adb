/*
 * Implements the user operations over JPA through the inherited JpaDaoSupport template, and the
 * class-level annotation runs every public method in a Spring transaction. Lookups run JPQL or
 * named queries and turn zero, one or several rows into null, the entity or an
 * IllegalStateException. Account merging first moves games through the injected GameService, then
 * moves authenticators, friends and groups, and ends in deleteUser. The mail domain links AI
 * seeding and email confirmation: seeded AI users get addresses in it, and confirmation skips
 * them.
 */
package net.dalrovia.game.millebornes.web.service;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dalrovia.game.millebornes.model.ai.Hard;
import net.dalrovia.game.millebornes.model.ai.RandomOptimistic;
import net.dalrovia.game.millebornes.web.domain.Authenticator;
import net.dalrovia.game.millebornes.web.domain.CommunicationPreference;
import net.dalrovia.game.millebornes.web.domain.Group;
import net.dalrovia.game.millebornes.web.domain.PersistedGame;
import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.domain.UserVisibility;
import net.dalrovia.tool.TokenGenerator;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.mail.MailException;
import org.springframework.mail.MailSender;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.orm.jpa.support.JpaDaoSupport;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class UserServiceImpl extends JpaDaoSupport implements UserService {

    private static final Logger log = Logger.getLogger(UserServiceImpl.class);

    private TokenGenerator m_tokenGenerator;
    private MailSender m_mailSender;
    private SimpleMailMessage m_confirmEmailMessage;
    private String m_webDomain;
    private String m_contextRoot;
    /**
     * Set once AI seeding has been tried, so getAiPlayers seeds at most once per instance; it is
     * held only in memory.
     */
    private boolean m_seeded;
    /**
     * The seeded AI users get addresses in this domain, and checkAndConfirmEmail sends no mail to
     * any address in it.
     */
    private String m_mailDomain;
    /**
     * Keyed by authenticator system; describe uses the first authenticator of a user whose system
     * has an entry here.
     */
    private Map<Authenticator.System,UserDescriber> m_userDescribers;
    private GameService m_gameService;

    public void setMailDomain(String mailDomain) {
        m_mailDomain = mailDomain;
    }

    /**
     * Creates two AI accounts whose aiClass holds the full class name of their strategy, each with
     * an address made of its name, an at sign and m_mailDomain; save merges, so the stored copies
     * are new instances.
     */
    private void seedAIUsers() {
        User easy = new User("easy", m_mailDomain, "easy", "easy@"+m_mailDomain);
        easy.setAiClass(RandomOptimistic.class.getName());
        save(easy);
        User hard = new User("hard", m_mailDomain, "hard", "hard@"+m_mailDomain);
        hard.setAiClass(Hard.class.getName());
        save(hard);
    }

    /**
     * Matches authenticators, not users, by email and password and returns the owning user; no
     * match gives null, and more than one throws because credentials must identify a single
     * identity.
     */
    public User getUser(String email, String password) {

        @SuppressWarnings("unchecked")
        List<Authenticator> find = (List<Authenticator>) getJpaTemplate().findByNamedQuery("fromEmailAndPassword",
                                                                  new Object[] {email, password});
        if (find.size() == 0)
            return null;
        if (find.size() == 1)
            return find.get(0).getUser();
        throw new IllegalStateException("Multiple identities found matching supplied credentials");
    }

    /**
     * Exact match on the stored email address; null when absent, IllegalStateException when two
     * users share it.
     */
    public User getUser(String email) {
        @SuppressWarnings("unchecked")
        List<User> find = (List<User>) getJpaTemplate().find
            ("select u from User u where u.emailAddress=?1", new Object[] { email } );

        if (find.size() == 0)
            return null;
        if (find.size() == 1)
            return find.get(0);
        throw new IllegalStateException();
    }

    public User getUserByNickName(String nick) {
        @SuppressWarnings("unchecked")
        List<User> find = (List<User>) getJpaTemplate().find
                ("select u from User u where u.nickName=?1", new Object[] { nick } );

        if (find.size() == 0)
            return null;
        if (find.size() == 1)
            return find.get(0);
        throw new IllegalStateException();
    }

    /**
     * Finds the user behind an external login by the pair of system and foreign id; several
     * matches throw with the count and the key in the message.
     */
    public User getUser(Authenticator.System system, String foreignId) {
        List<Authenticator> authenticators = (List<Authenticator>) getJpaTemplate().
            findByNamedQuery("findByForeignId",new Object[] {system,foreignId});
        if (authenticators.size() == 0)
            return null;
        if (authenticators.size() == 1)
            return authenticators.get(0).getUser();
        throw new IllegalStateException("Found "+ authenticators.size() + " users by foreignId " + system + ":" + foreignId);
    }

    @Override
    public synchronized List<User> getAiPlayers() {
        List<User> aiPlayers = (List<User>) getJpaTemplate().findByNamedQuery("findAiUsers");
        // On the first empty result the users are seeded, the flag is set and the query runs
        // again; because the flag is set before the recursive call, the recursion stops after one
        // round and returns whatever the second query finds, even an empty list.
        if ((aiPlayers == null || aiPlayers.isEmpty()) && !m_seeded) {
            seedAIUsers();
            m_seeded = true;
            return getAiPlayers();
        }
        return aiPlayers;
    }

    public User getByNickName(String nickName) {
        @SuppressWarnings("unchecked")
        List<User> find = (List<User>) getJpaTemplate().find
        ("select u from User u where u.nickName=?1", new Object[] {nickName} );

        if (find.size() == 0)
            return null;
        if (find.size() == 1)
            return find.get(0);
        throw new IllegalStateException();
    }

    public List<User> findAll() {
        return (List<User>) getJpaTemplate().find("select u from User u");
    }

    /**
     * Persist makes the passed instance itself managed, while save merges and returns a managed
     * copy, so callers of save must keep the returned object.
     */
    public void persist(User identity) {
        getJpaTemplate().persist(identity);
    }

    public User save(User identity) {
        return getJpaTemplate().merge(identity);
    }

    public User getUser(Long id) {
        return getJpaTemplate().find(User.class, id);
    }

    /**
     * An empty prefix returns null instead of a collection, so callers must check for null.
     */
    public Collection<User> getUsersLike(User user, String nameStart) {
        if (nameStart.length() < 1)
            return null;
        // The prefix gets a trailing wildcard, so nameStart ab becomes ab%; the public query takes
        // it with the visibility and the caller's id, and the friends query takes the same values
        // in another order.
        @SuppressWarnings("unchecked")
        List<User> visiblePublic = (List<User>) getJpaTemplate()
                .findByNamedQuery("publicLike", new Object[] {nameStart + "%", UserVisibility.PUBLIC, user.getId()});
        @SuppressWarnings("unchecked")
        List<User> visibleFriends = (List<User>) getJpaTemplate()
                .findByNamedQuery("friendsLike", new Object[] {user.getId(), nameStart + "%", UserVisibility.FRIENDS});

        // Keyed by id so a user found by both queries appears once, with the friends entry, put
        // last, replacing the public one; the result is the map's values view, in no defined
        // order.
        HashMap<Long, User> merge = new HashMap<Long, User>();
        for (User u : visiblePublic) {
            merge.put(u.getId(), u);
        }
        for (User u : visibleFriends) {
            merge.put(u.getId(), u);
        }

        return merge.values();
    }

    /**
     * Queries the entity named UserGroup for the Group type; null when missing,
     * IllegalStateException when two groups share the name.
     */
    public Group getGroup(String groupName) {
        @SuppressWarnings("unchecked")
        List<Group> find = (List<Group>) getJpaTemplate().find
        ("select g from UserGroup g where g.groupName=?1", new Object[] { groupName } );
        if (find.size() == 0)
            return null;
        if (find.size() == 1)
            return find.get(0);
        throw new IllegalStateException();
    }

    public Group createGroup(String groupName) {
        Group group = new Group(groupName);
        getJpaTemplate().persist(group);
        return group;
    }

    public void deleteUser(User user) {
        // re-attach
        user = getJpaTemplate().merge(user);

        // find people who have this user as a friend
        List<User> friends = findFriends(user);
        // Each user whose friend set holds the deleted user loses that entry; a failed removal is
        // only logged, and that friend is not saved.
        for (User friend : friends) {
            friend.getFriends().size();
            if (!friend.getFriends().remove(user)) {
                log.warn("Failed to remove " + user + " from " + friend.getFriends());
            } else {
                save(friend);
            }
        }

        // get rid of all its friends and groups so the join tables get dropped
        user.setGroups(new HashSet<Group>());
        user.setFriends(new HashSet<User>());

        // now get rid of it
        getJpaTemplate().remove(user);
    }

    /**
     * Games move first, and the method throws if any remain, before any authenticator, friend or
     * group has changed; the last step deletes fromUser through deleteUser, which also removes it
     * from other users' friend sets.
     */
    public void mergeUsers(User fromUser, User toUser) {
        // re-point any games to new user
        Collection<PersistedGame> fromUserGames = m_gameService.getGames(fromUser);
        for (PersistedGame game : fromUserGames) {
            m_gameService.reassignGame(game, fromUser, toUser);
        }
        if (!m_gameService.getGames(fromUser).isEmpty())
            throw new IllegalStateException("Cannot merge user with games");

        // repoint authenticators, removing from fromUser so we don't get a unique constraint violation
        Collection<Authenticator> authenticators = new ArrayList<Authenticator>(fromUser.getAuthenticators());
        // The loop runs over the copy made above, so removing from fromUser does not disturb it.
        for (Authenticator authenticator : authenticators) {
            fromUser.removeAuthenticator(authenticator);
            save(fromUser);
            toUser.addAuthenticator(authenticator);
            // Both sides of the link are set: toUser's collection and the authenticator's owner.
            authenticator.setUser(toUser);
            save(toUser);
        }

        // merge friends
        Set<User> friends = new HashSet<User>(fromUser.getFriends());
        if (!friends.isEmpty()) {
            // remove from everyone's friends
            for (User friend : friends) {
                // Only friends whose set actually held fromUser are saved.
                if (friend.getFriends().remove(fromUser)) {
                    save(friend);
                }
            }
            // now remove all from fromUser
            fromUser.setFriends(new HashSet<User>());
            save(fromUser);
            // merge into friends of toUser, who is no friend of his own
            friends.remove(toUser);
            toUser.getFriends().addAll(friends);
            save(toUser);
        }

        // merge groups
        Set<Group> groups = new HashSet<Group>(fromUser.getGroups());
        if (!groups.isEmpty()) {
            // remove from fromUser so everything persists without the join table being preserved
            fromUser.setGroups(new HashSet<Group>());
            save(fromUser);
            // now apply to toUser groups
            toUser.getGroups().addAll(groups);
            save(toUser);
        }

        // dispose of fromUser
        deleteUser(fromUser);
    }

    /**
     * Returns the users who have the given user as a friend.
     */
    private List<User> findFriends(User user) {
        return (List<User>) getJpaTemplate().findByNamedQuery("friendsOf", new Object[] {user});
    }


    /**
     * Returns true only when a confirmation mail went out. It returns false without sending when
     * mail is not configured, the user has no email, the address is in m_mailDomain, as for a
     * seeded AI user, the address is already confirmed, or a token is already set, which stops
     * repeat mails.
     */
    public boolean checkAndConfirmEmail(User user) {
        if (m_mailSender == null || m_confirmEmailMessage == null)
            return false;

        if (user.getEmail() == null)
            return false;

        if (StringUtils.substringAfter(user.getEmail(),"@").equals(m_mailDomain))
              return false;

        if (user.isEmailConfirmed() || user.getEmailValidationToken() != null)
            return false;

        try {
            // The token is set before sending, but the user is saved only after the send succeeds;
            // if sending throws, the token stays unsaved on the passed object.
            user.setEmailValidationToken(m_tokenGenerator.generateUrlSafeToken());
            SimpleMailMessage message = new SimpleMailMessage(m_confirmEmailMessage);
            StringBuffer text = new StringBuffer();
            text.append("Welcome to web Mille Bornes.\n\n");
            text.append("To enable us send you email alerts (optional), please validate your email address.\n\n");
            text.append("Simply click the link below:\n");
            try {
                String safeToken = URLEncoder.encode(user.getEmailValidationToken(), "UTF-8");
                // The link joins the web domain, the context root, the user id as id and the
                // URL-encoded token as t.
                String url = String.format("http://%s/%s/email_confirm.htm?id=%s&t=%s", m_webDomain, m_contextRoot,
                        user.getId(),safeToken);
                text.append(url);
                text.append("\n\n");
                message.setTo(user.getEmail());
                message.setText(text.toString());
                m_mailSender.send(message);
                save(user);
                return true;
            } catch (UnsupportedEncodingException ex) {
                log.error("Something went wrong",ex);
                return false;
            }
        } catch (MailException e) {
            log.error("Something went wrong",e);
            return false;
        }
    }

    @Override
    public CommunicationPreference getCommPrefWithAddress(CommunicationPreference.Provider provider, String address) {
        // Several matches are allowed here: the first row is returned, and no match gives null.
        List<CommunicationPreference> prefs = (List<CommunicationPreference>) getJpaTemplate().
                findByNamedQuery("findByProviderAddress", new Object[] {provider,address});
        if (prefs.size() == 0)
            return null;

        return prefs.get(0);
    }

    @Override
    public User updateCommPrefs(User user, Set<CommunicationPreference> newPrefs) {
        // The user's own list is reused: its old entries are removed from the database, then it is
        // emptied, refilled with newPrefs and sorted with CommunicationPreference.COMPARATOR
        // before the user is saved.
        List<CommunicationPreference> prefs = user.getCommsPrefs();
        if (prefs != null) {
            // merge them all before removing any: a merge cascades through the user to the others
            List<CommunicationPreference> merged = new ArrayList<CommunicationPreference>();
            for (CommunicationPreference communicationPreference : prefs) {
                merged.add(getJpaTemplate().merge(communicationPreference));
            }
            for (CommunicationPreference communicationPreference : merged) {
                getJpaTemplate().remove(communicationPreference);
            }
            prefs.clear();
        } else {
            // A user with no list yet gets a fresh one, and nothing is removed.
            prefs = new ArrayList<CommunicationPreference>();
        }
        prefs.addAll(newPrefs);
        Collections.sort(prefs, CommunicationPreference.COMPARATOR);
        user.setCommsPrefs(prefs);
        return save(user);
    }

    @Override
    public boolean isAdmin(User u) {
        // A null user is not an admin; otherwise membership in the group named ADMIN, looked up on
        // every call, decides.
        return u != null && u.getGroups().contains(getGroup("ADMIN"));
    }

    @Override
    public String describe(User user) {
        // the first authenticator with a describer for its system decides the description
        Collection<Authenticator> authenticators = user.getAuthenticators();
        for (Authenticator authenticator : authenticators) {
            UserDescriber instance = getUserDescriber(authenticator.getSystem());
            if (instance != null)
                return instance.describe(user);
        }
        // no describer found: fall back to the nick name
        return user.getNickName();
    }

    /**
     * Null for a system with no entry; setUserDescribers must have been called before describe.
     */
    private UserDescriber getUserDescriber(Authenticator.System system) {
       return m_userDescribers.get(system);
    }

    /**
     * Spring checks at configuration time that this required property was set.
     */
    @Required
    public void setTokenGenerator(TokenGenerator tokenGenerator) {
        m_tokenGenerator = tokenGenerator;
    }

    @Required
    public void setMailSender(MailSender mailSender) {
        m_mailSender = mailSender;
    }

    /**
     * Optional: without this template, or without a mail sender, checkAndConfirmEmail returns
     * false.
     */
    public void setConfirmEmailMessage(SimpleMailMessage mailMessage) {
        m_confirmEmailMessage = mailMessage;
    }

    public void setWebDomain(String domain) {
        m_webDomain = domain;
    }

    public void setContextRoot(String contextRoot) {
        m_contextRoot = contextRoot;
    }

    public void setUserDescribers(Map<Authenticator.System, UserDescriber> userDescribers) {
        m_userDescribers = userDescribers;
    }

    /**
     * Needed by mergeUsers to find and reassign games.
     */
    public void setGameService(GameService gameService) {
        m_gameService = gameService;
    }

}
