/*
 * Carries a username and password that are set once in the constructor, with getters but no
 * setters.
 */
package app.ftp.model;

public class Credentials {
    private String username;
    private String password;

    public Credentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }
}
