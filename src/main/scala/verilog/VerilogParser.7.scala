package verilog

import scala.util.parsing.combinator._

class VerilogParser extends JavaTokenParsers {
  import ASTs._

  def relational_expr: Parser[AST] =
    // Longer operators come first ("===" before "==", "<=" before "<"), or "a === b" would stop
    // after "==".
    shift_expr ~ rep((literal("===")|literal("!==")|literal("==")|literal("!=")|literal("<=")|literal("<")|literal(">=")|literal(">")) ~ shift_expr)  ^^
      { case e1 ~ lists =>
        // Folding from the left makes chains left-associative: a - b - c becomes BinOp("-",
        // BinOp("-", a, b), c).
        lists.foldLeft(e1) {
          case (e1, op ~ e2) => BinOp(op, e1, e2)
        }
      }
  // longer operators first, so that "<<<" is not taken as "<<"
  def shift_expr: Parser[AST] =
    additive_expr ~ rep((literal("<<<")|literal(">>>")|literal("<<")|literal(">>")) ~ additive_expr)  ^^
      { case e1 ~ lists =>
          lists.foldLeft(e1) {
            case (e1, op ~ e2) => BinOp(op, e1, e2)
          }
      }
  def additive_expr: Parser[AST] =
    term ~ rep(literal("+") ~ term | literal("-") ~ term) ^^
      { case e1 ~ lists =>
          lists.foldLeft(e1) {
            case (e1, op ~ e2) => BinOp(op, e1, e2)
          }
      }
  def term: Parser[AST] =
    term2 ~ rep((literal("*")|literal("/")|literal("%")) ~ term2) ^^
      { case e1 ~ lists =>
          lists.foldLeft(e1) {
            case (e1, op ~ e2) => BinOp(op, e1, e2)
          }
      }
  def term2: Parser[AST] =
    prefix_expr ~ rep(literal("**") ~ prefix_expr) ^^
      { case e1 ~ lists =>
          lists.foldLeft(e1) {
            case (e1, op ~ e2) => BinOp(op, e1, e2)
          }
      }
  /**
   * "~&" and "~|" come before "~", so they are not read as "~" followed by "&" or "|".
   */
  def prefix_expr: Parser[AST] =
    ( (literal("&") | literal("~&") | literal("~|") | literal("-") | literal("!") | literal("~") ) ~ simple_expr ^^
      { case op ~ e => UnaryOp(op, e) }
    | simple_expr
    )
  def simple_expr: Parser[AST] = simple_expr1
  def simple_expr1: Parser[AST] = (
    factor 
  )
  /**
   * Forms that start with an identifier come before the bare ident, or "a[1]" would stop at
   * Var(a).
   */
  def factor: Parser[AST] =
    ( literal
    | ident ~ literal("[") ~ expr ~ literal(":") ~ expr ~ literal("]")  ^^ { case n ~ _ ~ e1 ~ _ ~ e2 ~ _ => Bits(Var(n.toString), e1, e2) }
    | ident ~ literal("[") ~ expr ~ literal("]")  ^^ { case n ~ _ ~ e ~ _ => ARef(n.toString, e) }
    | ident ~ literal("(") ~ expr ~ literal(")")   ^^ { case n ~ _ ~ e ~ _ => Funcall(n.toString, e) }
    | ident   ^^ { case n => Var(n.toString) }
    | (literal("`") ~ ident)   ^^ { case _ ~ n => Sym("`"+n) }
    | stringLiteral  ^^ { case n => StrL(n.toString.drop(1).dropRight(1)) }
    | literal("(") ~> expr <~ literal(")")
    )

  /**
   * Width is digits times bits per digit: hex "ff" gives 2 × 4 = 8. Any other base gives 0.
   */
  private def getWidth(cst: IConst, base:Int): Int = {
    val k = base match {
      case 2  => 1
      case 8  => 3
      case 16 => 4
      case _ => 0
    }
    cst match {
      case IConst(_, s) => s.length * k
      case _ => println("*** VerilogParser: getWidth: cst="+cst); 0
    }
  }
  def constant_expr: Parser[AST] = expr
  def id: Parser[String] = ( literal("$") ~ ident ^^ { case _ ~ id => "$"+id } | ident )
  /**
   * parseInt is signed 32-bit, so a value above Int.MaxValue, such as 32 ones, throws
   * NumberFormatException.
   */
  def binnum: Parser[IConst] =
    """[01]+""".r ^^ ( s => IConst(Integer.parseInt(s,2), s) )
  /**
   * An x digit counts as 0 in the value, so "1x1" is 5, while the stored text keeps the x.
   */
  def binnum2: Parser[IConst] =
    """[01x]+""".r ^^ ( s => IConst(Integer.parseInt(s.replaceAll("x","0"),2), s) )
  def octnum: Parser[IConst] =
    """[0-7]+""".r ^^ ( s => IConst(Integer.parseInt(s,8), s))
  def num: Parser[IConst] = """\d+""".r ^^ (n => IConst(n.toInt, n))
  def hexnum: Parser[IConst] =
    """[a-fA-F\d]+""".r ^^ ( s => IConst(Integer.parseInt(s,16), s))
}
