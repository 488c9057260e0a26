package ads;

import android.content.Context;
import android.content.Intent;

import com.evriren.AMTActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the platform's advertising id service and the game-services SDK (sign-in,
 * achievements, leaderboards, saved games, friends, review), which cannot be had here. It holds
 * one local player, a random advertising id, and in memory the achievement progress, best scores,
 * saved games and friends (none) of that player. An interactive sign-in always succeeds; a silent
 * one only keeps the current state. Its screens open as activities of their own.
 */
public class GameServicesStub implements AdsProvider {
    /**
     * A new id per instance, unlike the platform's, which stays the same for the device until the
     * user resets it.
     */
    public final String advertisingId = UUID.randomUUID().toString();
    public final String playerId = "local-player";
    public final String playerName = "Local Player";
    public final String playerEmail = "player@localhost";
    public boolean signedIn = false;
    public final Map<String, Double> achievements = new LinkedHashMap<>();
    public final Map<String, Long> scores = new HashMap<>();
    public final Map<String, byte[]> games = new HashMap<>();
    public final List<String> friends = new ArrayList<>();

    @Override
    public String getAdvertisingId(Context context) {
        return advertisingId;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isSignedIn() {
        return signedIn;
    }

    @Override
    public void signIn(boolean silent, Result<Boolean> result) {
        signedIn |= !silent;
        result.done(signedIn, signedIn ? null : "Sign-in required");
    }

    @Override
    public void signOut() {
        signedIn = false;
    }

    @Override
    public String getPlayerId() {
        return playerId;
    }

    @Override
    public String getPlayerName() {
        return playerName;
    }

    @Override
    public String getPlayerEmail() {
        return playerEmail;
    }

    @Override
    public void loadAchievements(Result<Achievement[]> result) {
        List<Achievement> list = new ArrayList<>();
        for (Map.Entry<String, Double> entry : achievements.entrySet()) {
            Achievement achievement = new Achievement();
            achievement.id = entry.getKey();
            // Title is the id and description empty; the real service returns the texts defined
            // for the achievement.
            achievement.title = entry.getKey();
            achievement.description = "";
            achievement.percent = entry.getValue();
            list.add(achievement);
        }
        result.done(list.toArray(new Achievement[0]), null);
    }

    @Override
    public void updateAchievement(String id, double percent, Result<Boolean> result) {
        achievements.put(id, Math.min(percent, 100.0));
        result.done(true, null);
    }

    @Override
    public boolean submitScore(String leaderboardId, long score) {
        scores.merge(leaderboardId, score, Math::max);
        return true;
    }

    @Override
    public boolean showLeaderboards(String leaderboardId) {
        return open("LEADERBOARDS", leaderboardId);
    }

    @Override
    public boolean showAchievements() {
        return open("ACHIEVEMENTS", null);
    }

    @Override
    public boolean showSettings() {
        return open("SETTINGS", null);
    }

    @Override
    public boolean showReview() {
        return open("REVIEW", null);
    }

    /** The service's screens are activities of its own: this starts the one named, over the game. */
    public boolean open(String screen, String leaderboardId) {
        Intent intent = new Intent("games.action.SHOW_" + screen);
        if (leaderboardId != null) {
            intent.putExtra("leaderboard_id", leaderboardId);
        }
        AMTActivity.getRunningInstance().startActivity(intent);
        return true;
    }

    @Override
    public void loadGame(String name, Result<byte[]> result) {
        byte[] data = games.get(name);
        result.done(data, data == null ? "No saved game " + name : null);
    }

    @Override
    public void saveGame(String name, byte[] data, Result<Boolean> result) {
        games.put(name, data);
        result.done(true, null);
    }

    @Override
    public void getFriends(Result<String> result) {
        result.done(String.join(",", friends), null);
    }
}
