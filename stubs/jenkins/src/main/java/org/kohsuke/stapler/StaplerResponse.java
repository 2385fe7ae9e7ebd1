// Stand-in for Stapler (org.kohsuke.stapler.StaplerResponse): one web response, kept in memory for the host.
package org.kohsuke.stapler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

public class StaplerResponse {
    private int status = 200;
    private String contentType;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final StringWriter body = new StringWriter();
    private final PrintWriter writer = new PrintWriter(body);

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public PrintWriter getWriter() {
        return writer;
    }

    /**
     * Only records the status and appends the raw message, where a servlet container clears the
     * buffer and sends an error page.
     */
    public void sendError(int status, String message) {
        this.status = status;
        writer.print(message);
    }

    /** What was written so far. */
    public String getContent() {
        writer.flush();
        return body.toString();
    }
}
