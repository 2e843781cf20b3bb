package verilog

import scala.util.parsing.combinator._

class VerilogParser extends JavaTokenParsers {
  import ASTs._

  /**
   * The indexed form must come first. `|` tries the bare id only after this fails, and a bare id
   * would succeed on "a[0]" and leave "[0]" unconsumed.
   */
  def net: Parser[AST] = (id <~ "[") ~ (expr <~ "]") ^^ {
    case i ~ e => Bit(Var(i.toString), e)
  } | id ^^ (i => Var(i.toString))

  def assign_stat: Parser[AST] =
    ("assign" ~> id) ~ ("=" ~> expr <~ ";") ^^ {
      case i ~ e => Assign(Var(i.toString), e)
    } |
    ("assign" ~> id <~ "[") ~ (expr <~ "]" <~ "=") ~ (expr <~ ";") ^^ {
      case i ~ e1 ~ e2 => Assign(Bit(Var(i.toString), e1), e2)
    }

  def non_blocking_assign: Parser[AST] =
    (concat_expr <~ "<=") ~ (expr <~ ";") ^^ {
      case l ~ e => NBAssign(l, e)
    } |
    (id <~ "<=") ~ (expr <~ ";") ^^ {
      case i ~ e => NBAssign(Var(i), e)
    } |
    (id <~ "[") ~ (expr <~ "]" <~ "<=") ~ (expr <~ ";") ^^ {
      case i ~ e1 ~ e2 => NBAssign(ARef(i, e1), e2)
    }

  def blocking_assign: Parser[AST] =
    (concat_expr <~ "=") ~ (expr <~ ";") ^^ {
      case l ~ e => BAssign(l, e)
    } |
    (id <~ "=") ~ (expr <~ ";") ^^ {
      case i ~ e => BAssign(Var(i), e)
    } |
    (id <~ "[") ~ (expr <~ "]" <~ "=") ~ (expr <~ ";") ^^ {
      case i ~ e1 ~ e2 => BAssign(ARef(i, e1), e2)
    }

  def function_def: Parser[AST] =
    (("function" ~> width_part) ~ id <~ ";") ~ function_body <~ "endfunction" ^^ { case w ~ n ~ bd =>
      // bd is (input ports, declarations, body statement), the order function_body builds.
      FunctionDef(n, w, bd._1, bd._2, bd._3)
    }

  def function_body: Parser[(List[AST], List[AST], AST)] =
    (input_port_decls ~ decls1 ~ stat1) ^^ { case is ~ ds ~ ss =>
      (is, ds, ss)
    }

  def initial_stat: Parser[AST] = "initial" ~> stat1 ^^ { s => Initial(s) }

  def always_stat: Parser[AST] =
    ("always" ~> opt(event_control)) ~ always_block ^^ { case ec ~ s =>
      Always(ec, s)
    }

  def timing_control: Parser[AST] =
    event_control |
    ("#" ~> constant_expr) ^^ { e => Delay(e) } |
    ("#" ~> "(" ~> min_typ_max_constant_expr <~ ")") ^^ { e => Delay(e) } |
    ("repeat" ~> "(" ~> expr <~ ")") ~ event_control ^^ { case e ~ ec =>
      Repeat(e, ec)
    }
}
