/*
 * Holds one delivery target: the ID of the resource that sends the code and a recipient expression
 * resolved through the template engine.
 */
package com.mineza.am.factor.otpsender.model;

public class Sender {
    private String resource;
    private String to;

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }
}
