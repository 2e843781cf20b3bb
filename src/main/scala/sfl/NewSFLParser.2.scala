package sfl

import scala.util.parsing.combinator.syntactical._
import scala.util.parsing.combinator.ImplicitConversions
import scala.util.parsing.input.StreamReader
import scala.util.parsing.input.CharArrayReader
import java.io.Reader
import verilog.CommentSkipReader

class NewSFLParser
  extends StandardTokenParsers with ImplicitConversions
{
  override val lexical = new SLexical

  def parse(in : Reader) : Either[String, List[SFLASTs.AST]] = {
    val cin = new CommentSkipReader(in)
    val input = StreamReader(cin)
    val tokens = new lexical.Scanner(input)
    // phrase fails unless every token is consumed, so trailing input is an error. Only the message
    // is kept, not the position.
    phrase(compilation_unit )(tokens) match {
      case Success(ast, _) =>
        return Right(ast)
      case e: NoSuccess =>
        return Left("parse error: " + e.msg)
    }
  }

  /**
   * This overload reads the string directly, without the CommentSkipReader used by the Reader
   * overload.
   */
  def parse(in : String) : Either[String, List[SFLASTs.AST]] = {
    val cin = new CharArrayReader(in.toCharArray())
    val tokens = new lexical.Scanner(cin)
    phrase(compilation_unit )(tokens) match {
      case Success(ast, _) =>
        return Right(ast)
      case e: NoSuccess =>
        return Left("parse error: " + e.msg)
    }
  }
  
  /**
   * At least one definition is required, so empty input is a parse error.
   */
  def compilation_unit : Parser[List[SFLASTs.AST]] = (
    definition ~ rep(definition) ^^
    { case d ~ ds => d :: ds }
  )
  
  def definition : Parser[SFLASTs.AST] = (
      module_declaration
    | module_definition
    | circuit_definition
  )

  // module declaration
  
  def module_declaration : Parser[SFLASTs.AST] = (
      "declare" ~ identifier ~ "{" ~ opt(external_terminal_definition_list) ~ opt(parameter_declaration_list) ~ "}" ^^
      { case _ ~ id ~ _ ~ td ~ pd ~ _ =>
          SFLASTs.ModuleDecl(id, td, pd) }
  )
  
  // module definition
  
  def module_definition : Parser[SFLASTs.AST] = (
    "module" ~ identifier ~ module_or_circuit_body ^^
    { case _ ~ id ~ body => SFLASTs.ModuleDef(id, body) }
  )
  
  def circuit_definition : Parser[SFLASTs.AST] = (
    "circuit" ~ identifier ~ module_or_circuit_body ^^
    { case _ ~ id ~ body => SFLASTs.CircuitDef(id, body) }
  )
  
  /**
   * Each section is optional, but present sections must appear in this fixed order.
   */
  def module_or_circuit_body : Parser[SFLASTs.AST] = (
    "{" ~ opt(module_declaration_list) ~ opt(external_terminal_definition_or_element_definition_list) ~
    opt(control_terminal_parameter_definition_list) ~ opt(stage_and_task_parameter_definition_list) ~
    opt(common_action_definition) ~ opt(action_definition_list) ~ opt(stage_operation_definition_list) ~ "}" ^^
    { case _ ~ mdl ~ etdedl ~ ctpdl ~ stpdl ~ cac ~ adl ~ sodl ~ _ =>
      SFLASTs.MCBody(mdl, etdedl, ctpdl, stpdl, cac, adl, sodl) }
  )

  def module_declaration_list : Parser[List[SFLASTs.AST]] = (
      module_declaration ~ rep(module_declaration) ^^
      { case d ~ ds => d :: ds }
  )
  
  def external_terminal_definition_or_element_definition_list :
  Parser[List[SFLASTs.AST]] = (
    external_terminal_definition_or_element_definition ~
    rep(external_terminal_definition_or_element_definition) ^^
    { case d ~ ds => d :: ds }
  )
  
  def external_terminal_definition_or_element_definition :
  Parser[SFLASTs.AST] = (
      external_terminal_definition ^^ { case x => x }
    | element_definition ^^ { case x => x }
  )

  def external_terminal_definition_list :
  Parser[List[SFLASTs.AST]] = (
      external_terminal_definition ~ rep(external_terminal_definition) ^^
      { case d ~ ds => d :: ds }
  )
  
  /**
   * instrin and instrout take a terminal_list, so the "<n>" suffix is not accepted on them.
   */
  def external_terminal_definition : Parser[SFLASTs.AST] = (
      "input" ~ terminal_declarator_list ~ ";" ^^
      { case _ ~ ds ~ _ => SFLASTs.TerminalDef("input", ds) }
    | "output" ~ terminal_declarator_list ~ ";" ^^
      { case _ ~ ds ~ _ => SFLASTs.TerminalDef("output", ds) }
    | "bidirect" ~ terminal_declarator_list ~ ";" ^^
      { case _ ~ ds ~ _ => SFLASTs.TerminalDef("bidirect", ds) }
    | "instrin" ~ terminal_list ~ ";" ^^
      { case _ ~ ts ~ _ => SFLASTs.TerminalDef("instrin", ts) }
    | "instrout" ~ terminal_list ~ ";" ^^
      { case _ ~ ts ~ _ => SFLASTs.TerminalDef("instrout", ts) }
  )
  
  def terminal_declarator_list : Parser[List[SFLASTs.AST]] = (
      terminal_declarator ~ rep("," ~> terminal_declarator) ^^
      { case t ~ ts => t :: ts }
  )
  
  /**
   * "data<8>" gives Terminal with id "data" and Some of the constant; a bare "data" gives None.
   */
  def terminal_declarator : Parser[SFLASTs.AST] = (
    identifier ~ opt("<" ~> int_constant <~ ">") ^^
    { case id ~ n => SFLASTs.Terminal(id, n) }
  )

  // These statements run during construction, after lexical is assigned above, so they must stay
  // below it. The lexer matches longer delimiters first, so ":=" wins over ":" and ">>" over ">".
  // "<" and ">" are needed for the constant after a terminal name.
  lexical.delimiters ++= Set(";", ",", "(", ")", "=", ":=",
      "[", "]", ":", ".", "{", "}", "||", "|", "@", "&",
      "+", ">>", "<<", "==", "^",
      "/|", "/@", "/&", "/", "\\",
      "#", "<", ">")
  // Reserved words lex as keywords, so an identifier spelled like one of these will not parse.
  lexical.reserved ++= Set("module", "circuit", "declare",
      "input", "output", "bidirect", "instrin", "instrout",
      "instrself", "instr_arg",
      "bus", "sel", "bus_v", "sel_v",
      "reg", "reg_ws", "reg_wr", "mem",
      "stage", "stage_name", "task", "segment",
      "state", "state_name", "first_state",
      "segment_name", "instruct",
      "par", "alt", "any", "if", "else",
      "goto", "call", "return",
      "generate",
      "relay", "finish"
  )
}
