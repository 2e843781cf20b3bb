package verilog

import scala.util.parsing.combinator.lexical.StdLexical
import scala.util.parsing.input.CharArrayReader.EofCh
import sfl.SFLTokens

/**
 * Lexer of NewVerilogParser, which adds its delimiters and reserved words. A based literal keeps
 * its whole text as chars ("8'hFF", "'b1x0"), so Unparser prints it back as written; its width is
 * the size before the quote, "" when there is none.
 */
class VLexical extends StdLexical with SFLTokens {

  override def token: Parser[Token] =
    ( identChar ~ rep( identChar | digit )                  ^^ { case first ~ rest => processIdent(first :: rest mkString "") }
    | '$' ~ identChar ~ rep( identChar | digit )            ^^ { case _ ~ first ~ rest => Identifier("$" + (first :: rest mkString "")) }
    | '`' ~ identChar ~ rep( identChar | digit )            ^^ { case _ ~ first ~ rest => processMacro("`" + (first :: rest mkString "")) }
    | size ~ '\'' ~ (accept('b') | 'B') ~ rep1( binDigit ) ^^ { case w ~ q ~ b ~ ds => NumericBinLit(w + q + b + ds.mkString, w) }
    | size ~ '\'' ~ (accept('o') | 'O') ~ rep1( octDigit ) ^^ { case w ~ q ~ b ~ ds => NumericOctLit(w + q + b + ds.mkString, w) }
    | size ~ '\'' ~ (accept('h') | 'H') ~ rep1( hexDigit ) ^^ { case w ~ q ~ b ~ ds => NumericHexLit(w + q + b + ds.mkString, w) }
    | size ~ '\'' ~ (accept('d') | 'D') ~ rep1( decDigit ) ^^ { case w ~ q ~ b ~ ds => NumericDecLit(w + q + b + ds.mkString, w) }
    | num                                                   ^^ NumericLit
    | '"' ~ rep( chrExcept('"', '\n', EofCh) ) ~ '"'        ^^ { case _ ~ chars ~ _ => StringLit(chars mkString "") }
    | EofCh                                                 ^^^ EOF
    | delim
    | failure("illegal character")
    )

  // `name is a keyword when reserved (`define), else a macro symbol that keeps its backquote
  private def processMacro(name: String) =
    if (reserved contains name) Keyword(name) else MacroSymbol(name)

  def num = digit ~ rep(digit) ^^ { case f ~ r => (f :: r).mkString("") }
  def size = opt(num) ^^ (_.getOrElse(""))

  // digits of a base, plus the unknown (x), high-impedance (z) and separator (_) characters
  private def baseDigit(name: String, digits: String): Parser[Elem] =
    elem(name, ch => (digits + "xXzZ_").contains(ch))
  def binDigit : Parser[Elem] = baseDigit("bin digit", "01")
  def octDigit : Parser[Elem] = baseDigit("oct digit", "01234567")
  def decDigit : Parser[Elem] = baseDigit("dec digit", "0123456789")
  def hexDigit : Parser[Elem] = baseDigit("hex digit", "0123456789abcdefABCDEF")
}
