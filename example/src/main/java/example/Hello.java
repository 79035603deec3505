/*
 * Supplies one fixed greeting string for the example project.
 */
package example;

public class Hello {
  public static String greeting() {
    return "Hello from the cached build";
  }
}
