/*
 * Declares the user-account operations the web layer calls: lookups by credentials, email, nick
 * name, id and foreign identity, saving and deleting, groups, AI players, communication
 * preferences, display descriptions and merging two accounts into one. In UserServiceImpl the
 * single-result lookups return null when nothing matches and throw IllegalStateException when
 * several rows match.
 */
package net.dalrovia.game.millebornes.web.service;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.dalrovia.game.millebornes.web.domain.Authenticator;
import net.dalrovia.game.millebornes.web.domain.CommunicationPreference;
import net.dalrovia.game.millebornes.web.domain.Group;
import net.dalrovia.game.millebornes.web.domain.User;

public interface UserService {

    /**
     * The first argument is matched against the email, not a separate user name, in
     * UserServiceImpl.
     */
    public User getUser(String username, String password);

    public void persist(User identity);

    public User save(User identity);

    public List<User> findAll();

    public User getUser(String email);

    public User getUser(Long id);

    public User getByNickName(String nickName);

    public Group getGroup(String groupName);
    public Group createGroup(String groupName);

    boolean checkAndConfirmEmail(User user);

    boolean isAdmin(User user);

    List<User> getAiPlayers();

    public Collection<User> getUsersLike(User user, String nameStart);;

    public User getUserByNickName(String nickName);

    public CommunicationPreference getCommPrefWithAddress(CommunicationPreference.Provider provider, String address);

    public User updateCommPrefs(User user, Set<CommunicationPreference> preferences);

    public User getUser(Authenticator.System system, String foreignId);

    public void deleteUser(User user);

    String describe(User user);

    public void mergeUsers(User fromUser, User toUser);
}
