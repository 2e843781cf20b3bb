package verilog

import ASTs._
import scala.util.parsing.combinator._

class VerilogParser extends JavaTokenParsers {

  def min_typ_max_constant_expr : Parser[AST] =
    (constant_expr ~ ":" ~ constant_expr ~ ":" ~ constant_expr ^^ {case e1~_~e2~_~e3 => MinTypMax(e1, e2, e3)})

  def event_control : Parser[AST] =
    "@" ~ id ^^ {case _~i => At(Var(i.toString))} | 
  "@" ~ "*" ^^ {case _ => At(ASTStar)} |
  "@" ~ "(" ~ "*" ~ ")" ^^ {case _ => At(ASTStar)} |
  "@" ~ "(" ~ event_expr ~ ")" ^^ {case _~_~e~_ => At(e)}

  def event_expr : Parser[AST] =
    // Folds left and keeps each separator as the operator: "a or b, c" becomes BinOp(",",
    // BinOp("or", a, b), c).
    event_expr1 ~ rep(("or" | ",") ~ event_expr1) ^^
    {case e1~lists => (e1 /: lists) {
      case (x, op~e) => BinOp(op, x, e)}}

  def event_expr1 : Parser[AST] =
      "posedge"~id ^^ {case _~e => PosEdge(Var(e.toString))} |
      "negedge"~id ^^ {case _~e => NegEdge(Var(e.toString))} |
      id ^^ {case i => Var(i.toString)}

  def sensitivity_list: Parser[List[AST]] = repsep(sensitivity_object, "or")
  def sensitivity_object: Parser[AST] =
      "posedge"~id ^^ {case _~name => PosEdge(Var(name.toString))} |
      "negedge"~id ^^ {case _~name => NegEdge(Var(name.toString))} |
      id ^^ {case name => Var(name.toString)}

  def always_block : Parser[AST] = stat1

  def stat1 : Parser[AST] = block1 | delay_stat | if_stat | case_stat | for_stat | non_blocking_assign | blocking_assign | system_task | assign_stat | always_stat | module_instance

  def system_task : Parser[AST] =
    "$"~id~";" ^^ {case _~n~_ => SystemTaskFun0("$" + n.toString)} |
    "$"~id~"("~args~")"~";" ^^ {case _~n~_~as~_~_ => SystemTaskFun("$" + n.toString, as)}

  def args : Parser[List[AST]] =
    // Needs at least one expression, so "$f()" fails here.
    expr~","~args  ^^ {case e~_~as => e :: as} |
    expr ^^ {case x => List(x)}

  def block1 : Parser[AST] =
    "begin" ~ opt(":" ~> id) ~ decls1 ~ rep(stat1) ~ "end" ^^
    {case _ ~ n ~ ds ~ ss ~ _ =>
      val body = ds ::: ss
      n match {
        case Some(s) => Block(Some(s.toString), body)
        case None => Block(None, body)
      }}

  /**
   * "#5;" fails the first branch at ";" and yields DelayStat with ASTNil.
   */
  def delay_stat : Parser[AST] =
    "#"~expr~stat1 ^^ {case _~e~s => DelayStat(e, s)} |
  "#"~expr~";" ^^ {case _~e~_ => DelayStat(e, ASTNil)}

  /**
   * The form with else is tried first, so an else always binds to the nearest open if; the plain
   * form would match first and leave the else unparsed.
   */
  def if_stat : Parser[AST] =
    "if" ~ "(" ~ expr ~ ")" ~ stat1 ~ "else" ~ stat1 ^^
  {case _~_~e~_~s1~_~s2 => IfStat(e, s1, s2)} |
  "if" ~ "(" ~ expr ~ ")" ~ stat1 ^^ {case _~_~e~_~s1 => IfStat(e, s1, ASTNil)}

}
