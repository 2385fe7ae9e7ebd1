// Stand-in for Jenkins core (hudson.util.FormValidation): the answer of a form check.
package hudson.util;

public final class FormValidation {
    public enum Kind { OK, WARNING, ERROR }

    public final Kind kind;
    private final String message;

    /**
     * Messages are kept as given, while Jenkins escapes warning and error text as HTML.
     */
    private FormValidation(Kind kind, String message) {
        this.kind = kind;
        this.message = message;
    }

    public static FormValidation ok() {
        return new FormValidation(Kind.OK, null);
    }

    public static FormValidation ok(String message) {
        return new FormValidation(Kind.OK, message);
    }

    public static FormValidation warning(String message) {
        return new FormValidation(Kind.WARNING, message);
    }

    public static FormValidation error(String message) {
        return new FormValidation(Kind.ERROR, message);
    }

    public String getMessage() {
        return message;
    }
}
