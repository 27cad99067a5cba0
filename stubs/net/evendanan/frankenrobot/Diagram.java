/*
 * Stand-in for the FrankenRobot library (net.evendanan.frankenrobot), written for this app from
 * its callers. A Diagram<T> asks for an implementation of T; subclasses may carry what the
 * implementation's constructor needs (e.g. a Context).
 */
package net.evendanan.frankenrobot;

public abstract class Diagram<T> {

    protected Diagram() {
    }
}
