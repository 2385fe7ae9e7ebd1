// Stand-in for Stapler (org.kohsuke.stapler.StaplerRequest): one web request's parameters and body.
package org.kohsuke.stapler;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Map;

public class StaplerRequest {
    private final Map<String, String> parameters;
    private final String body;

    public StaplerRequest(Map<String, String> parameters, String body) {
        this.parameters = parameters;
        this.body = body;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    /**
     * Each call rereads the body, unlike a servlet request's single reader.
     */
    public BufferedReader getReader() {
        return new BufferedReader(new StringReader(body));
    }
}
