/*
 * Defines tokens that the lexer adds to the standard set: binary, octal, hexadecimal and decimal
 * literals, each holding its literal text and a bit width kept as a string, and macro symbols;
 * each toString prefixes a short tag.
 */
package sfl

import util.parsing.combinator.token._

trait SFLTokens extends StdTokens {
  /** numeric literals carrying their digits and their width in bits */
  case class NumericBinLit(chars: String, width : String) extends Token {
    override def toString = "binLit "+ chars+", width " + width
  }
  case class NumericOctLit(chars: String, width : String) extends Token {
    override def toString = "octLit "+ chars+", width " + width
  }
  case class NumericHexLit(chars: String, width : String) extends Token {
    override def toString = "hexLit "+ chars+", width " + width
  }
  case class NumericDecLit(chars: String, width : String) extends Token {
    override def toString = "decLit "+ chars+", width " + width
  }
  /**
   * Wraps a macro name; the lexer returns it only for names that are not reserved words.
   */
  case class MacroSymbol(chars : String) extends Token {
    override def toString = "macroSym " + chars
  }
}
