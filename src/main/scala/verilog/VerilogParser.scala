/*
 * Parses Verilog source text into a list of ASTs nodes using Scala parser combinators. top reads
 * one or more module definitions and `define constants. A module body is a list of declarations
 * followed by statements, and statements descend through stat or stat1 into the expression
 * grammar. Expressions go down a precedence chain from the ternary and || levels to factor, and
 * each level folds its operators to the left into BinOp nodes. Numbers enter through literal,
 * whose helpers turn digit strings into IConst values, and getWidth derives widths for unsized
 * constants. Both parse methods require the whole input to match.
 */
package verilog
import scala.util.parsing.combinator._
import ASTs._

/**
 * Alternatives joined with | are tried in order and the first success is kept, so many rules below
 * rely on a longer form failing and backtracking into a shorter one. Whitespace is skipped before
 * every keyword and regex token.
 */
class VerilogParser extends JavaTokenParsers {
  /**
   * Unsized based numbers come first and take their width from getWidth, e.g. 'hFF gives 2*4 = 8.
   * Sized forms take the leading decimal as width, e.g. 4'b1x01 gives Lit(4, IConst(9,"1x01"), 2).
   * The bare number must stay last, or it would accept the 4 of 4'b... and stop there. The
   * no-argument literal is this parser, while literal("x") elsewhere is the inherited keyword
   * parser.
   */
  def literal: Parser[ASTs.AST] = "'" ~ ("b" | "B") ~ binnum2 ^^ { case _ ~ _ ~ n => ASTs.Lit(getWidth(n, 2), n, 2) } |
    "'" ~ ("o" | "O") ~ octnum ^^ { case _ ~ _ ~ n => ASTs.Lit(getWidth(n, 8), n, 8) } |
    "'" ~ ("h" | "H") ~ hexnum ^^ { case _ ~ _ ~ n => ASTs.Lit(getWidth(n, 16), n, 16) } |
    num ~ "'" ~ ("b" | "B") ~ binnum2 ^^ { case w ~ _ ~ _ ~ n => ASTs.Lit(w.intValue, n, 2) } |
    num ~ "'" ~ ("o" | "O") ~ octnum ^^ { case w ~ _ ~ _ ~ n => ASTs.Lit(w.intValue, n, 8) } |
    num ~ "'" ~ ("h" | "H") ~ hexnum ^^ { case w ~ _ ~ _ ~ n => ASTs.Lit(w.intValue, n, 16)} |
    num ~ "'" ~ ("d" | "D") ~ num ^^ { case w ~ _ ~ _ ~ n => ASTs.Lit(w.intValue, n, 10) } |
    num ^^ {case n => n}

  /**
   * Needs at least one definition, so an empty input fails.
   */
  def top: Parser[List[ASTs.AST]] = def1 ~ rep(def1) ^^ { case d ~ ds => d :: ds }

  def def1: Parser[ASTs.AST] = module_def | constant_def

  /**
   * A `define binds a name to a numeric literal only, not to a general expression.
   */
  def constant_def: Parser[ASTs.AST] = "`define" ~ id ~ literal ^^ { case _ ~ name ~ cst => ASTs.Define(name, cst) }

  /**
   * The first form needs a parenthesised port list, possibly empty, with optional #(...)
   * parameters. Without ( it fails, and the second form accepts module name; with no ports. Typed
   * declarations are tried before plain names, because portlist would read the keyword input as a
   * port name and then fail at ).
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



  /**
   * The match is on the nested ~ pairs: p is ((("parameter" ~ name) ~ "=") ~ expr), so p._1._1._2
   * is the name and p._2 the value. Unlike param_decl in the body, this header form has no
   * semicolon.
   */
  def parameter_decl:Parser[AST] = "parameter"~id~"="~expr ^^  { 
    case p => val name  = p._1._1._2
              val end =   p._2
              ParamDecl(name, end) }

  def portlist: Parser[List[AST]] = repsep(port1, ",")

  def port1: Parser[AST] = id ^^ (s => Var(s.toString))

  def inout_decls: Parser[List[AST]] =
    inout_decl ~ rep("," ~> inout_decl) ^^ { case d1 ~ ds => d1 :: ds }

  def inout_decl: Parser[AST] =
    "input" ~ opt("reg" | "wire") ~ opt(width_part) ~ id ^^
      { case _ ~ rw ~ w ~ i => PortDecl("input", List(i.toString), w, rw) } |
    "output" ~ opt("reg" | "wire") ~ opt(width_part) ~ id ^^
      { case _ ~ rw ~ w ~ i => PortDecl("output", List(i.toString), w, rw) }

  // declarations come first in the resulting list, followed by the statements
  def module_body: Parser[List[AST]] = 
    decl_part~stats ^^ {case ds~ss=>ds:::ss}  |
    wire_or_reg_decls~stats ^^ {case ds~ss=>ds:::ss}

  /**
   * Declarations may come in any order and number, including none, so this always succeeds. decls1
   * is the same without port declarations and serves functions and blocks.
   */
  def decl_part: Parser[List[AST]] = rep(port_decl|net_decl|reg_decl|param_decl|var_decl)
  def decls1: Parser[List[AST]] = rep(net_decl|reg_decl|param_decl|var_decl)

  def port_decl: Parser[AST] = input_port_decl | output_port_decl

  def input_port_decls: Parser[List[AST]] = rep(input_port_decl)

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


	/**
	 * For reg [7:0] mem [0:255]; the first form reads the width and mem, then fails at the second
	 * [. Parsing then falls back to the array forms, which take a single name.
	 */
	def reg_decl: Parser[AST] = 
		"reg" ~ width_part ~ repsep(id, ",") ~ ";" ^^ {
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
			case _ ~ i ~ _ => VarDecl("integer",i)
		} | 
		"genvar" ~ id ~ ";" ^^ {
			case _ ~ i ~ _ => VarDecl("genvar",i)
		} 

	def wire_or_reg_decls: Parser[List[AST]] = rep(wire_or_reg_decl)

	/**
	 * These declarations are parsed but yield ASTNil, so the name is not kept in the tree.
	 */
	def wire_or_reg_decl: Parser[AST] = 
		"wire" ~ id ~ ";" ^^{
			case _ ~ _ ~ _ => ASTNil
		} |
		"reg" ~ id ~ ";" ^^{
			case _ ~ _ ~ _ => ASTNil
		}

	def stats: Parser[List[AST]] = rep(stat)
	/**
	 * Module-level statements: generate, initial and function definitions appear only here.
	 * Procedural assignments, case, begin-end blocks and system tasks are reachable only through
	 * stat1 inside them.
	 */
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
			case _ ~ ds ~ ss ~ _ => Generate(ds ::: ss)
		} 

	def module_instance: Parser[AST] = 
		// The unparameterised form is tried first. On m #(...) u (...) it fails because # is not
		// an identifier, and the second form reads the parameter list.
		id ~ id ~ "(" ~ ports ~ ")" ~ ";" ^^ {
			case mn ~ in ~ _ ~ ps ~ _ ~ _ => ModuleInstance(mn, None, in, ps)
		} |
		id ~ "#" ~ "(" ~ params ~ ")" ~ id ~ "(" ~ ports ~ ")" ~ ";" ^^ {
			case mn ~ _ ~ _ ~ pp ~ _ ~ in ~ _ ~ ps ~ _ ~ _ => ModuleInstance(mn, Some(pp), in, ps)
		}  

	def params = repsep(param, ",")

	/**
	 * Overrides are either named, .N(expr) giving Param, or positional, giving the bare
	 * expression. Connections in port follow the same pattern with net values.
	 */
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



  // Tries a bit select x[e] before the bare name, giving Bit(Var(x), e).
  def net: Parser[AST] = (id <~ "[") ~ (expr <~ "]") ^^ {
    case i ~ e => Bit(Var(i.toString), e)
  } | id ^^ (i => Var(i.toString))

  // assign y[2] = a; fails the first form at [ and yields Assign(Bit(Var("y"), IConst(2,"2")),
  // Var("a")).
  def assign_stat: Parser[AST] =
    ("assign" ~> id) ~ ("=" ~> expr <~ ";") ^^ {
      case i ~ e => Assign(Var(i.toString), e)
    } |
    ("assign" ~> id <~ "[") ~ (expr <~ "]" <~ "=") ~ (expr <~ ";") ^^ {
      case i ~ e1 ~ e2 => Assign(Bit(Var(i.toString), e1), e2)
    }

  // Left sides are a concatenation, a name or an indexed element. Unlike assign_stat, an index
  // yields ARef(name, e) rather than Bit. blocking_assign mirrors this with = and BAssign.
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

  // A function must declare a width. Its body is input declarations, then other declarations, then
  // exactly one statement, and these are passed to FunctionDef separately.
  def function_def: Parser[AST] =
    (("function" ~> width_part) ~ id <~ ";") ~ function_body <~ "endfunction" ^^ { case w ~ n ~ bd =>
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

  // # with a constant gives Delay. #(a:b:c) falls through to the MinTypMax form, because a
  // parenthesised expr fails at the first colon.
  def timing_control: Parser[AST] =
    event_control |
    ("#" ~> constant_expr) ^^ { e => Delay(e) } |
    ("#" ~> "(" ~> min_typ_max_constant_expr <~ ")") ^^ { e => Delay(e) } |
    ("repeat" ~> "(" ~> expr <~ ")") ~ event_control ^^ { case e ~ ec =>
      Repeat(e, ec)
    }


  def min_typ_max_constant_expr : Parser[AST] =
    (constant_expr ~ ":" ~ constant_expr ~ ":" ~ constant_expr ^^ {case e1~_~e2~_~e3 => MinTypMax(e1, e2, e3)})

  // @name, @* and @(*) need no list; any other @(...) holds an event expression.
  def event_control : Parser[AST] =
    "@" ~ id ^^ {case _~i => At(Var(i.toString))} | 
  "@" ~ "*" ^^ {case _ => At(ASTStar)} |
  "@" ~ "(" ~ "*" ~ ")" ^^ {case _ => At(ASTStar)} |
  "@" ~ "(" ~ event_expr ~ ")" ^^ {case _~_~e~_ => At(e)}

  def event_expr : Parser[AST] =
    // The separators or and , are both kept as BinOp operators and folded left, e.g. @(posedge clk
    // or negedge rst) gives At(BinOp("or", PosEdge(Var("clk")), NegEdge(Var("rst")))).
    event_expr1 ~ rep(("or" | ",") ~ event_expr1) ^^
    {case e1~lists => (e1 /: lists) {
      case (x, op~e) => BinOp(op, x, e)}}

  // posedge and negedge must precede id, which would otherwise take them as plain names.
  def event_expr1 : Parser[AST] =
      "posedge"~id ^^ {case _~e => PosEdge(Var(e.toString))} |
      "negedge"~id ^^ {case _~e => NegEdge(Var(e.toString))} |
      id ^^ {case i => Var(i.toString)}

  def sensitivity_list: Parser[List[AST]] = repsep(sensitivity_object, "or")
  def sensitivity_object: Parser[AST] =
      "posedge"~id ^^ {case _~name => PosEdge(Var(name.toString))} |
      "negedge"~id ^^ {case _~name => NegEdge(Var(name.toString))} |
      id ^^ {case name => Var(name.toString)}

  def always_block : Parser[AST] = stat1

  def stat1 : Parser[AST] = block1 | delay_stat | if_stat | case_stat | for_stat | non_blocking_assign | blocking_assign | system_task | assign_stat | always_stat | module_instance

  // The name is read after a separate $ token and rebuilt with the prefix, so $display(a, b);
  // becomes SystemTaskFun("$display", List(a, b)). The no-argument form is tried first and
  // backtracks when ( follows.
  def system_task : Parser[AST] =
    "$"~id~";" ^^ {case _~n~_ => SystemTaskFun0("$" + n.toString)} |
    "$"~id~"("~args~")"~";" ^^ {case _~n~_~as~_~_ => SystemTaskFun("$" + n.toString, as)}

  // Builds the list recursively from the right. For a single expression the first form fails at
  // the missing comma, and the second form parses the expression again.
  def args : Parser[List[AST]] =
    expr~","~args  ^^ {case e~_~as => e :: as} |
    expr ^^ {case x => List(x)}

  // The optional :label names the block, and declarations are placed ahead of statements in its
  // body.
  def block1 : Parser[AST] =
    "begin" ~ opt(":" ~> id) ~ decls1 ~ rep(stat1) ~ "end" ^^
    {case _ ~ n ~ ds ~ ss ~ _ =>
      val body = ds ::: ss
      n match {
        case Some(s) => Block(Some(s.toString), body)
        case None => Block(None, body)
      }}

  // #d; with no statement yields DelayStat(d, ASTNil).
  def delay_stat : Parser[AST] =
    "#"~expr~stat1 ^^ {case _~e~s => DelayStat(e, s)} |
  "#"~expr~";" ^^ {case _~e~_ => DelayStat(e, ASTNil)}

  // The else form is tried first at every level, so in if (a) if (b) x; else y; the else binds to
  // the inner if. A missing else falls back to IfStat with ASTNil.
  def if_stat : Parser[AST] =
    "if" ~ "(" ~ expr ~ ")" ~ stat1 ~ "else" ~ stat1 ^^
  {case _~_~e~_~s1~_~s2 => IfStat(e, s1, s2)} |
  "if" ~ "(" ~ expr ~ ")" ~ stat1 ^^ {case _~_~e~_~s1 => IfStat(e, s1, ASTNil)}



  def case_stat: Parser[AST] =
    "case" ~ "(" ~ expr ~ ")" ~ case_body ~ "endcase" ^^ { case _ ~ _ ~ e ~ _ ~ b ~ _ => CaseStat(e, b) }

  def case_body: Parser[List[AST]] = rep(case_body_stat)

  // Labels are numeric literals or `macro names, the latter kept as Sym with the backquote.
  def case_body_stat: Parser[AST] =
    ( "default" ~ ":" ~ stat1 ^^ { case _ ~ _ ~ s => Default(s) }
    | literal ~ ":" ~ stat1 ^^ { case v ~ _ ~ s => Case(v, s) }
    // case label given by a macro name
    | "`" ~ id ~ ":" ~ stat1 ^^ { case _ ~ n ~ _ ~ s => Case(Sym("`" + n), s) }
    )

  // Initialiser and step are id = expr without semicolons, parsed as AssignExpr.
  def for_stat: Parser[AST] =
    "for" ~ "(" ~ assign_expr ~ ";" ~ expr ~ ";" ~ assign_expr ~ ")" ~ stat1 ^^ { case _ ~ _ ~ e1 ~ _ ~ e2 ~ _ ~ e3 ~ _ ~ s => ForStat(e1, e2, e3, s) }

  def assign_expr: Parser[AST] = id ~ "=" ~ expr ^^ { case i ~ _ ~ e => AssignExpr(i, e) }

  def expr: Parser[AST] = expr1
  // A leading { is read as a concatenation. Anything else starts at the ternary level, where c ? a
  // : b becomes CondExpr(c, a, b).
  def expr1: Parser[AST] = concat_expr | expr2
  def expr2: Parser[AST] = logicalor_expr ~ opt("?" ~ expr ~ ":" ~ expr) ^^ {
    case e1 ~ Some(_ ~ e2 ~ _ ~ e3) => CondExpr(e1, e2, e3)
    case e1 ~ None => e1
  }

  // For {4{a}} the first form reads 4 and fails expecting } at the inner {, so the second form
  // yields ConcatExpr2(IConst(4,"4"), Var("a")).
  def concat_expr: Parser[AST] = (
    "{" ~ repsep(expr, ",") ~ "}" ^^ { case _ ~ es ~ _ => ConcatExpr(es) }
  | "{" ~ num ~ "{" ~ expr ~ "}" ~ "}" ^^ { case _ ~ n ~ _ ~ e ~ _ ~ _ => ConcatExpr2(n, e) }
  )

  // Each level below binds tighter than the one above and folds repeats to the left, e.g. a - b -
  // c becomes BinOp("-", BinOp("-", a, b), c).
  def logicalor_expr: Parser[AST] = logicaland_expr ~ rep("||" ~ logicaland_expr) ^^ { case e1 ~ lists => lists.foldLeft(e1) {case (x, op ~ y) => BinOp(op, x, y) } }
  def logicaland_expr: Parser[AST] = bitor_expr ~ rep("&&" ~ bitor_expr) ^^ { case e1 ~ lists => lists.foldLeft(e1) {case (x, op ~ y) => BinOp(op, x, y) } }
  def bitor_expr: Parser[AST] = bitexor_expr ~ rep("|" ~ bitexor_expr) ^^ { case e1 ~ lists => lists.foldLeft(e1) {case (x, op ~ y) => BinOp(op, x, y) } }
  def bitexor_expr: Parser[AST] = bitand_expr ~ rep(("^" | "~^") ~ bitand_expr) ^^ { case e1 ~ lists => lists.foldLeft(e1) {case (x, op ~ y) => BinOp(op, x, y) } }
  // The lookahead keeps & from matching the first character of &&, which logicaland_expr must see.
  def bitand_expr: Parser[AST] = relational_expr ~ rep("&(?!&)".r ~ relational_expr) ^^ { case e1 ~ lists => lists.foldLeft(e1) {case (x, op ~ y) => BinOp(op, x, y) } }


  def relational_expr: Parser[AST] =
    // Longer operators precede their prefixes, so === is not read as == and then =, and <= is not
    // read as <.
    shift_expr ~ rep((literal("===")|literal("!==")|literal("==")|literal("!=")|literal("<=")|literal("<")|literal(">=")|literal(">")) ~ shift_expr)  ^^
      { case e1 ~ lists =>
        lists.foldLeft(e1) {
          case (e1, op ~ e2) => BinOp(op, e1, e2)
        }
      }
  // longer operators first, so that "<<<" is not taken as "<<"
  def shift_expr: Parser[AST] =
    additive_expr ~ rep((literal("<<<")|literal(">>>")|literal("<<")|literal(">>")) ~ additive_expr)  ^^
      { case e1 ~ lists =>
          lists.foldLeft(e1) {
            case (e1, op ~ e2) => BinOp(op, e1, e2)
          }
      }
  def additive_expr: Parser[AST] =
    term ~ rep(literal("+") ~ term | literal("-") ~ term) ^^
      { case e1 ~ lists =>
          lists.foldLeft(e1) {
            case (e1, op ~ e2) => BinOp(op, e1, e2)
          }
      }
  def term: Parser[AST] =
    term2 ~ rep((literal("*")|literal("/")|literal("%")) ~ term2) ^^
      { case e1 ~ lists =>
          lists.foldLeft(e1) {
            case (e1, op ~ e2) => BinOp(op, e1, e2)
          }
      }
  def term2: Parser[AST] =
    prefix_expr ~ rep(literal("**") ~ prefix_expr) ^^
      { case e1 ~ lists =>
          lists.foldLeft(e1) {
            case (e1, op ~ e2) => BinOp(op, e1, e2)
          }
      }
  // A prefix operator applies to one simple expression. ~& and ~| are listed before ~ so they are
  // not split.
  def prefix_expr: Parser[AST] =
    ( (literal("&") | literal("~&") | literal("~|") | literal("-") | literal("!") | literal("~") ) ~ simple_expr ^^
      { case op ~ e => UnaryOp(op, e) }
    | simple_expr
    )
  def simple_expr: Parser[AST] = simple_expr1
  def simple_expr1: Parser[AST] = (
    factor 
  )
  // Numbers are tried first. For an identifier, the range form a[h:l] precedes the index a[i],
  // which is reached by backtracking at the missing colon. A call takes exactly one argument, and
  // string literals lose their quotes.
  def factor: Parser[AST] =
    ( literal
    | ident ~ literal("[") ~ expr ~ literal(":") ~ expr ~ literal("]")  ^^ { case n ~ _ ~ e1 ~ _ ~ e2 ~ _ => Bits(Var(n.toString), e1, e2) }
    | ident ~ literal("[") ~ expr ~ literal("]")  ^^ { case n ~ _ ~ e ~ _ => ARef(n.toString, e) }
    | ident ~ literal("(") ~ expr ~ literal(")")   ^^ { case n ~ _ ~ e ~ _ => Funcall(n.toString, e) }
    | ident   ^^ { case n => Var(n.toString) }
    | (literal("`") ~ ident)   ^^ { case _ ~ n => Sym("`"+n) }
    | stringLiteral  ^^ { case n => StrL(n.toString.drop(1).dropRight(1)) }
    | literal("(") ~> expr <~ literal(")")
    )

  // Each digit of an unsized binary, octal or hex constant counts 1, 3 or 4 bits, e.g. 'o17 is 2*3
  // = 6. The digit text is counted, so leading zeros widen it. Any other base gives 0.
  private def getWidth(cst: IConst, base:Int): Int = {
    val k = base match {
      case 2  => 1
      case 8  => 3
      case 16 => 4
      case _ => 0
    }
    cst match {
      case IConst(_, s) => s.length * k
      case _ => println("*** VerilogParser: getWidth: cst="+cst); 0
    }
  }
  def constant_expr: Parser[AST] = expr
  // Accepts an optional leading $, which stays in the returned name.
  def id: Parser[String] = ( literal("$") ~ ident ^^ { case _ ~ id => "$"+id } | ident )
  def binnum: Parser[IConst] =
    """[01]+""".r ^^ ( s => IConst(Integer.parseInt(s,2), s) )
  // x digits are kept in the text but count as 0 in the value, e.g. 1x1 gives IConst(5, "1x1").
  def binnum2: Parser[IConst] =
    """[01x]+""".r ^^ ( s => IConst(Integer.parseInt(s.replaceAll("x","0"),2), s) )
  def octnum: Parser[IConst] =
    """[0-7]+""".r ^^ ( s => IConst(Integer.parseInt(s,8), s))
  // Values beyond Int range throw NumberFormatException from toInt rather than failing the parse.
  // The radix helpers do the same through Integer.parseInt.
  def num: Parser[IConst] = """\d+""".r ^^ (n => IConst(n.toInt, n))
  def hexnum: Parser[IConst] =
    """[a-fA-F\d]+""".r ^^ ( s => IConst(Integer.parseInt(s,16), s))
}
