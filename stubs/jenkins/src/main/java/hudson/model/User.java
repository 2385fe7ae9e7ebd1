// Stand-in for Jenkins core (hudson.model.User): a person known to Jenkins, here by name only.
package hudson.model;

public class User {
    private final String fullName;

    public User(String fullName) {
        this.fullName = fullName;
    }

    public String getFullName() {
        return fullName;
    }
}
