package verilog

import scala.util.parsing.combinator._

class VerilogParser extends JavaTokenParsers {
	import ASTs._

	/**
	 * The list forms come first. On input like "reg [7:0] mem [0:3];" they fail at the "[" after
	 * the name and backtrack, so the array forms get tried.
	 */
	def reg_decl: Parser[AST] = 
		"reg" ~ width_part ~ repsep(id, ",") ~ ";" ^^ {
			// repsep also accepts zero names, so "reg;" yields RegDecl with an empty list.
			case _ ~ w ~ ids ~ _ => RegDecl(ids, Some(w))
		} | 
		"reg" ~ repsep(id, ",") ~ ";" ^^ {
			case _ ~ ids ~ _ => RegDecl(ids, None)
		} |
		"reg" ~ width_part ~ id ~ size_part ~ ";" ^^ {
			case _ ~ w ~ i ~ s ~ _ => RegArrayDecl(i,s,Some(w))
		} | 
		"reg" ~ id ~ size_part ~ ";" ^^ {
			case _ ~ i ~ s ~ _ => RegArrayDecl(i,s,None)
		} 

	def size_part: Parser[ArrayRange]  = 
		"[" ~ expr ~ ":" ~ expr ~ "]" ^^ {
			case _ ~ e1 ~ _ ~ e2 ~ _ => ArrayRange(e1,e2)
		}

	def param_decl: Parser[AST] =
		"parameter" ~ id ~ "=" ~ expr ~ ";" ^^ {
			case _ ~ i ~ _ ~ e ~ _ => ParamDecl(i, e)
		}

	def var_decl: Parser[AST] = 
		"integer" ~ id ~ ";" ^^ {
			case _ ~ i ~ _ => VarDecl("inetger",i)
		} | 
		"genvar" ~ id ~ ";" ^^ {
			case _ ~ i ~ _ => VarDecl("genvar",i)
		} 

	def wire_or_reg_decls: Parser[List[AST]] = rep(wire_or_reg_decl)

	def wire_or_reg_decl: Parser[AST] = 
		"wire" ~ id ~ ";" ^^{
			case _ ~ _ ~ _ => ASTNil
		} |
		"reg" ~ id ~ ";" ^^{
			case _ ~ _ ~ _ => ASTNil
		}

	def stats: Parser[List[AST]] = rep(stat)
	def stat: Parser[AST] =
		generate_stat |
		assign_stat |
		initial_stat |
		always_stat |
		function_def |
		if_stat |
		for_stat |
		module_instance

	def generate_stat: Parser[AST] = 
		"generate" ~ decl_part ~ stats ~ "endgenerate" ^^ {
			// Declarations are placed ahead of statements in the Generate body, whatever their
			// order in the source.
			case _ ~ ds ~ ss ~ _ => Generate(ds ::: ss)
		} 

	def module_instance: Parser[AST] = 
		// A "#" after the module name fails here and falls through to the parameterised form.
		id ~ id ~ "(" ~ ports ~ ")" ~ ";" ^^ {
			case mn ~ in ~ _ ~ ps ~ _ ~ _ => ModuleInstance(mn, None, in, ps)
		} |
		id ~ "#" ~ "(" ~ params ~ ")" ~ id ~ "(" ~ ports ~ ")" ~ ";" ^^ {
			case mn ~ _ ~ _ ~ pp ~ _ ~ in ~ _ ~ ps ~ _ ~ _ => ModuleInstance(mn, Some(pp), in, ps)
		}  

	def params = repsep(param, ",")

	def param: Parser[AST] = 
		"." ~ id ~ "(" ~ expr ~ ")" ^^ {
			case _ ~ n1 ~ _ ~ e1 ~ _ => Param(n1, e1)
		} |
		expr

	def ports = repsep(port, ",")

	def port: Parser[AST] = 
		"." ~ id ~ "(" ~ net ~ ")" ^^ {
			case _ ~ n1 ~ _ ~ n2 ~ _ => Port(n1, n2)
		} |
		net

}
