package verilog

import scala.util.parsing.combinator._
import verilog.ASTs._

class VerilogParser extends JavaTokenParsers {

  def case_stat: Parser[AST] =
    "case" ~ "(" ~ expr ~ ")" ~ case_body ~ "endcase" ^^ { case _ ~ _ ~ e ~ _ ~ b ~ _ => CaseStat(e, b) }

  def case_body: Parser[List[AST]] = rep(case_body_stat)

  def case_body_stat: Parser[AST] =
    ( "default" ~ ":" ~ stat1 ^^ { case _ ~ _ ~ s => Default(s) }
    | literal ~ ":" ~ stat1 ^^ { case v ~ _ ~ s => Case(v, s) }
    // case label given by a macro name
    | "`" ~ id ~ ":" ~ stat1 ^^ { case _ ~ n ~ _ ~ s => Case(Sym("`" + n), s) }
    )

  def for_stat: Parser[AST] =
    "for" ~ "(" ~ assign_expr ~ ";" ~ expr ~ ";" ~ assign_expr ~ ")" ~ stat1 ^^ { case _ ~ _ ~ e1 ~ _ ~ e2 ~ _ ~ e3 ~ _ ~ s => ForStat(e1, e2, e3, s) }

  def assign_expr: Parser[AST] = id ~ "=" ~ expr ^^ { case i ~ _ ~ e => AssignExpr(i, e) }

  def expr: Parser[AST] = expr1
  def expr1: Parser[AST] = concat_expr | expr2
  /**
   * Both branches are full expressions, so a chained conditional nests to the right: a ? b : c ? d
   * : e gives CondExpr(a, b, CondExpr(c, d, e)).
   */
  def expr2: Parser[AST] = logicalor_expr ~ opt("?" ~ expr ~ ":" ~ expr) ^^ {
    case e1 ~ Some(_ ~ e2 ~ _ ~ e3) => CondExpr(e1, e2, e3)
    case e1 ~ None => e1
  }

  /**
   * If the list form fails, the alternative backtracks to the same opening brace and tries the
   * replication form.
   */
  def concat_expr: Parser[AST] = (
    "{" ~ repsep(expr, ",") ~ "}" ^^ { case _ ~ es ~ _ => ConcatExpr(es) }
  | "{" ~ num ~ "{" ~ expr ~ "}" ~ "}" ^^ { case _ ~ n ~ _ ~ e ~ _ ~ _ => ConcatExpr2(n, e) }
  )

  /**
   * Each level folds left, so a || b || c becomes BinOp("||", BinOp("||", a, b), c). Levels
   * further down this chain bind tighter.
   */
  def logicalor_expr: Parser[AST] = logicaland_expr ~ rep("||" ~ logicaland_expr) ^^ { case e1 ~ lists => lists.foldLeft(e1) {case (x, op ~ y) => BinOp(op, x, y) } }
  def logicaland_expr: Parser[AST] = bitor_expr ~ rep("&&" ~ bitor_expr) ^^ { case e1 ~ lists => lists.foldLeft(e1) {case (x, op ~ y) => BinOp(op, x, y) } }
  def bitor_expr: Parser[AST] = bitexor_expr ~ rep("|" ~ bitexor_expr) ^^ { case e1 ~ lists => lists.foldLeft(e1) {case (x, op ~ y) => BinOp(op, x, y) } }
  def bitexor_expr: Parser[AST] = bitand_expr ~ rep(("^" | "^~") ~ bitand_expr) ^^ { case e1 ~ lists => lists.foldLeft(e1) {case (x, op ~ y) => BinOp(op, x, y) } }
  def bitand_expr: Parser[AST] = relational_expr ~ rep("&" ~ relational_expr) ^^ { case e1 ~ lists => lists.foldLeft(e1) {case (x, op ~ y) => BinOp(op, x, y) } }
}
