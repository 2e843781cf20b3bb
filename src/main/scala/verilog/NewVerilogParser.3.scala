package verilog

import scala.util.parsing.combinator._
import scala.util.parsing.combinator.syntactical.StandardTokenParsers

import ASTs._

class NewVerilogParser extends StandardTokenParsers with ImplicitConversions {

  /**
   * Declarations yield ASTNil, so the declared name never reaches the tree.
   */
  def wire_or_reg_decl: Parser[AST] = (
    "wire"~id~";" ^^ { case _~_~_ => ASTNil}
  | "reg"~id~";" ^^ { case _~_~_ => ASTNil}
  )

  def stats: Parser[List[AST]] = rep(stat)

  def stat: Parser[AST] = (
    generate_stat
  | assign_stat
  | initial_stat
  | always_stat
  | function_def
  | if_stat
  | for_stat
  | module_instance
  )

  def generate_stat: Parser[AST] = (
    "generate"~decl_part~stats~"endgenerate" ^^ {
    // Declarations come before the statements in one list.
    case _~ds~ss~_ => Generate(ds:::ss)}
  )

  /**
   * Both forms begin with an id; the first fails at "#", and the parser then retries with the
   * parameterised form.
   */
  def module_instance: Parser[AST] = (
    id~id~"("~ports~")"~";" ^^
    { case mn~in~_~ps~_~_ => ModuleInstance(mn, None, in, ps)}
  | id~"#"~"("~params~")"~id~"("~ports~")"~";" ^^
    { case mn~_~_~pp~_~in~_~ps~_~_ => ModuleInstance(mn, Some(pp), in, ps)}
  )

  def params: Parser[List[AST]] = repsep(param, ",")

  def param: Parser[AST] = (
    "."~id~"("~expr~")" ^^ { case _~n~_~e~_ => Param(n, e)}
  | expr
  )

  def ports: Parser[List[AST]] = repsep(port, ",")
  def port: Parser[AST] = (
    "."~id~"("~net~")" ^^ { case _~n1~_~n2~_ => Port(n1, n2)}
  | net
  )

  /**
   * The indexed form must stay first: `|` keeps the first success, so a bare id would match alone
   * and leave "[" unparsed.
   */
  def net: Parser[AST] = (
    id~"["~expr~"]" ^^ { case i~_~e~_ => Bit(Var(i.toString), e)}
  | id ^^ { case i => Var(i.toString)}
  )

  def assign_stat: Parser[AST] = (
    "assign"~id~"="~expr~";" ^^ {
    case _~i~_~e~_ => Assign(Var(i.toString), e)}
  | "assign"~id~"["~expr~"]"~"="~expr~";" ^^ {
    case _~i~_~e1~_~_~e2~_ => Assign(Bit(Var(i.toString), e1), e2)}
  )

  def non_blocking_assign: Parser[AST] = (
    concat_expr~"<="~expr~";" ^^ { case l~_~e~_ => NBAssign(l, e)}
  | id~"<="~expr~";" ^^ { case i~_~e~_ => NBAssign(Var(i), e)}
  | id~"["~expr~"]"~"<="~expr~";" ^^
    { case i~_~e1~_~_~e2~_ => NBAssign(ARef(i, e1), e2)}
  )
}
