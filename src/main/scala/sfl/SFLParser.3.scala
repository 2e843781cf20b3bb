package sfl

import scala.util.parsing.combinator.JavaTokenParsers

import SFLASTs._

class SFLParser extends JavaTokenParsers {
  def terminal_declarator_list: Parser[List[AST]] ={
    terminal_declarator~rep(","~>terminal_declarator) ^^ {
      case t~ts => t::ts
    }
  }
  def terminal_declarator: Parser[AST] = {
    // The width in angle brackets is optional, so n is None when it is omitted.
    identifier~opt("<"~>int_constant<~">") ^^ {
      case id~n => Terminal(id,n)
    }
  }

  def terminal_list: Parser[List[AST]] = {
    identifier~rep(","~>identifier) ^^ {
      case t~ts => t::ts
    }
  }

  /**
   * Alternatives are tried in order, so the catch-all identifier case stays last and each keyword
   * line reaches its own branch first.
   */
  def element_definition: Parser[AST] = {
     "instrself"~terminal_list~";" ^^ { case _~ts~_ => ElementDef("instrself",ts) } |
     "bus"~terminal_declarator_list~";" ^^ { case _~ts~_ => ElementDef("bus",ts) } |
     "sel"~terminal_declarator_list~";" ^^ { case _~ts~_ => ElementDef("sel",ts) } |
     "bus_v"~terminal_declarator_list~";" ^^ { case _~ts~_ => ElementDef("bus_v",ts) } |
     "sel_v"~terminal_declarator_list~";" ^^ { case _~ts~_ => ElementDef("sel_v",ts) } |
     "reg"~terminal_declarator_list~";" ^^ { case _~ts~_ => ElementDef("reg",ts) } |
     "reg_ws"~terminal_declarator_list~";" ^^ { case _~ts~_ => ElementDef("reg_ws",ts) } |
     "reg_wr"~terminal_declarator_list~";" ^^ { case _~ts~_ => ElementDef("reg_wr",ts) } |
     "mem"~memory_declarator_list~";" ^^ { case _~ts~_ => ElementDef("mem",ts) } |
     identifier~module_list~";" ^^ { case id~ms~_ => Submodule(id,ms) }
  }

  def memory_declarator_list: Parser[List[AST]] = {
    memory_declarator~rep(","~>memory_declarator) ^^ {
      case d~ds => d::ds
    }
  }
  def memory_declarator: Parser[AST] = {
    // The bracketed size is required and the angle-bracket width is optional.
    identifier~"["~int_constant~"]"~opt("<"~>int_constant<~">") ^^ {
      case id~_~sz~_~w => MemDecl(id,sz,w)
    }
  }
  def module_list : Parser[List[AST]] = {
    identifier_list
  }
  def parameter_declaration_list: Parser[List[AST]] = {
    // Needs at least one declaration; an empty sequence fails to parse.
    parameter_declaration~(rep(parameter_declaration)) ^^ {
      case d~ds => d::ds
    }
  }
  /**
   * Empty parentheses are allowed, giving InstrArg with None.
   */
  def parameter_declaration: Parser[AST] = {
    "instr_arg"~identifier~"("~opt(terminal_list)~")"~";" ^^ {
      case _~id~_~ids~_~_ => InstrArg(id,ids)
    }
  }
  def control_terminal_parameter_definition_list: Parser[List[AST]] = {
    control_terminal_parameter_definition~rep(control_terminal_parameter_definition) ^^ {
      case d~ds => d::ds
    }
  }
}
