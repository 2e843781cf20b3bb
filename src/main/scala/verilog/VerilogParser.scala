package verilog
import scala.util.parsing.combinator._

class VerilogParser extends JavaTokenParsers {
  /**
   * Alternatives are tried in order, so bare num must stay last; placed earlier it would match
   * only the width and leave the quote unparsed. Unsized literals get their width from getWidth on
   * the digits and radix.
   */
  def literal: Parser[ASTs.AST] = "'" ~ ("b" | "B") ~ binnum2 ^^ { case _ ~ _ ~ n => ASTs.Lit(getWidth(n, 2), n, 2) } |
    "'" ~ ("o" | "O") ~ binnum2 ^^ { case _ ~ _ ~ n => ASTs.Lit(getWidth(n, 8), n, 8) } |
    "'" ~ ("h" | "H") ~ binnum2 ^^ { case _ ~ _ ~ n => ASTs.Lit(getWidth(n, 16), n, 16) } |
    num ~ "'" ~ ("b" | "B") ~ binnum2 ^^ { case w ~ _ ~ _ ~ n => ASTs.Lit(w.intValue, n, 2) } |
    num ~ "'" ~ ("o" | "O") ~ octnum ^^ { case w ~ _ ~ _ ~ n => ASTs.Lit(w.intValue, n, 8) } |
    num ~ "'" ~ ("h" | "H") ~ hexnum ^^ { case w ~ _ ~ _ ~ n => ASTs.Lit(w.intValue, n, 16)} |
    num ~ "'" ~ ("d" | "D") ~ num ^^ { case w ~ _ ~ _ ~ n => ASTs.Lit(w.intValue, n, 10) } |
    num ^^ {case n => n}

  /**
   * At least one definition is required, so empty input fails.
   */
  def top: Parser[List[ASTs.AST]] = def1 ~ rep(def1) ^^ { case d ~ ds => d :: ds }

  def def1: Parser[ASTs.AST] = module_def | constant_def

  def constant_def: Parser[ASTs.AST] = "`define" ~ id ~ literal ^^ { case _ ~ name ~ cst => ASTs.Define(name, cst) }

  /**
   * A module with no parenthesised header takes the second form, recording neither ports nor
   * parameters.
   */
  def module_def: Parser[ASTs.AST] = "module" ~ module_name ~ opt(parameter_part) ~ "(" ~ (inout_decls | portlist) ~
    ")" ~ ";" ~ module_body ~ "endmodule" ^^ {
    case _ ~ n ~ p ~ _ ~ ds ~ _ ~ _ ~ bd ~ _ => ASTs.ModuleDef(n, Some(ds), p, bd)
  } | "module" ~ module_name ~ ";" ~ module_body ~ "endmodule" ^^ {
    case _ ~ n ~ _ ~ bd ~ _ => ASTs.ModuleDef(n, None, None, bd)
  }
  def module_name: Parser[String] = id

  def parameter_part: Parser[List[ASTs.AST]] = "#" ~ "(" ~ repsep(parameter_decl, ",") ~ ")" ^^ { case _ ~ _ ~ ps ~ _ => ps }

  def parse(in: String) = {
    parseAll(top, in)
  }

  def parse(in: java.io.Reader) = {
    parseAll(top, new CommentSkipReader(in))
  }

}
