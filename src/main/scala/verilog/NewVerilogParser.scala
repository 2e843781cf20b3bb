/*
 * Turns Verilog source text into a list of AST nodes, using Scala parser combinators over a token
 * stream. parse wraps the Reader, scans it with a lexer set up by the delimiter and reserved-word
 * sets, and runs top, which needs one or more module definitions or `define constants and the
 * whole input consumed. Module bodies go through declaration rules and statement rules (stat,
 * stat1) down to a chain of expression rules, one per precedence level, ending at factor and the
 * literal token matchers. Alternatives are tried left to right with backtracking, so the order
 * inside each | chain decides which form wins when several begin alike.
 */
package verilog

import scala.util.parsing.combinator._
import scala.util.parsing.combinator.syntactical._
import scala.util.parsing.input.StreamReader
import java.io.Reader

class NewVerilogParser extends StandardTokenParsers with ImplicitConversions {
  import ASTs._

  /**
   * Delimiters and reserved words must be registered before parse builds a Scanner, because the
   * scanner splits input by these sets; a reserved word comes back as a keyword token, so id can
   * never match it.
   */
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

  lexical.reserved ++=
  Set("module", "endmodule", "parameter", "input", "output", "inout",
       "reg", "wire", "integer", "genvar", "generate", "endgenerate", "assign",
       "function", "endfunction", "initial", "always",
       "repeat", "posedge", "negedge", "begin", "end", "or",
       "if", "else", "case", "endcase", "default",
       "for", "`define")

  /**
   * Right holds the parsed top-level list; Left holds the failure message with "parse error: " in
   * front. Because of phrase, tokens left over after the last definition make the parse fail.
   */
  def parse(in: Reader): Either[String, List[AST]] = {
    val reader = new CommentSkipReader(in)
    phrase(top)(new lexical.Scanner(StreamReader(reader))) match {
      case Success(v, _) => Right(v)
      case e: NoSuccess => Left("parse error: " + e.msg)
    }
  }

  ////////////////////////////////////////////////////////////////////////
  // 3. modules and ports

  def top: Parser[List[AST]] = def1 ~ rep(def1) ^^ { case d ~ ds => d :: ds }
  /**
   * top needs at least one of these, so empty input fails; a `define binds a name to one literal
   * as Define(name, literal).
   */
  def def1: Parser[AST] = module_def | constant_def
  def constant_def: Parser[AST] =
    "`define" ~ id ~ literal ^^ { case _ ~ n ~ cst => new Define(n, cst) }

  // 3.1 modules
  def module_def: Parser[AST] =
    ( "module" ~ module_name ~ opt(parameter_part) ~ "(" ~ (inout_decls | portlist) ~ ")" ~ ";" ~
      module_body ~ "endmodule" ^^ { case _ ~ n ~ p ~ _ ~ ds ~ _ ~ _ ~ bd ~ _ =>
        // Parenthesised header: inout_decls is tried before portlist, and "module m();" gives
        // Some(Nil), because inout_decls needs a direction keyword and portlist then accepts zero
        // names.
        ModuleDef(n, Some(ds), p, bd) }
    | "module" ~ module_name ~ ";" ~
      module_body ~ "endmodule" ^^ { case _ ~ n ~ _ ~ bd ~ _ =>
        // Header without parentheses: both the port list and the parameter list are None.
        ModuleDef(n, None, None, bd) } )
  def module_name: Parser[String] = id
  // A.1.3 Module Parameters, Ports, and Instantiations

  def parameter_part: Parser[List[AST]] =
    "#" ~ "(" ~ repsep(parameter_decl, ",") ~ ")" ^^ { case _ ~ _ ~ ps ~ _ => ps }
  /**
   * Parameters inside #( ... ) are separated by commas and end with no ";", unlike param_decl in a
   * module body.
   */
  def parameter_decl: Parser[AST] =
    "parameter" ~ id ~ "=" ~ expr ^^ { case _ ~ i ~ _ ~ e => ParamDecl(i, e) }

  // 3.2 ports
  def portlist: Parser[List[AST]] = repsep(port1, ",")
  def port1: Parser[AST] =
    // A bare port name becomes Var(name); its direction comes later from port_decl in the body.
    id ^^ { case s => Var(s) }

  // 3.3 module items
  def inout_decls: Parser[List[AST]] =
    // Example "input a, b, output c": rep1sep takes a and b, stops when "," is followed by the
    // output keyword, and the rep here then reads ", output c", giving two PortDecls.
    inout_decl ~ rep("," ~> inout_decl) ^^ { case d1 ~ lists => d1 :: lists }
  /**
   * input takes one or more names and output exactly one; the optional reg/wire word and width go
   * through as Options.
   */
  def inout_decl: Parser[AST] =
    ("input" ~ opt("reg" | "wire") ~ opt(width_part) ~ rep1sep(id, ",") ^^
      { case _ ~ rw ~ w ~ is => PortDecl("input", is, w, rw) } |
     ("output" ~ opt("reg" | "wire") ~ opt(width_part) ~ id ^^
      { case _ ~ rw ~ w ~ i => PortDecl("output", List(i), w, rw) }))

  /**
   * The declarations come before the statements in the result list because ds is prepended.
   */
  def module_body: Parser[List[AST]] =
    ( decl_part ~ stats ^^ { case ds ~ ss => ds ::: ss }
    | wire_or_reg_decls ~ stats ^^ { case ds ~ ss => ds ::: ss } )

  def decl_part: Parser[List[AST]] =
    // Any mix and count of declarations, including none; the port forms are tried first.
    rep( port_decl
       | net_decl
       | reg_decl
       | param_decl
       | var_decl )

  def decls1 =
    // Same as decl_part but without port declarations; blocks and function bodies use it.
    rep(net_decl | reg_decl | param_decl | var_decl)

  def port_decl: Parser[AST]  = (input_port_decl | output_port_decl)

  def input_port_decls: Parser[List[AST]] = rep(input_port_decl)



	/**
	 * The width form is tried first; repsep accepts zero names, so "input;" yields
	 * PortDecl("input", Nil, None, None).
	 */
	def input_port_decl: Parser[AST] = ("input" ~ width_part ~ repsep(id, ",") ~ ";" ) ^^ {case _ ~ w ~ ids ~ _ => PortDecl("input", ids, Some(w), None) } |
									   ("input" ~ repsep(id, ",") ~ ";" ) ^^ {case _ ~ ids ~ _ => PortDecl("input", ids, None, None) }
									   
	def output_port_decl: Parser[AST] = ("output" ~ width_part ~ repsep(id, ",") ~ ";" ) ^^ {case _ ~ w ~ ids ~ _ => PortDecl("output", ids, Some(w), None) } |
									    ("output" ~ repsep(id, ",") ~ ";" ) ^^ {case _ ~ ids ~ _ => PortDecl("output", ids, None, None) }
									   
	/**
	 * The two bounds keep source order, so "[7:0]" gives Width(first = 7, second = 0).
	 */
	def width_part: Parser[Width] = "[" ~ expr ~ ":" ~ expr ~ "]" ^^ {case _ ~ e1 ~ _ ~ e2 ~ _ => Width(e1, e2) }
									
	def net_decl: Parser[AST] = ("wire" ~ width_part  ~ repsep(id, ",") ~ ";") ^^ {case _~ w ~ ids ~ _ => NetDecl(ids, Some(w)) } |
							    ("wire" ~ repsep(id, ",") ~ ";") ^^ {case _~  ids ~ _ => NetDecl(ids, None) }
									 
	/**
	 * For "reg [7:0] mem [0:3];" the first two forms fail on the second "[" and backtrack, and the
	 * third gives RegArrayDecl("mem", ArrayRange(0, 3), Some(Width(7, 0))).
	 */
	def reg_decl: Parser[AST] = ("reg" ~ width_part  ~ repsep(id, ",") ~ ";") ^^ {case _ ~ w ~ ids ~ _ => RegDecl(ids, Some(w)) } |
							    ("reg" ~ repsep(id, ",") ~ ";") ^^ {case _ ~ ids ~ _ => RegDecl(ids, None) } |
							    ("reg" ~ width_part ~ id ~ size_part ~ ";") ^^ {case _ ~ w ~ id ~ s ~ _ => RegArrayDecl(id, s, Some(w)) } |
							    ("reg" ~ id ~ size_part ~ ";") ^^ {case _ ~  id ~ s ~ _ => RegArrayDecl(id, s, None) }
	
	/**
	 * Same syntax as width_part, but it follows the name and gives an ArrayRange.
	 */
	def size_part: Parser[ArrayRange] = "[" ~ expr ~ ":" ~ expr ~ "]" ^^ {case _ ~ e1 ~ _ ~ e2 ~ _ => ArrayRange(e1, e2) }

	def param_decl: Parser[AST] = ("parameter" ~ id ~ "=" ~ expr ~ ";") ^^ {case _ ~ id ~ _ ~ v ~ _ => ParamDecl(id, v) }
	
	/**
	 * Each integer or genvar declaration takes exactly one name.
	 */
	def var_decl: Parser[AST] = "integer" ~ id ~ ";" ^^ { case _ ~ v ~ _ => VarDecl( "integer", v) } |
								"genvar" ~ id ~ ";" ^^ { case _ ~ v ~ _ => VarDecl( "genvar", v ) }
	
	def wire_or_reg_decls:Parser[List[AST]]=rep(wire_or_reg_decl)


  // Both forms give ASTNil, so the declared name is dropped.
  def wire_or_reg_decl: Parser[AST] = (
    "wire"~id~";" ^^ { case _~_~_ => ASTNil}
  | "reg"~id~";" ^^ { case _~_~_ => ASTNil}
  )

  def stats: Parser[List[AST]] = rep(stat)

  // Module-level statements; if_stat and for_stat here take stat1 bodies, so procedural
  // assignments are only reached through them or through initial and always.
  def stat: Parser[AST] = (
    generate_stat
  | assign_stat
  | initial_stat
  | always_stat
  | function_def
  | if_stat
  | for_stat
  | module_instance
  )

  def generate_stat: Parser[AST] = (
    "generate"~decl_part~stats~"endgenerate" ^^ {
    // Declarations and statements are joined into one Generate list, declarations first.
    case _~ds~ss~_ => Generate(ds:::ss)}
  )

  // "counter c1(clk, .q(out));" gives ModuleInstance("counter", None, "c1", List(Var("clk"),
  // Port("q", Var("out")))); the second form puts the #( ... ) overrides in Some.
  def module_instance: Parser[AST] = (
    id~id~"("~ports~")"~";" ^^
    { case mn~in~_~ps~_~_ => ModuleInstance(mn, None, in, ps)}
  | id~"#"~"("~params~")"~id~"("~ports~")"~";" ^^
    { case mn~_~_~pp~_~in~_~ps~_~_ => ModuleInstance(mn, Some(pp), in, ps)}
  )

  def params: Parser[List[AST]] = repsep(param, ",")

  // ".N(e)" gives a named Param(N, e); anything else is a positional expression.
  def param: Parser[AST] = (
    "."~id~"("~expr~")" ^^ { case _~n~_~e~_ => Param(n, e)}
  | expr
  )

  def ports: Parser[List[AST]] = repsep(port, ",")
  def port: Parser[AST] = (
    "."~id~"("~net~")" ^^ { case _~n1~_~n2~_ => Port(n1, n2)}
  | net
  )

  // "d[3]" gives Bit(Var("d"), 3); a name without brackets falls through to Var.
  def net: Parser[AST] = (
    id~"["~expr~"]" ^^ { case i~_~e~_ => Bit(Var(i.toString), e)}
  | id ^^ { case i => Var(i.toString)}
  )

  // The whole-name form is tried first, and "assign a[i] = e;" fails it at "[" and is taken by the
  // indexed form, giving Assign(Bit(Var("a"), i), e).
  def assign_stat: Parser[AST] = (
    "assign"~id~"="~expr~";" ^^ {
    case _~i~_~e~_ => Assign(Var(i.toString), e)}
  | "assign"~id~"["~expr~"]"~"="~expr~";" ^^ {
    case _~i~_~e1~_~_~e2~_ => Assign(Bit(Var(i.toString), e1), e2)}
  )

  // Concatenation targets come first; "a[i] <= x;" fails the plain-name form at "[" and the third
  // form gives NBAssign(ARef("a", i), x).
  def non_blocking_assign: Parser[AST] = (
    concat_expr~"<="~expr~";" ^^ { case l~_~e~_ => NBAssign(l, e)}
  | id~"<="~expr~";" ^^ { case i~_~e~_ => NBAssign(Var(i), e)}
  | id~"["~expr~"]"~"<="~expr~";" ^^
    { case i~_~e1~_~_~e2~_ => NBAssign(ARef(i, e1), e2)}
  )

  // part of statement.....

  def blocking_assign: Parser[AST] = (
      concat_expr ~ "=" ~ expr ~ ";" ^^ { case l ~ _ ~ e ~ _ => BAssign(l, e) }
    | id ~ "=" ~ expr ~ ";" ^^ { case i ~ _ ~ e ~ _ => BAssign(Var(i), e) }
    | id ~ "[" ~ expr ~ "]" ~ "=" ~ expr ~ ";" ^^ { case i ~ _ ~ e1 ~ _ ~ _ ~ e2 ~ _ => BAssign(ARef(i, e1), e2) }
  )

  // function definition
  def function_def: Parser[AST] =
    "function" ~ width_part ~ id ~ ";" ~ function_body ~ "endfunction" ^^ {
      // bd unpacks into the input declarations, the other declarations and the single body
      // statement.
      case _ ~ w ~ n ~ _ ~ bd ~ _ => FunctionDef(n, w, bd._1, bd._2, bd._3)
    }

  // Inputs come first, then other declarations, then exactly one statement, which holds several
  // only as a begin/end block.
  def function_body: Parser[(List[AST], List[AST], AST)] =
    input_port_decls ~ decls1 ~ stat1 ^^ {
      case is ~ ds ~ ss => (is, ds, ss)
    }

  // initial/always statements
  def initial_stat: Parser[AST] = "initial" ~ stat1 ^^ { case _ ~ s => Initial(s) }

  // The event control is optional, giving Always(None, body) for a bare "always".
  def always_stat: Parser[AST] = "always" ~ opt(event_control) ~ always_block ^^ {
    case _ ~ ec ~ s => Always(ec, s)
  }

  def timing_control: Parser[AST] =
    // For "#(1:2:3)" the "#" constant_expr form fails, since factor's parenthesised expr finds ":"
    // where it needs ")", so it backtracks to the min:typ:max form and gives Delay(MinTypMax(1, 2,
    // 3)).
    event_control | "#" ~ constant_expr ^^ { case _ ~ e => Delay(e) } |
      "#" ~ "(" ~ min_typ_max_constant_expr ~ ")" ^^ { case _ ~ _ ~ e ~ _ => Delay(e) } |
      "repeat" ~ "(" ~ expr ~ ")" ~ event_control ^^ { case _ ~ _ ~ e ~ _ ~ ec => Repeat(e, ec) }

  // What is the difference between "t1:t2:t3" and "t1,t2,t3"??? (this also is used for delay control marked as "#" in always statement.)
  def min_typ_max_constant_expr: Parser[AST] = constant_expr ~ ":" ~ constant_expr ~ ":" ~ constant_expr ^^ {
    case e1 ~ _ ~ e2 ~ _ ~ e3 => MinTypMax(e1, e2, e3)
  }

  // "@*", "@(*)" all give At(ASTStar); "@clk" gives At(Var("clk")).
  def event_control: Parser[AST] = (
      "@" ~ id ^^ { case _ ~ i => At(Var(i.toString)) }
    | "@" ~ "*" ^^ { case _ ~ _ => At(ASTStar) }
    | "@" ~ "(" ~ "*" ~ ")" ^^ { case _ ~ _ ~ _ ~ _ => At(ASTStar) }
    | "@" ~ "(" ~ event_expr ~ ")" ^^ { case _ ~ _ ~ e ~ _ => At(e) }
  )

  def event_expr: Parser[AST] =
    // "or" and "," both chain events into left-nested BinOps: "posedge clk or negedge rst" gives
    // BinOp("or", PosEdge(Var("clk")), NegEdge(Var("rst"))).
    event_expr1 ~ rep(("or" | ",") ~ event_expr1) ^^ {
      case e1 ~ lists =>
        lists.foldLeft(e1) { (x, y) => y match { case op ~ e => BinOp(op, x, e) } }
      }

  def event_expr1: Parser[AST] =
    "posedge" ~ id ^^ { case _ ~ e => PosEdge(Var(e.toString)) } |
    "negedge" ~ id ^^ { case _ ~ e => NegEdge(Var(e.toString)) } |
    id ^^ { case i => Var(i.toString) }

  // Builds a flat list split on "or" only, each item as in event_expr1.
  def sensitivity_list: Parser[List[AST]] = repsep(sensitivity_object, "or")


  def sensitivity_object : Parser[AST] =
    ("posedge" ~ id) ^^ {case _ ~ n => PosEdge(Var(n.toString))} |
  ("negedge" ~ id) ^^ {case _ ~ n => NegEdge(Var(n.toString))} |
  id ^^ {case n => Var(n.toString)}

  def always_block : Parser[AST] =
    stat1

  def stat1 : Parser[AST] = 
    // Order matters: blocks, delays and keyword statements first, then non-blocking before
    // blocking assignment, and system_task only after both assignment forms fail.
    block1 | delay_stat | if_stat | case_stat | for_stat |
  non_blocking_assign | blocking_assign | system_task |
  assign_stat | always_stat | module_instance 

  def system_task : Parser[AST] =
    // "name;" gives SystemTaskFun0; with parentheses at least one argument is needed, since args
    // cannot be empty.
    id ~ ";" ^^ { case n ~ _ => SystemTaskFun0(n.toString) } |
    id ~ "(" ~ args ~ ")" ~ ";" ^^ {case n ~ _ ~ as ~ _ ~ _ => 
      SystemTaskFun(n.toString, as)}

  def args : Parser[List[AST]] =
    // Recursive: "a, b, c" gives List(a, b, c), each "," leading to the rest of the list.
    expr ~ "," ~ args ^^ {case e ~ _ ~ as => e :: as} | 
  expr ^^ {case e => List(e)}

  // An optional ": name" label comes after begin; declarations go ahead of statements in the
  // Block.
  def block1 : Parser[AST] = 
    "begin" ~ opt(":" ~> id) ~ decls1 ~ rep(stat1) ~ "end" ^^
  {case _ ~ n ~ ds ~ ss ~ _ => 
    n match {
      case Some(n) => Block(Some(n.toString), ds ::: ss)
      case None => Block(None, ds ::: ss)
    }}

  // A statement after the delay is tried first; a lone ";" gives DelayStat(e, ASTNil).
  def delay_stat : Parser[AST] =
    "#" ~ expr ~ stat1 ^^ {case _ ~ e ~ s => DelayStat(e, s)} |
  "#" ~ expr ~ ";" ^^ {case _ ~ e ~ _ => DelayStat(e, ASTNil)}

  // The else form is tried first, so in "if (a) if (b) x = 1; else y = 2;" the inner if takes the
  // else, and the outer one backtracks to the form without else, getting ASTNil.
  def if_stat : Parser[AST] = 
    "if" ~ "(" ~ expr ~ ")" ~ stat1 ~ "else" ~ stat1 ^^ {case _ ~ _ ~ e ~ _ ~ s1 ~ _ ~ s2 => IfStat(e, s1, s2)} |
  "if" ~ "(" ~ expr ~ ")" ~ stat1 ^^ {case _ ~ _ ~ e ~ _ ~ s1 => IfStat(e, s1, ASTNil)}

  def case_stat : Parser[AST] =
    "case" ~ "(" ~ expr ~ ")" ~ case_body ~ "endcase" ^^
  {case _ ~ _ ~ e ~ _ ~ b ~ _ => CaseStat(e, b)}
  def case_body : Parser[List[AST]] = rep(case_body_stat)
  // Each item has one label: default, a literal giving Case(v, s), or a macro symbol giving
  // Case(Sym(name), s).
  def case_body_stat : Parser[AST] =
    "default" ~ ":" ~ stat1 ^^ {case _ ~ _ ~ s => Default(s)} |
  literal ~ ":" ~ stat1 ^^ {case v ~ _ ~ s => Case(v, s)} |
  macroSymbol ~ ":" ~ stat1 ^^ {case n ~ _ ~ s => Case(Sym(n.toString), s)}

  // Both init and step must be simple "name = expr" forms.
  def for_stat : Parser[AST] =
    "for" ~ "(" ~ assign_expr ~ ";" ~ expr ~ ";" ~ assign_expr ~ ")" ~ stat1 ^^
  {case _ ~ _ ~ e1 ~ _ ~ e2 ~ _ ~ e3 ~ _ ~ s => ForStat(e1, e2, e3, s)}

  def assign_expr : Parser[AST] =
    id ~ "=" ~ expr ^^ {case i ~ _ ~ e => AssignExpr(i, e)}

  def expr : Parser[AST] = expr1
  // concat_expr tries replication first: "{4{x}}" gives ConcatExpr2(IConst(4, "4"), Var("x"));
  // "{2, b}" finds no inner "{" and backtracks to ConcatExpr(List(2, b)).
  def expr1 : Parser[AST] =
    concat_expr | expr2

/**
 * Each level parses its operands with the next level down, so later rules bind tighter: & groups
 * before ^ and ~^, which group before |.
 */

  // conditional expression: cond ? e2 : e3
  def expr2: Parser[AST] =  logicalor_expr ~ opt("?" ~ expr ~ ":" ~ expr) ^^ {
    // With no "?" part the condition expression is returned unwrapped, so no CondExpr node is
    // added.
    case e1 ~ None => e1
    case e1 ~ Some(_ ~ e2 ~ _ ~ e3) => CondExpr(e1, e2, e3)
  }
  
  // replication {n{e}} or concatenation of expressions {e1, e2, ...}
  def concat_expr: Parser[AST] = 
    "{" ~ num ~ "{" ~ expr ~ "}" ~ "}" ^^ { case _ ~ n ~ _ ~ e ~ _ ~ _ => ConcatExpr2(n, e) } | 
    "{" ~ repsep(expr, ",") ~ "}" ^^ { case _ ~ es ~ _ => ConcatExpr(es) }
    
  // Each level folds left: "a || b || c" gives BinOp("||", BinOp("||", a, b), c).
  def logicalor_expr: Parser[AST] = logicaland_expr ~ rep("||" ~ logicaland_expr) ^^ {
    case e1 ~ lists => (e1 /: lists) { case (x, op ~ e) => BinOp(op, x, e)}
  }
  
  def logicaland_expr: Parser[AST] = bitor_expr ~ rep("&&" ~ bitor_expr) ^^ {
    case e1 ~ lists => (e1 /: lists) { case (x, op ~ e) => BinOp(op, x, e)}
  }
    
  def bitor_expr: Parser[AST] = bitexor_expr ~ rep("|" ~ bitexor_expr) ^^ {
    case e1 ~ lists => (e1 /: lists) { case (x, op ~ e) => BinOp(op, x, e)}  
  }
  
  def bitexor_expr: Parser[AST] = bitand_expr ~ rep(("^" | "~^") ~ bitand_expr) ^^ {
    case e1 ~ lists => (e1 /: lists) { case (x, op ~ e) => BinOp(op, x, e)}
  }

  def bitand_expr: Parser[AST] = relational_expr ~ rep("&" ~ relational_expr) ^^ {
    case e1 ~ lists => (e1 /: lists) { case (x, op ~ e) => BinOp(op, x, e)}
  }
  
  // All comparison operators share one level, so "a == b < c" groups as BinOp("<", BinOp("==", a,
  // b), c).
  def relational_expr: Parser[AST] = shift_expr ~ rep(("===" | "!==" | 
      "==" | "!=" | "<=" | "<" | ">=" | 
      ">") ~ shift_expr) ^^ {
    case e1 ~ lists => (e1 /: lists) { case (x, op ~ e) => BinOp(op, x, e)}
  }

  def shift_expr: Parser[AST] = additive_expr ~ rep(("<<" | ">>" |
      "<<<" | ">>>") ~ additive_expr) ^^ {
    case e1 ~ lists => (e1 /: lists) { case (x, op ~ e) => BinOp(op, x, e)}
  }
    
  // "a - b + c" gives BinOp("+", BinOp("-", a, b), c).
  def additive_expr: Parser[AST] = term ~ rep("+" ~ term | "-" ~ term) ^^ {
    case e1 ~ lists => (e1 /: lists) { case (x, op ~ t) => BinOp(op, x, t)}
  }


  def term: Parser[AST] = term2 ~ rep( (("*" | "/" | "%") ~ term2) ) ^^
      { case e1 ~ lists => (e1 /: lists)( (x, y) => y match { case op ~ p => BinOp(op, x, p) } ) }
  // "**" also folds left: "2 ** 3 ** 2" gives BinOp("**", BinOp("**", 2, 3), 2).
  def term2: Parser[AST] = prefix_expr ~ rep( ("**" ~ prefix_expr) ) ^^
      { case e1 ~ lists => (e1 /: lists)( (x, y) => y match { case op ~ p => BinOp(op, x, p) } ) }
  // One prefix operator is applied to a simple_expr, so "-a ** b" gives BinOp("**", UnaryOp("-",
  // a), b); a second prefix needs parentheses.
  def prefix_expr: Parser[AST] = ( ("~&" | "&" | "~|" | "~^" | "-" | "!" | "~") ~ simple_expr ^^
      { case op ~ e => UnaryOp(op, e) } ) | simple_expr
  def simple_expr: Parser[AST] = simple_expr1
  def simple_expr1: Parser[AST] = factor

  // A range "x[h:l]" is tried before an index "x[i]", which comes before a one-argument call
  // "f(e)"; a bare name is the last ident form.
  def factor: Parser[AST] =
    "(" ~> expr <~ ")" |
    literal |
    ( ident ~ "[" ~ expr ~ ":" ~ expr ~ "]" ^^ { case n ~ _ ~ e1 ~ _ ~ e2 ~ _ => Bits(Var(n.toString), e1, e2) }) |
    ( ident ~ "[" ~ expr ~ "]" ^^ { case n ~ _ ~ e ~ _ => ARef(n.toString, e) }  ) |
    ( ident ~ "(" ~ expr ~ ")" ^^ { case n ~ _ ~ e ~ _ => Funcall(n.toString, e) }) |
    ( ident ^^ (n => Var(n.toString) )) |
    ( macroSymbol ^^ (s => Sym(s.toString)) ) |
    ( stringLiteral ^^ (s => StrL(s.toString)) )

  // Based literal tokens come before plain numerals; num already yields an IConst, so it passes
  // through unchanged.
  def literal: Parser[AST] =
  ( binLiteral
    ^^ (x => { new BinLit(x) })
    | octLiteral
    ^^ (x => { new OctLit(x) })
    | hexLiteral
    ^^ (x => { new HexLit(x) })
    | decLiteral
    ^^ (x => { new DecLit(x) })
    | num
    ^^ (x => { x })
  )

  def constant_expr: Parser[AST] = expr

  def id =
    ident

  def binnum2: Parser[IConst] =
    // Digits are read in base 2: "101" gives IConst(5, "101"); any other digit makes
    // Integer.parseInt throw NumberFormatException.
    numericLit ^^ (ss => { IConst(Integer.parseInt(ss, 2), ss) })

  def octnum: Parser[IConst] =
    // Base 8: "17" gives IConst(15, "17").
    numericLit ^^ (ss => { IConst(Integer.parseInt(ss, 8), ss) })

  def num: Parser[IConst] =
    // toInt throws NumberFormatException for a numeral beyond Int range instead of yielding a
    // parse failure.
    numericLit ^^ (n => { IConst(n.toInt, n) })

  def hexLiteral: Parser[String] =
    // Each of these matchers accepts one token by its lexer class and returns its raw text.
    elem("hex literal", _.isInstanceOf[lexical.NumericHexLit]) ^^
      (_.chars)

  def octLiteral: Parser[String] =
    elem("oct literal", _.isInstanceOf[lexical.NumericOctLit]) ^^
      (_.chars)

  def binLiteral: Parser[String] =
    elem("bin literal", _.isInstanceOf[lexical.NumericBinLit]) ^^
      (_.chars)

  def decLiteral: Parser[String] =
    elem("dec literal", _.isInstanceOf[lexical.NumericDecLit]) ^^
      (_.chars)

  def macroSymbol: Parser[String] =
    elem("macro symbol", _.isInstanceOf[lexical.MacroSymbol]) ^^
      (_.chars)

  def stringLiteral: Parser[String] =
    elem("string literal", _.isInstanceOf[lexical.StringLit]) ^^ (x => x.chars)

}
