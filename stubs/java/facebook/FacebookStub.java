package facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK (login and sharing), which cannot be had here: login succeeds at
 * once, and it holds whether the user is logged in and the posts shared, which need a login.
 */
public class FacebookStub implements FacebookProvider {
    public boolean loggedIn = false;
    public final List<String> posts = new ArrayList<>();

    @Override
    public void login(Result result) {
        loggedIn = true;
        result.done(true, null);
    }

    @Override
    public void logout(Result result) {
        loggedIn = false;
        result.done(true, null);
    }

    @Override
    public void share(String message, String imageUrl, Result result) {
        if (!loggedIn) {
            result.done(false, "Not logged in");
            return;
        }
        posts.add(imageUrl == null || imageUrl.isEmpty() ? message : message + " " + imageUrl);
        result.done(true, null);
    }
}
