/*
 * Empty abstract root that makes every subclass Serializable.
 */
package net.fenbero.app.bean;

import java.io.Serializable;

public abstract class Base implements Serializable {
}
