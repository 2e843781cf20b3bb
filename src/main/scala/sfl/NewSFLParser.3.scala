package sfl

import scala.util.parsing.combinator._
import scala.util.parsing.combinator.syntactical.StandardTokenParsers
import scala.util.parsing.input._

class NewSFLParser extends StandardTokenParsers with ImplicitConversions {
  import SFLASTs._

  // TERMINAL LISTS
  def terminal_list: Parser[List[AST]] = identifier ~ rep("," ~> identifier) ^^ {
      case t ~ ts => t :: ts
  }

  // ELEMENT DEFINITIONS
  def element_definition: Parser[AST] = "instrself" ~ terminal_list ~ ";" ^^ {
      case _ ~ tl ~ _ => ElementDef("instrself",tl)
  } | "bus" ~ terminal_declarator_list ~ ";" ^^ {
      case _ ~ tl ~ _ => ElementDef("bus",tl)
  } | "sel" ~ terminal_declarator_list ~ ";" ^^ {
      case _ ~ tl ~ _ => ElementDef("sel",tl)
  } | "bus_v" ~ terminal_declarator_list ~ ";" ^^ {
      case _ ~ tl ~ _ => ElementDef("bus_v",tl)
  } | "sel_v" ~ terminal_declarator_list ~ ";" ^^ {
      case _ ~ tl ~ _ => ElementDef("sel_v",tl)
  } | "reg" ~ terminal_declarator_list ~ ";" ^^ {
      case _ ~ tl ~ _ => ElementDef("reg",tl)
  } | "reg_ws" ~ terminal_declarator_list ~ ";" ^^ {
      case  _ ~ tl ~ _ => ElementDef("reg_ws",tl)
  } | "reg_wr" ~ terminal_declarator_list ~ ";" ^^ {
      case _ ~ tl ~ _ => ElementDef("reg_wr",tl)
  } | "mem" ~ memory_declarator_list ~ ";" ^^ {
      case _ ~ tl ~ _ => ElementDef("mem",tl)
  } | identifier ~ module_list ~ ";" ^^ { 
      case id ~ ml ~ _ => Submodule(id,ml)
  }

  def memory_declarator_list: Parser[List[AST]] = memory_declarator ~ rep("," ~> memory_declarator) ^^ {
      case x ~ xs => x::xs
  }

  /**
   * The width in angle brackets is optional; without it the declaration carries None.
   */
  def memory_declarator: Parser[AST] = identifier ~ "[" ~ int_constant ~ "]" ~ opt("<" ~> int_constant <~ ">") ^^ {
      case id ~ _ ~ sz ~ _ ~ w => MemDecl(id,sz,w)
  }

  // SUBMODULES
  def module_list: Parser[List[AST]] = identifier_list

  // PARAMETER DECLARATION
  def parameter_declaration_list: Parser[List[AST]] = parameter_declaration ~ rep(parameter_declaration) ^^ {
      case d ~ ds => d::ds
  }

  /**
   * Empty parentheses are accepted and give None rather than an empty list.
   */
  def parameter_declaration: Parser[AST] = "instr_arg" ~ identifier ~ "(" ~ opt(terminal_list) ~ ")" ~ ";" ^^ {
      case _ ~ id ~ _ ~ ids ~ _ ~ _ => InstrArg(id,ids)
  }

  // IMPLEMENTATION PARAMETER DECLARATION
  def control_terminal_parameter_definition_list: Parser[List[AST]] = control_terminal_parameter_definition ~ rep(control_terminal_parameter_definition) ^^ {
      case d ~ ds => d::ds
  }
}
