package objects;

/**
 * The registered user: the name and e-mail saved at registration, and the background music
 * that plays under the affirmations.
 */
public class User {

    private String name;
    private String email;
    // Asset name of the background music, without ".mp3"
    private String backgroundMusicName = "background";

    /**
     * Leaves name and email null but keeps the default background music name.
     */
    public User() {

    }

    public User(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getBackgroundMusicName() {
        return backgroundMusicName;
    }
}
