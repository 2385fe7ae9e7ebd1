// Stand-in for Jenkins core (hudson.security.Permission).
package hudson.security;

public final class Permission {
    public final String name;

    public Permission(String name) {
        this.name = name;
    }
}
