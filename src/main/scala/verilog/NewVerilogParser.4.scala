package verilog

import util.parsing.combinator.ImplicitConversions
import util.parsing.combinator.syntactical.StandardTokenParsers
import ASTs._

class NewVerilogParser extends StandardTokenParsers with ImplicitConversions {
  // part of statement.....

  def blocking_assign: Parser[AST] = (
      concat_expr ~ "=" ~ expr ~ ";" ^^ { case l ~ _ ~ e ~ _ => BAssign(l, e) }
    | id ~ "=" ~ expr ~ ";" ^^ { case i ~ _ ~ e ~ _ => BAssign(Var(i), e) }
    | id ~ "[" ~ expr ~ "]" ~ "=" ~ expr ~ ";" ^^ { case i ~ _ ~ e1 ~ _ ~ _ ~ e2 ~ _ => BAssign(ARef(i, e1), e2) }
  )

  // function definition
  def function_def: Parser[AST] =
    "function" ~ width_part ~ id ~ ";" ~ function_body ~ "endfunction" ^^ {
      // bd holds the input port declarations, the other declarations and the single body
      // statement, in that order.
      case _ ~ w ~ n ~ _ ~ bd ~ _ => FunctionDef(n, w, bd._1, bd._2, bd._3)
    }

  def function_body: Parser[(List[AST], List[AST], AST)] =
    input_port_decls ~ decls1 ~ stat1 ^^ {
      case is ~ ds ~ ss => (is, ds, ss)
    }

  // initial/always statements
  def initial_stat: Parser[AST] = "initial" ~ stat1 ^^ { case _ ~ s => Initial(s) }

  /**
   * The event control is optional, so Always receives None when "always" is followed directly by
   * its block.
   */
  def always_stat: Parser[AST] = "always" ~ opt(event_control) ~ always_block ^^ {
    case _ ~ ec ~ s => Always(ec, s)
  }

  def timing_control: Parser[AST] =
    event_control | "#" ~ constant_expr ^^ { case _ ~ e => Delay(e) } |
      "#" ~ "(" ~ min_typ_max_constant_expr ~ ")" ^^ { case _ ~ _ ~ e ~ _ => Delay(e) } |
      "repeat" ~ "(" ~ expr ~ ")" ~ event_control ^^ { case _ ~ _ ~ e ~ _ ~ ec => Repeat(e, ec) }

  // What is the difference between "t1:t2:t3" and "t1,t2,t3"??? (this also is used for delay control marked as "#" in always statement.)
  def min_typ_max_constant_expr: Parser[AST] = constant_expr ~ ":" ~ constant_expr ~ ":" ~ constant_expr ^^ {
    case e1 ~ _ ~ e2 ~ _ ~ e3 => MinTypMax(e1, e2, e3)
  }

  def event_control: Parser[AST] = (
      "@" ~ id ^^ { case _ ~ i => At(Var(i.toString)) }
    | "@" ~ "*" ^^ { case _ ~ _ => At(ASTStar) }
    | "@" ~ "(" ~ "*" ~ ")" ^^ { case _ ~ _ ~ _ ~ _ => At(ASTStar) }
    | "@" ~ "(" ~ event_expr ~ ")" ^^ { case _ ~ _ ~ e ~ _ => At(e) }
  )

  def event_expr: Parser[AST] =
    event_expr1 ~ rep(("or" | ",") ~ event_expr1) ^^ {
      case e1 ~ lists =>
        // Folding left makes the chain left-associative, keeping "or" or "," as the operator, so
        // "a or b, c" becomes BinOp(",", BinOp("or", a, b), c).
        lists.foldLeft(e1) { (x, y) => y match { case op ~ e => BinOp(op, x, e) } }
      }

  def event_expr1: Parser[AST] =
    "posedge" ~ id ^^ { case _ ~ e => PosEdge(Var(e.toString)) } |
    "negedge" ~ id ^^ { case _ ~ e => NegEdge(Var(e.toString)) } |
    id ^^ { case i => Var(i.toString) }

  /**
   * repsep also succeeds on no input, giving an empty list.
   */
  def sensitivity_list: Parser[List[AST]] = repsep(sensitivity_object, "or")

}
