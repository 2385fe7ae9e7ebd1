// Stand-in for Jenkins core (jenkins.model.Jenkins): the one host instance, made by the host at start.
// Its single user is an administrator, so every permission check passes.
package jenkins.model;

import hudson.ExtensionList;
import hudson.model.Computer;
import hudson.model.Queue;
import hudson.security.Permission;
import java.io.File;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

public class Jenkins {
    public static final Permission ADMINISTER = new Permission("Overall/Administer");

    private static volatile Jenkins instance;

    private final File rootDir;
    private final String rootUrl;
    private final Queue queue = new Queue();
    private final List<Object> extensions = new ArrayList<>();
    private List<Computer> computers = new ArrayList<>();

    public Jenkins(File rootDir, String rootUrl) {
        this.rootDir = rootDir;
        this.rootUrl = rootUrl;
        rootDir.mkdirs();
        instance = this;
    }

    public static Jenkins get() {
        Jenkins j = instance;
        if (j == null) throw new IllegalStateException("Jenkins has not been started");
        return j;
    }

    /**
     * Always a principal named admin, whereas Jenkins returns the current thread's Authentication.
     */
    public static Principal getAuthentication2() {
        return () -> "admin";
    }

    public File getRootDir() {
        return rootDir;
    }

    public String getRootUrl() {
        return rootUrl;
    }

    public Queue getQueue() {
        return queue;
    }

    public Computer[] getComputers() {
        return computers.toArray(new Computer[0]);
    }

    public void setComputers(List<Computer> computers) {
        this.computers = computers;
    }

    public void checkPermission(Permission p) {}

    public boolean hasPermission(Permission p) {
        return true;
    }

    public void addExtension(Object extension) {
        extensions.add(extension);
    }

    /**
     * Builds a new list on each call from what addExtension registered, whereas Jenkins discovers
     * extensions from plugins and caches one list per type.
     */
    public <T> ExtensionList<T> getExtensionList(Class<T> type) {
        ExtensionList<T> list = new ExtensionList<>();
        for (Object e : extensions) {
            if (type.isInstance(e)) list.add(type.cast(e));
        }
        return list;
    }
}
