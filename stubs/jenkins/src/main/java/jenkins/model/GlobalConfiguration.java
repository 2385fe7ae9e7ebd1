// Stand-in for Jenkins core (jenkins.model.GlobalConfiguration): global settings, kept in
// <root dir>/<id>.xml (a java.util.Properties XML file of the String, number, boolean and Secret fields).
package jenkins.model;

import hudson.ExtensionList;
import hudson.util.Secret;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.sf.json.JSONObject;
import org.kohsuke.stapler.StaplerRequest;

public abstract class GlobalConfiguration {
    protected GlobalConfiguration() {}

    public static ExtensionList<GlobalConfiguration> all() {
        return Jenkins.get().getExtensionList(GlobalConfiguration.class);
    }

    public String getId() {
        return getClass().getName();
    }

    /**
     * Abstract here, where Jenkins's GlobalConfiguration has a default that binds the form JSON
     * onto the object and returns true.
     */
    public abstract boolean configure(StaplerRequest req, JSONObject json);

    private File file() {
        return new File(Jenkins.get().getRootDir(), getId() + ".xml");
    }

    private List<Field> fields() {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = getClass(); c != GlobalConfiguration.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m)) continue;
                Class<?> t = f.getType();
                if (t == String.class || t == Secret.class || t == int.class || t == long.class || t == boolean.class) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    public synchronized void load() {
        File file = file();
        if (!file.exists()) return;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.loadFromXML(in);
            for (Field f : fields()) {
                String v = p.getProperty(f.getName());
                if (v == null) continue;
                Class<?> t = f.getType();
                if (t == String.class) f.set(this, v);
                else if (t == Secret.class) f.set(this, Secret.fromString(v));
                else if (t == int.class) f.setInt(this, Integer.parseInt(v));
                else if (t == long.class) f.setLong(this, Long.parseLong(v));
                else f.setBoolean(this, Boolean.parseBoolean(v));
            }
        } catch (IOException | ReflectiveOperationException | RuntimeException e) {
            Logger.getLogger(GlobalConfiguration.class.getName()).log(Level.WARNING, "Failed to load " + file, e);
        }
    }

    public synchronized void save() {
        Properties p = new Properties();
        try {
            for (Field f : fields()) {
                Object v = f.get(this);
                // Secrets are written as plain text, where Jenkins stores them encrypted.
                if (v != null) p.setProperty(f.getName(), v instanceof Secret ? Secret.toString((Secret) v) : v.toString());
            }
            try (OutputStream out = new FileOutputStream(file())) {
                p.storeToXML(out, null);
            }
        } catch (IOException | ReflectiveOperationException e) {
            Logger.getLogger(GlobalConfiguration.class.getName()).log(Level.WARNING, "Failed to save " + getId(), e);
        }
    }
}
