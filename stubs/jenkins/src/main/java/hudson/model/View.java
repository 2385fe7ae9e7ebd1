// Stand-in for Jenkins core (hudson.model.View): a named view the host creates from a ViewDescriptor.
package hudson.model;

import java.io.IOException;
import java.util.Collection;
import javax.servlet.ServletException;
import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;

public abstract class View {
    private final String name;

    protected View(String name) {
        this.name = name;
    }

    public String getViewName() {
        return name;
    }

    public abstract boolean contains(TopLevelItem item);

    public abstract Collection<TopLevelItem> getItems();

    protected abstract void submit(StaplerRequest req) throws IOException, ServletException;

    public abstract Item doCreateItem(StaplerRequest req, StaplerResponse rsp) throws IOException, ServletException;
}
