/*
 * Pairs one line of input text with its line number.
 */
package sfl

/**
 * n starts at 1 for each parse, and line excludes the end-of-line characters.
 */
case class Line(n: Int, line: String)
