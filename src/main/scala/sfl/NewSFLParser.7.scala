package sfl

import scala.util.parsing.combinator._
import scala.util.parsing.combinator.syntactical._

/**
 * Parser for SFL.
 */
class NewSFLParser extends StandardTokenParsers with ImplicitConversions {
  import lexical.{MacroSymbol, NumericHexLit, NumericOctLit, NumericBinLit}
  import SFLASTs._

  def expression_list: Parser[List[AST]] = expression ~ rep("," ~> expression) ^^ {
    case e ~ l => e :: l
  }

  /**
   * Every binary operator shares one precedence and recursion is on the right, so "a + b == c"
   * becomes Expr("+", a, Expr("==", b, c)). If no operator follows, this falls back to the bare
   * term.
   */
  def expression: Parser[AST] = (term ~ ("||" | "@" | "&" | "|" | "+" | ">>" | "<<" | "==") ~ expression ^^ {
    case t1 ~ op ~ t2 => Expr(op, t1, t2)
  }
  | term ^^ { case t => t })

  def term: Parser[AST] = (("^" | "/|" | "/@" | "/&" | "/" | "\\") ~ term ^^ {
    case op ~ t => UnaryExpr(op, t)
  }
  | int_constant ~ "#" ~ term ^^ { case n ~ _ ~ e => SignExt(e, n)}
  | element ~ "<" ~ int_constant ~ opt(":" ~> int_constant) ~ ">" ^^ {
    // pos2 is None for a single-bit form such as x<3>.
    case e ~ op ~ pos1 ~ pos2 ~ cp => BitExtract(e, pos1, pos2)
  }
  | element ^^ { case e => e })

  /**
   * Alternatives return the first success, so longer identifier forms must come before shorter
   * ones. Otherwise "a.b(x).c" would stop at DotRef(a, b) and leave "(x).c" unparsed.
   */
  def element: Parser[AST] = ("(" ~ expression ~ ")" ^^ { case op ~ e ~ cp => e }
  | (hex_constant | oct_constant | bin_constant) ^^ { case c => c }
  | identifier ~ "[" ~ expression ~ "]" ^^ { case id ~ op ~ e ~ cp => MemRef(id, e) }
  | identifier ~ "." ~ identifier ~ "(" ~ opt(expression_list) ~ ")" ~ "." ~ identifier ^^ {
    case s1 ~ dot ~ s2 ~ op ~ l ~ cp ~ d ~ s3 => InvokeRef(InvokeAct(DotRef(s1, s2), l), s3)
  }
  | identifier ~ "." ~ identifier ^^ {
    case s1 ~ dot ~ s2 => DotRef(s1, s2)
  }
  | identifier ~ "(" ~ opt(expression_list) ~ ")" ~ "." ~ identifier ^^ {
    case s1 ~ op ~ l ~ cp ~ d ~ s2 => InvokeRef(InvokeAct(s1, l), s2)
  }
  | identifier ^^ { case id => id })

  def identifier: Parser[AST] = ident ^^ {
    case id => Id(id.toString)
  }

  def identifier_list: Parser[List[AST]] = identifier ~ rep("," ~> identifier) ^^ {
    case id ~ l => id :: l
  }

  def int_constant: Parser[AST] = decLiteral ^^ {
    // toLong throws on digits beyond Long range instead of failing the parse.
    case x => IntConst(x.toLong)
  }

  def bin_constant: Parser[AST] = binLiteral ^^ {
    case x => BinConst(x)
  }

  def oct_constant: Parser[AST] = octLiteral ^^ {
    case x => OctConst(x)
  }

  def hex_constant: Parser[AST] = hexLiteral ^^ {
    case x => HexConst(x)
  }

  // Tokens
  def hexLiteral: Parser[String] = elem("hex literal", _.isInstanceOf[NumericHexLit]) ^^ (_.chars)
  def octLiteral: Parser[String] = elem("oct literal", _.isInstanceOf[NumericOctLit]) ^^ (_.chars)
  def binLiteral: Parser[String] = elem("bin literal", _.isInstanceOf[NumericBinLit]) ^^ (_.chars)
  def decLiteral: Parser[String] = elem("dec literal", _.isInstanceOf[lexical.NumericLit]) ^^ (_.chars)
  def macroSymbol: Parser[String] = elem("macro symbol", _.isInstanceOf[MacroSymbol]) ^^ (_.chars)
}
