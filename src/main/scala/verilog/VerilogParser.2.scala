package verilog
import scala.util.parsing.combinator._

class VerilogParser extends JavaTokenParsers{
  import ASTs._

  def parameter_decl:Parser[AST] = "parameter"~id~"="~expr ^^  { 
    // The sequence nests left, so p._1._1._2 is the id and p._2 is the value expression after "=".
    case p => val name  = p._1._1._2
              val end =   p._2
              ParamDecl(name, end) }

  def portlist: Parser[List[AST]] = repsep(port1, ",")

  def port1: Parser[AST] = id ^^ (s => Var(s.toString))

  def inout_decls: Parser[List[AST]] =
    inout_decl ~ rep("," ~> inout_decl) ^^ { case d1 ~ ds => d1 :: ds }

  /**
   * Each entry names exactly one port, wrapped in a one-element list.
   */
  def inout_decl: Parser[AST] =
    "input" ~ opt("reg" | "wire") ~ opt(width_part) ~ id ^^
      { case _ ~ rw ~ w ~ i => PortDecl("input", List(i.toString), w, rw) } |
    "output" ~ opt("reg" | "wire") ~ opt(width_part) ~ id ^^
      { case _ ~ rw ~ w ~ i => PortDecl("output", List(i.toString), w, rw) }

  // declarations come first in the resulting list, followed by the statements
  def module_body: Parser[List[AST]] = 
    // rep in decl_part matches zero declarations, so the second alternative is tried only when
    // stats fails after the first one.
    decl_part~stats ^^ {case ds~ss=>ds:::ss}  |
    wire_or_reg_decls~stats ^^ {case ds~ss=>ds:::ss}

  def decl_part: Parser[List[AST]] = rep(port_decl|net_decl|reg_decl|param_decl|var_decl)
  def decls1: Parser[List[AST]] = rep(net_decl|reg_decl|param_decl|var_decl)

  def port_decl: Parser[AST] = input_port_decl | output_port_decl

  def input_port_decls: Parser[List[AST]] = rep(input_port_decl)

  /**
   * The width form is tried first. A bare "input;" parses as a PortDecl with an empty name list.
   */
  def input_port_decl: Parser[AST] =
    "input" ~ width_part ~ repsep(id, ",") ~ ";" ^^
      { case _ ~ w ~ is ~ _ => PortDecl("input", is, Some(w), None) } |
    "input" ~ repsep(id, ",") ~ ";" ^^
      { case _ ~ is ~ _ => PortDecl("input", is, None, None) }

  def output_port_decl: Parser[AST] =
    "output" ~ width_part ~ repsep(id, ",") ~ ";" ^^
      { case _ ~ w ~ is ~ _ => PortDecl("output", is, Some(w), None) } |
    "output" ~ repsep(id, ",") ~ ";" ^^
      { case _ ~ is ~ _ => PortDecl("output", is, None, None) }

  def width_part: Parser[Width] =
    "[" ~ expr ~ ":" ~ expr ~ "]" ^^ { case _ ~ e1 ~ _ ~ e2 ~ _ => Width(e1, e2) }

  def net_decl: Parser[AST] =
    "wire" ~ width_part ~ repsep(id, ",") ~ ";" ^^
      { case _ ~ w ~ is ~ _ => NetDecl(is, Some(w)) } |
    "wire" ~ repsep(id, ",") ~ ";" ^^
      { case _ ~ is ~ _ => NetDecl(is, None) }
}
