/*
 * Declares an empty class with no members.
 */
package net.fenbero.app.common;

public class HttpHelper {
}
