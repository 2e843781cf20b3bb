package verilog
import scala.util.parsing.combinator.syntactical.StandardTokenParsers
import scala.util.parsing.combinator._

import ASTs._

class NewVerilogParser extends StandardTokenParsers with ImplicitConversions {

	/**
	 * The ranged form is tried first and backtracks to the plain form when no [ follows input.
	 */
	def input_port_decl: Parser[AST] = ("input" ~ width_part ~ repsep(id, ",") ~ ";" ) ^^ {case _ ~ w ~ ids ~ _ => PortDecl("input", ids, Some(w), None) } |
									   ("input" ~ repsep(id, ",") ~ ";" ) ^^ {case _ ~ ids ~ _ => PortDecl("input", ids, None, None) }
									   
	def output_port_decl: Parser[AST] = ("output" ~ width_part ~ repsep(id, ",") ~ ";" ) ^^ {case _ ~ w ~ ids ~ _ => PortDecl("output", ids, Some(w), None) } |
									    ("output" ~ repsep(id, ",") ~ ";" ) ^^ {case _ ~ ids ~ _ => PortDecl("output", ids, None, None) }
									   
	def width_part: Parser[Width] = "[" ~ expr ~ ":" ~ expr ~ "]" ^^ {case _ ~ e1 ~ _ ~ e2 ~ _ => Width(e1, e2) }
									
	def net_decl: Parser[AST] = ("wire" ~ width_part  ~ repsep(id, ",") ~ ";") ^^ {case _~ w ~ ids ~ _ => NetDecl(ids, Some(w)) } |
							    ("wire" ~ repsep(id, ",") ~ ";") ^^ {case _~  ids ~ _ => NetDecl(ids, None) }
									 
	/**
	 * Alternatives are tried in order: reg [7:0] mem [0:3]; fails the scalar forms at the second [
	 * and falls through to the array forms. repsep accepts zero names, so reg; gives an empty
	 * RegDecl.
	 */
	def reg_decl: Parser[AST] = ("reg" ~ width_part  ~ repsep(id, ",") ~ ";") ^^ {case _ ~ w ~ ids ~ _ => RegDecl(ids, Some(w)) } |
							    ("reg" ~ repsep(id, ",") ~ ";") ^^ {case _ ~ ids ~ _ => RegDecl(ids, None) } |
							    ("reg" ~ width_part ~ id ~ size_part ~ ";") ^^ {case _ ~ w ~ id ~ s ~ _ => RegArrayDecl(id, s, Some(w)) } |
							    ("reg" ~ id ~ size_part ~ ";") ^^ {case _ ~  id ~ s ~ _ => RegArrayDecl(id, s, None) }
	
	def size_part: Parser[ArrayRange] = "[" ~ expr ~ ":" ~ expr ~ "]" ^^ {case _ ~ e1 ~ _ ~ e2 ~ _ => ArrayRange(e1, e2) }

	def param_decl: Parser[AST] = ("parameter" ~ id ~ "=" ~ expr ~ ";") ^^ {case _ ~ id ~ _ ~ v ~ _ => ParamDecl(id, v) }
	
	def var_decl: Parser[AST] = "integer" ~ id ~ ";" ^^ { case _ ~ v ~ _ => VarDecl( "inetger", v) } |
								"genvar" ~ id ~ ";" ^^ { case _ ~ v ~ _ => VarDecl( "genvar", v ) }
	
	/**
	 * Succeeds with an empty list when no declaration matches.
	 */
	def wire_or_reg_decls:Parser[List[AST]]=rep(wire_or_reg_decl)
}
