package verilog

import scala.util.parsing.combinator.syntactical.StandardTokenParsers
import scala.util.parsing.combinator.ImplicitConversions

class NewVerilogParser extends StandardTokenParsers with ImplicitConversions {
  import ASTs._

  /**
   * Folds left, so operators at this level associate left: a * b / c becomes BinOp("/", BinOp("*",
   * a, b), c).
   */
  def term: Parser[AST] = term2 ~ rep( (("*" | "/" | "%") ~ term2) ) ^^
      { case e1 ~ lists => (e1 /: lists)( (x, y) => y match { case op ~ p => BinOp(op, x, p) } ) }
  /**
   * Also folds left, so a ** b ** c becomes BinOp("**", BinOp("**", a, b), c).
   */
  def term2: Parser[AST] = prefix_expr ~ rep( ("**" ~ prefix_expr) ) ^^
      { case e1 ~ lists => (e1 /: lists)( (x, y) => y match { case op ~ p => BinOp(op, x, p) } ) }
  def prefix_expr: Parser[AST] = ( ("~&" | "&" | "~|" | "~^" | "-" | "!" | "~") ~ simple_expr ^^
      { case op ~ e => UnaryOp(op, e) } ) | simple_expr
  def simple_expr: Parser[AST] = simple_expr1
  def simple_expr1: Parser[AST] = factor

  /**
   * The first alternative that succeeds wins, so the bare ident case must follow the bracket and
   * call forms. Otherwise it would match the name alone and leave "[" or "(" unparsed.
   */
  def factor: Parser[AST] =
    "(" ~> expr <~ ")" |
    literal |
    ( ident ~ "[" ~ expr ~ ":" ~ expr ~ "]" ^^ { case n ~ _ ~ e1 ~ _ ~ e2 ~ _ => Bits(Var(n.toString), e1, e2) }) |
    ( ident ~ "[" ~ expr ~ "]" ^^ { case n ~ _ ~ e ~ _ => ARef(n.toString, e) }  ) |
    ( ident ~ "(" ~ expr ~ ")" ^^ { case n ~ _ ~ e ~ _ => Funcall(n.toString, e) }) |
    ( ident ^^ (n => Var(n.toString) )) |
    ( macroSymbol ^^ (s => Sym(s.toString)) ) |
    ( stringLiteral ^^ (s => StrL(s.toString)) )

  /**
   * A plain numericLit falls through to num, which is tried last.
   */
  def literal: Parser[AST] =
  ( binLiteral
    ^^ (x => { new BinLit(x) })
    | octLiteral
    ^^ (x => { new OctLit(x) })
    | hexLiteral
    ^^ (x => { new HexLit(x) })
    | decLiteral
    ^^ (x => { new DecLit(x) })
    | num
    ^^ (x => { x })
  )

  def constant_expr: Parser[AST] = expr

  def id =
    ident

  /**
   * Integer.parseInt throws NumberFormatException on non-binary digits or on values beyond Int
   * range.
   */
  def binnum2: Parser[IConst] =
    numericLit ^^ (ss => { IConst(Integer.parseInt(ss, 2), ss) })

  def octnum: Parser[IConst] =
    numericLit ^^ (ss => { IConst(Integer.parseInt(ss, 8), ss) })

  def num: Parser[IConst] =
    // toInt throws NumberFormatException when the digits exceed Int range.
    numericLit ^^ (n => { IConst(n.toInt, n) })

  def hexLiteral: Parser[String] =
    elem("hex literal", _.isInstanceOf[lexical.NumericHexLit]) ^^
      (_.chars)

  def octLiteral: Parser[String] =
    elem("oct literal", _.isInstanceOf[lexical.NumericOctLit]) ^^
      (_.chars)

  def binLiteral: Parser[String] =
    elem("bin literal", _.isInstanceOf[lexical.NumericBinLit]) ^^
      (_.chars)

  def decLiteral: Parser[String] =
    elem("dec literal", _.isInstanceOf[lexical.NumericDecLit]) ^^
      (_.chars)

  def macroSymbol: Parser[String] =
    elem("macro symbol", _.isInstanceOf[lexical.MacroSymbol]) ^^
      (_.chars)

  def stringLiteral: Parser[String] =
    elem("string literal", _.isInstanceOf[lexical.StringLit]) ^^ (x => x.chars)

}
