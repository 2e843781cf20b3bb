package verilog
import scala.util.parsing.combinator._
import scala.util.parsing.combinator.syntactical._

class NewVerilogParser extends StandardTokenParsers with ImplicitConversions {
  import ASTs._
  def sensitivity_object : Parser[AST] =
    ("posedge" ~ id) ^^ {case _ ~ n => PosEdge(Var(n.toString))} |
  ("negedge" ~ id) ^^ {case _ ~ n => NegEdge(Var(n.toString))} |
  id ^^ {case n => Var(n.toString)}

  def always_block : Parser[AST] =
    stat1

  def stat1 : Parser[AST] = 
    block1 | delay_stat | if_stat | case_stat | for_stat |
  non_blocking_assign | blocking_assign | system_task |
  assign_stat | always_stat | module_instance 

  def system_task : Parser[AST] =
    id ~ "(" ~ args ~ ")" ~ ";" ^^ {case n ~ _ ~ as ~ _ ~ _ => 
      SystemTaskFun(n.toString, as)}

  def args : Parser[List[AST]] =
    // The comma form comes first so the whole list is consumed. At least one expr is required, so
    // "()" fails.
    expr ~ "," ~ args ^^ {case e ~ _ ~ as => e :: as} | 
  expr ^^ {case e => List(e)}

  def block1 : Parser[AST] = 
    "begin" ~ opt(":" ~> id) ~ decls1 ~ rep(stat1) ~ "end" ^^
  {case _ ~ n ~ ds ~ ss ~ _ => 
    n match {
      // Declarations precede statements in the block's child list.
      case Some(n) => Block(Some(n.toString), ds ::: ss)
      case None => Block(None, ds ::: ss)
    }}

  def delay_stat : Parser[AST] =
    "#" ~ expr ~ stat1 ^^ {case _ ~ e ~ s => DelayStat(e, s)} |
  "#" ~ expr ~ ";" ^^ {case _ ~ e ~ _ => DelayStat(e, ASTNil)}

  def if_stat : Parser[AST] = 
    "if" ~ "(" ~ expr ~ ")" ~ stat1 ~ "else" ~ stat1 ^^ {case _ ~ _ ~ e ~ _ ~ s1 ~ _ ~ s2 => IfStat(e, s1, s2)} |
  "if" ~ "(" ~ expr ~ ")" ~ stat1 ^^ {case _ ~ _ ~ e ~ _ ~ s1 => IfStat(e, s1, ASTNil)}

  def case_stat : Parser[AST] =
    "case" ~ "(" ~ expr ~ ")" ~ case_body ~ "endcase" ^^
  {case _ ~ _ ~ e ~ _ ~ b ~ _ => CaseStat(e, b)}
  /**
   * Empty bodies are accepted, and "default" may repeat.
   */
  def case_body : Parser[List[AST]] = rep(case_body_stat)
  def case_body_stat : Parser[AST] =
    "default" ~ ":" ~ stat1 ^^ {case _ ~ _ ~ s => Default(s)} |
  literal ~ ":" ~ stat1 ^^ {case v ~ _ ~ s => Case(v, s)} |
  macroSymbol ~ ":" ~ stat1 ^^ {case n ~ _ ~ s => Case(Sym(n.toString), s)}

  def for_stat : Parser[AST] =
    "for" ~ "(" ~ assign_expr ~ ";" ~ expr ~ ";" ~ assign_expr ~ ")" ~ stat1 ^^
  {case _ ~ _ ~ e1 ~ _ ~ e2 ~ _ ~ e3 ~ _ ~ s => ForStat(e1, e2, e3, s)}

  def assign_expr : Parser[AST] =
    id ~ "=" ~ expr ^^ {case i ~ _ ~ e => AssignExpr(i, e)}

  def expr : Parser[AST] = expr1
  def expr1 : Parser[AST] =
    concat_expr | expr2
}
