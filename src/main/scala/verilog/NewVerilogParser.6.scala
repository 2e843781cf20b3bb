package verilog

import scala.util.parsing.combinator.ImplicitConversions
import scala.util.parsing.combinator.syntactical._
import verilog.ASTs._

/**
 * Each level parses its operands with the next level down, so later rules bind tighter: & groups
 * before ^ and ^~, which group before |.
 */
class NewVerilogParser extends StandardTokenParsers with ImplicitConversions {

  // conditional expression: cond ? e2 : e3
  def expr2: Parser[AST] =  logicalor_expr ~ opt("?" ~ expr ~ ":" ~ expr) ^^ {
    // Without "?", the operand passes through with no CondExpr wrapper.
    case e1 ~ None => e1
    case e1 ~ Some(_ ~ e2 ~ _ ~ e3) => CondExpr(e1, e2, e3)
  }
  
  // replication {n{e}} or concatenation of two expressions {e1, e2}
  def concat_expr: Parser[AST] = 
    "{" ~ num ~ "{" ~ expr ~ "}" ~ "}" ^^ { case _ ~ n ~ _ ~ e ~ _ ~ _ => ConcatExpr2(n, e) } | 
    "{" ~ expr ~ "," ~ expr ~ "}" ^^ { case _ ~ e1 ~ _ ~ e2 ~ _ => ConcatExpr(List(e1, e2)) }
    
  def logicalor_expr: Parser[AST] = logicaland_expr ~ rep("||" ~ logicaland_expr) ^^ {
    // Folding left makes the operator left-associative: a || b || c becomes BinOp("||",
    // BinOp("||", a, b), c). With no repetitions, the operand is returned unwrapped.
    case e1 ~ lists => (e1 /: lists) { case (x, op ~ e) => BinOp(op, x, e)}
  }
  
  def logicaland_expr: Parser[AST] = bitor_expr ~ rep("&&" ~ bitor_expr) ^^ {
    case e1 ~ lists => (e1 /: lists) { case (x, op ~ e) => BinOp(op, x, e)}
  }
    
  def bitor_expr: Parser[AST] = bitexor_expr ~ rep("|" ~ bitexor_expr) ^^ {
    case e1 ~ lists => (e1 /: lists) { case (x, op ~ e) => BinOp(op, x, e)}  
  }
  
  def bitexor_expr: Parser[AST] = bitand_expr ~ rep(("^" | "^~") ~ bitand_expr) ^^ {
    case e1 ~ lists => (e1 /: lists) { case (x, op ~ e) => BinOp(op, x, e)}
  }

  def bitand_expr: Parser[AST] = relational_expr ~ rep("&" ~ relational_expr) ^^ {
    case e1 ~ lists => (e1 /: lists) { case (x, op ~ e) => BinOp(op, x, e)}
  }
  
  def relational_expr: Parser[AST] = shift_expr ~ rep(("===" | "!==" | 
      "==" | "!=" | "<=" | "<" | ">=" | 
      ">") ~ shift_expr) ^^ {
    case e1 ~ lists => (e1 /: lists) { case (x, op ~ e) => BinOp(op, x, e)}
  }

  def shift_expr: Parser[AST] = additive_expr ~ rep(("<<" | ">>" |
      "<<<" | ">>>") ~ additive_expr) ^^ {
    case e1 ~ lists => (e1 /: lists) { case (x, op ~ e) => BinOp(op, x, e)}
  }
    
  /**
   * op is the matched "+" or "-" token, so a - b + c yields BinOp("+", BinOp("-", a, b), c).
   */
  def additive_expr: Parser[AST] = term ~ rep("+" ~ term | "-" ~ term) ^^ {
    case e1 ~ lists => (e1 /: lists) { case (x, op ~ t) => BinOp(op, x, t)}
  }
}
