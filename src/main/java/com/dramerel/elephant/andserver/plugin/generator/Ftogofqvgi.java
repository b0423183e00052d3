/*
 * Declares an empty final class with no fields or methods.
 */
package com.dramerel.elephant.andserver.plugin.generator;

public final class Ftogofqvgi {

}
