// Stand-in for Jenkins core (hudson.FilePath): a file in a workspace, here always on this machine.
package hudson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class FilePath {
    private final File file;

    public FilePath(File file) {
        this.file = file;
    }

    public FilePath child(String rel) {
        return new FilePath(new File(file, rel));
    }

    public boolean exists() throws IOException, InterruptedException {
        return file.exists();
    }

    public String readToString() throws IOException, InterruptedException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
