/*
 * Splits SFL source text into tokens by trying alternatives in a fixed order: identifiers and
 * keywords, prefixed binary, octal and hex literals with their bit widths, plain decimal numbers,
 * end of input, then delimiters. The width strings are computed here from the digit count, so
 * later stages can size literals from the tokens alone.
 */
package sfl

import util.parsing.combinator.lexical.StdLexical
import scala.util.parsing.input.CharArrayReader.EofCh

class SLexical extends StdLexical with SFLTokens {

  /**
   * The '0'-prefixed literal branches come before num, so "0x1f" becomes one hex token; if no
   * valid digit follows the prefix letter, num reads just "0".
   */
  override def token: Parser[Token] =
    ( identChar ~ rep( identChar | digit )              ^^ { case first ~ rest => processIdent(first :: rest mkString "") }
    | '0' ~ 'b' ~ binDigit ~ rep( binDigit )            ^^ { case _ ~ _ ~ first ~ rest =>
		val s = first :: rest mkString ""; 
    		// Each accepted character but the '_' separator counts as one bit, so 'x' and 'z' count
    		// too: "0b1x0z" has width 4.
    		NumericBinLit("0b"+s, s.count(_ != '_') toString)}
    | '0' ~ 'B' ~ binDigit ~ rep( binDigit )            ^^ { case _ ~ _ ~ first ~ rest =>
		val s = first :: rest mkString ""; 
	   	NumericBinLit("0B"+s, s.count(_ != '_') toString)}
    | '0' ~ 'o' ~ octDigit ~ rep( octDigit )            ^^ { case _ ~ _ ~ first ~ rest =>
		val s = first :: rest mkString ""; 
    		// Each octal digit gives three bits: "0o17" has width 6.
    		NumericOctLit("0o"+s, (s.length * 3) toString)}
    | '0' ~ 'O' ~ octDigit ~ rep( octDigit )            ^^ { case _ ~ _ ~ first ~ rest =>
		val s = first :: rest mkString ""; 
    		NumericOctLit("0O"+s, (s.length * 3) toString)}
    | '0' ~ 'x' ~ hexDigit ~ rep( hexDigit )            ^^ { case _ ~ _ ~ first ~ rest =>
		val s = first :: rest mkString ""; 
    		// Each hex digit gives four bits: "0xff" has width 8.
    		NumericHexLit("0x"+s, (s.length * 4) toString)}
    | '0' ~ 'X' ~ hexDigit ~ rep( hexDigit )            ^^ { case _ ~ _ ~ first ~ rest =>
		val s = first :: rest mkString ""; 
    		NumericHexLit("0X"+s, (s.length * 4) toString)}
    | num							^^ NumericLit
    | EofCh												^^^ EOF
    | delim
    | failure("illegal character")
    )

/**
 * Reserved names become keywords and all other names become macro symbols.
 */
private def processMacro(name: String) =
	if (reserved contains name) Keyword(name) else MacroSymbol(name)

/**
 * Collects one or more digits into the text of a NumericLit.
 */
def num = digit ~ rep(digit) ^^ { case f ~ r => (f :: r).mkString("") }

  def hexDigit : Parser[Elem]  = elem("hex digit", ch =>
     'a' <= ch && ch <= 'f' || 'A' <= ch && ch <= 'F' || '0' <= ch && ch <= '9')
  def decDigit : Parser[Elem]  = elem("dec digit", ch =>  '0' <= ch && ch <= '9')
  def octDigit : Parser[Elem]  = elem("oct digit", ch =>  '0' <= ch && ch <= '7')
  // The '_' separator can also be the first digit, so "0b_1" is accepted, with width 1.
  def binDigit : Parser[Elem]  = elem("bin digit", ch =>   ch == '0' ||  ch == '1' || ch=='_' || ch=='x' || ch =='z')

  }
