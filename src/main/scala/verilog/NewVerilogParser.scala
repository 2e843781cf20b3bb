package verilog

import scala.util.parsing.combinator._
import scala.util.parsing.combinator.syntactical._
import scala.util.parsing.input.StreamReader
import java.io.Reader

class NewVerilogParser extends StandardTokenParsers with ImplicitConversions {
  import ASTs._

  override val lexical = new VLexical
  lexical.delimiters ++=
  Set(";", ",", "(", ")", "=", "#",
       "[", "]", ":", ".", "=", "<=", "@", "*", "?",
       "{", "}",
       "~&", "~|", "~^", "|", "||", "&", "&&", "^", "'",
       "===", "!==", "==", "!=",
       "<=", "<", "<=", ">", ">=", "<<", ">>", "<<<", ">>>",
       "+", "-", "/", "%", "**",
       "!", "~")

  // Every literal string used in the grammar must be in reserved or delimiters, or the lexer never
  // emits a token that the implicit keyword parser can match.
  lexical.reserved ++=
  Set("module", "endmodule", "parameter", "input", "output", "inout",
       "reg", "wire", "integer", "genvar", "generate", "endgenerate", "assign",
       "function", "endfunction", "initial", "always",
       "repeat", "posedge", "negedge", "begin", "end", "or",
       "if", "else", "case", "endcase", "default",
       "for", "`define")

  // parser built at construction time; its result is discarded
  id ~ ";" ^^ { case n ~ _ => SystemTaskFun0(n.toString) }

  def parse(in: Reader): Either[String, List[AST]] = {
    val reader = new CommentSkipReader(in)
    // phrase makes any unconsumed trailing input a failure instead of ignoring it.
    phrase(top)(new lexical.Scanner(StreamReader(reader))) match {
      case Success(v, _) => Right(v)
      case e: NoSuccess => Left("parse error: " + e.msg)
    }
  }

  ////////////////////////////////////////////////////////////////////////
  // 3. modules and ports

  def top: Parser[List[AST]] = def1 ~ rep(def1) ^^ { case d ~ ds => d :: ds }
  /**
   * top needs at least one definition, so empty input yields Left.
   */
  def def1: Parser[AST] = module_def | constant_def
  def constant_def: Parser[AST] =
    "`define" ~ id ~ literal ^^ { case _ ~ n ~ cst => new Define(n, cst) }

  // 3.1 modules
  def module_def: Parser[AST] =
    ( "module" ~ module_name ~ opt(parameter_part) ~ "(" ~ (inout_decls | portlist) ~ ")" ~ ";" ~
      module_body ~ "endmodule" ^^ { case _ ~ n ~ p ~ _ ~ ds ~ _ ~ _ ~ bd ~ _ =>
        // A parenthesised list gives Some, even "()" giving Some(Nil); no parentheses gives None.
        ModuleDef(n, Some(ds), p, bd) }
    | "module" ~ module_name ~ ";" ~
      module_body ~ "endmodule" ^^ { case _ ~ n ~ _ ~ bd ~ _ =>
        ModuleDef(n, None, None, bd) } )
  def module_name: Parser[String] = id
  // A.1.3 Module Parameters, Ports, and Instantiations

  def parameter_part: Parser[List[AST]] =
    "#" ~ "(" ~ repsep(parameter_decl, ",") ~ ")" ^^ { case _ ~ _ ~ ps ~ _ => ps }
  def parameter_decl: Parser[AST] =
    "parameter" ~ id ~ "=" ~ expr ^^ { case _ ~ i ~ _ ~ e => ParamDecl(i, e) }

  // 3.2 ports
  def portlist: Parser[List[AST]] = repsep(port1, ",")
  def port1: Parser[AST] =
    id ^^ { case s => Var(s) }

  // 3.3 module items
  def inout_decls: Parser[List[AST]] =
    // module_def tries this before portlist: portlist succeeds empty on "input", and a later ")"
    // failure would not retry the alternative.
    inout_decl ~ rep("," ~> inout_decl) ^^ { case d1 ~ lists => d1 :: lists }
  /**
   * Input takes several names, output exactly one; a comma before a keyword ends the input name
   * list.
   */
  def inout_decl: Parser[AST] =
    ("input" ~ opt("reg" | "wire") ~ opt(width_part) ~ rep1sep(id, ",") ^^
      { case _ ~ rw ~ w ~ is => PortDecl("input", is, w, rw) } |
     ("output" ~ opt("reg" | "wire") ~ opt(width_part) ~ id ^^
      { case _ ~ rw ~ w ~ i => PortDecl("output", List(i), w, rw) }))

  def module_body: Parser[List[AST]] =
    ( decl_part ~ stats ^^ { case ds ~ ss => ds ::: ss }
    | wire_or_reg_decls ~ stats ^^ { case ds ~ ss => ds ::: ss } )

  def decl_part: Parser[List[AST]] =
    rep( port_decl
       | net_decl
       | reg_decl
       | param_decl
       | var_decl )

  def decls1 =
    rep(net_decl | reg_decl | param_decl | var_decl)

  def port_decl: Parser[AST]  = (input_port_decl | output_port_decl)

  def input_port_decls: Parser[List[AST]] = rep(input_port_decl)

}
