/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.zalvinix.jsnunez87.interfaztablet.Video;

public class AdminVideo {
}
