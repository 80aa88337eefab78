/*
 * Declares an empty interface that extends Contract without adding members.
 */
package app.base;

public interface BaseContract extends Contract {

}
