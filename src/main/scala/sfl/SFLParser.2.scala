package sfl

import scala.util.parsing.combinator._

class SFLParser extends JavaTokenParsers {
  import SFLASTs._

  /**
   * parseAll fails unless the whole input is consumed, so trailing text after the last definition
   * is an error, not ignored.
   */
  def parse(in: String) = parseAll(compilation_unit, in)
  def parse(reader: java.io.Reader) = parseAll(compilation_unit, reader)

  /**
   * At least one definition is required, so empty or whitespace-only input fails.
   */
  def compilation_unit: Parser[List[AST]] =
    definition ~ rep(definition) ^^ { case d ~ ds => d::ds }

  def definition: Parser[AST] =
    module_declaration | module_definition | circuit_definition

  /**
   * Terminals must precede parameter declarations, and both may be absent.
   */
  def module_declaration: Parser[AST] =
    "declare" ~ identifier ~ "{" ~ opt(external_terminal_definition_list) ~
      opt(parameter_declaration_list) ~ "}" ^^ { case _ ~ id ~ _ ~ td ~ pd ~ _ =>
        ModuleDecl(id, td, pd) }

  def module_definition: Parser[AST] =
    "module" ~ identifier ~ module_or_circuit_body ^^ {
      case _ ~ id ~ body => ModuleDef(id, body) }

  def circuit_definition: Parser[AST] =
    "circuit" ~ identifier ~ module_or_circuit_body ^^ {
      case _ ~ id ~ body => CircuitDef(id, body) }

  /**
   * Every section is optional, but those present must come in this fixed order.
   */
  def module_or_circuit_body: Parser[AST] =
    "{" ~ opt(module_declaration_list) ~
      opt(external_terminal_definition_or_element_definition_list) ~
      opt(control_terminal_parameter_definition_list) ~
      opt(stage_and_task_parameter_definition_list) ~
      opt(common_action_definition) ~ opt(action_definition_list) ~
      opt(stage_operation_definition_list) ~ "}" ^^ {
      case _ ~ mdl ~ etdedl ~ ctpdl ~ stpdl ~ cac ~ adl ~ sodl ~ _ =>
        MCBody(mdl, etdedl, ctpdl, stpdl, cac, adl, sodl) }

  def module_declaration_list: Parser[List[AST]] =
    module_declaration ~ rep(module_declaration) ^^ { case md ~ mds => md::mds }

  def external_terminal_definition_or_element_definition_list:
    Parser[List[AST]] =
    external_terminal_definition_or_element_definition ~
    rep(external_terminal_definition_or_element_definition) ^^
    { case d ~ ds => d::ds }

  /**
   * A terminal definition is tried first; element_definition is tried only when that alternative
   * fails.
   */
  def external_terminal_definition_or_element_definition: Parser[AST] =
    (external_terminal_definition ^^ (x => x) |
     element_definition ^^ (x => x))

  def external_terminal_definition_list: Parser[List[AST]] =
    external_terminal_definition ~ rep(external_terminal_definition) ^^ {
      case d ~ ds => d::ds }

  /**
   * instrin and instrout take a terminal_list, while the other three kinds take declarators.
   */
  def external_terminal_definition: Parser[AST] =
    ("input" ~ terminal_declarator_list ~ ";" ^^
      { case _ ~ ds ~ _ => TerminalDef("input", ds) } |
    "output" ~ terminal_declarator_list ~ ";" ^^
      { case _ ~ ds ~ _ => TerminalDef("output", ds) } |
    "bidirect" ~ terminal_declarator_list ~ ";" ^^
      { case _ ~ ds ~ _ => TerminalDef("bidirect", ds) } |
    "instrin" ~ terminal_list ~ ";" ^^
      { case _ ~ ts ~ _ => TerminalDef("instrin", ts) } |
    "instrout" ~ terminal_list ~ ";" ^^
      { case _ ~ ts ~ _ => TerminalDef("instrout", ts) })

}
