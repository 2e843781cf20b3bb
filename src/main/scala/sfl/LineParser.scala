package sfl

import java.io.Reader
import scala.util.parsing.combinator._

object LineParser extends RegexParsers {
  /**
    * Overriding as we need newline to be treated specially
    */
  override def skipWhitespace = false
  /**
   * Reset by each parse, so every input counts from 1.
   */
  var lineNum = 0

  /**
   * Accepts both LF and CRLF line endings.
   */
  def eol = opt(accept('\r')) <~ accept('\n')
  /**
   * Input must end in a newline; trailing text without one makes parseAll fail.
   */
  def line = (".*".r <~ eol)^^ {
    case line => lineNum += 1; Line(lineNum, line)
  }
  def lines = rep(line)

  /**
    * Parse the input into a list of line classes that map line numbers to lines in
    * the file.
    * @param in String: Input string to be parsed
    * @return A ParseResult object
    */
  def parse(in: String): ParseResult[List[Line]] = { lineNum = 0; parseAll(lines, in) }

  /**
    * Parse the input into a list of line classes that map line numbers to lines in
    * the file.
    * @param reader Reader: A reader for the input to be parsed
    * @return A ParseResult object
    */
  def parse(reader: Reader): ParseResult[List[Line]] = { lineNum = 0; parseAll(lines, reader) }

  /**
   * Transform a list of line classes back to a readable string
   * @param lines List[Line]: List of line objects to be expanded
   * @return A string of separate lines from the input list
   */
  def expandLines(lines: List[Line]): String =
    // Every line gets a trailing LF, so CRLF input comes back with LF.
    lines.foldLeft("")((res, line) => res + line.line + "\n")
}
