/*
 * Declares Value, a marker trait with no members.
 */
package sfl 

trait Value
