/*
 * Turns SFL source text into a list of SFLASTs.AST nodes using token-based parser combinators. The
 * companion object runs the text through LineParser, CommentEraser, Include and Macro. It rebuilds
 * the source with LineParser.expandLines and hands it to a fresh NewSFLParser. The class scans the
 * input with SLexical and matches the token stream against a grammar whose top rule,
 * compilation_unit, must consume every token; each rule builds one AST node from the pieces it
 * matched. The delimiter and reserved-word sets are filled in while the parser is constructed, so
 * they are in place before either parse method builds a Scanner.
 */
package sfl

import java.io._
import scala.util.parsing.combinator._
import scala.util.parsing.combinator.syntactical._
import scala.util.parsing.input.StreamReader
import scala.util.parsing.input.CharArrayReader
import java.io.Reader
import verilog.CommentSkipReader

object NewSFLParser {
  /**
   * The text-level passes run in a fixed order: split lines, CommentEraser, Include, Macro, then
   * expandLines rebuilds the source. Only after that does the grammar see it. Any failure prints a
   * message and returns an empty list. compilation_unit needs at least one definition, so an empty
   * result here only ever comes from a failure.
   */
  def parse(reader : Reader): List[SFLASTs.AST] = {
    val parser = new NewSFLParser()

    val result = LineParser.parse(reader)
    if (result.successful) {
      val lines2 = CommentEraser.eraseComment(result.get)
      val lines3 = Include.handleLines(lines2)
      val lines4 = Macro.handleLines(lines3)
      val source = LineParser.expandLines(lines4)
      val parseResult = parser.parse(source)
      parseResult match {
        // The whole Either is printed, not just its message, so the output reads as error:
        // Left(parse error: ...).
        case Left(message)=> println("error: " + parseResult); List()
        case Right(ast) => ast
      }
    } else {
      println("error: " + result)
      List()
    }
  }
}

class NewSFLParser
  extends StandardTokenParsers with ImplicitConversions
{
  import SFLASTs._

  /**
   * StandardTokenParsers types this field as a StdLexical, so SLexical is one; its delimiter and
   * reserved sets are extended further down in this class body.
   */
  override val lexical = new SLexical

  /**
   * The reader is wrapped in a CommentSkipReader before scanning. phrase makes the match fail
   * unless compilation_unit consumes every token. A failure becomes Left carrying the combinator's
   * message; a success becomes Right with the definitions in source order.
   */
  def parse(in : Reader) : Either[String, List[SFLASTs.AST]] = {
    val cin = new CommentSkipReader(in)
    val input = StreamReader(cin)
    val tokens = new lexical.Scanner(input)
    phrase(compilation_unit )(tokens) match {
      case Success(ast, _) =>
        return Right(ast)
      case e: NoSuccess =>
        return Left("parse error: " + e.msg)
    }
  }

  /**
   * Behaves like the Reader overload, except that the characters are scanned directly, without the
   * CommentSkipReader wrapper.
   */
  def parse(in : String) : Either[String, List[SFLASTs.AST]] = {
    val cin = new CharArrayReader(in.toCharArray())
    val tokens = new lexical.Scanner(cin)
    phrase(compilation_unit )(tokens) match {
      case Success(ast, _) =>
        return Right(ast)
      case e: NoSuccess =>
        return Left("parse error: " + e.msg)
    }
  }
  
  /**
   * At least one definition is required, so an empty token stream fails rather than yielding an
   * empty list.
   */
  def compilation_unit : Parser[List[SFLASTs.AST]] = (
    definition ~ rep(definition) ^^
    { case d ~ ds => d :: ds }
  )
  
  /**
   * Each alternative opens with a different reserved word (declare, module, circuit), so at most
   * one of them can match a given definition.
   */
  def definition : Parser[SFLASTs.AST] = (
      module_declaration
    | module_definition
    | circuit_definition
  )

  // module declaration
  
  def module_declaration : Parser[SFLASTs.AST] = (
      "declare" ~ identifier ~ "{" ~ opt(external_terminal_definition_list) ~ opt(parameter_declaration_list) ~ "}" ^^
      { case _ ~ id ~ _ ~ td ~ pd ~ _ =>
          SFLASTs.ModuleDecl(id, td, pd) }
  )
  
  // module definition
  
  def module_definition : Parser[SFLASTs.AST] = (
    "module" ~ identifier ~ module_or_circuit_body ^^
    { case _ ~ id ~ body => SFLASTs.ModuleDef(id, body) }
  )
  
  def circuit_definition : Parser[SFLASTs.AST] = (
    "circuit" ~ identifier ~ module_or_circuit_body ^^
    { case _ ~ id ~ body => SFLASTs.CircuitDef(id, body) }
  )
  
  /**
   * Every section is optional but must appear in this fixed order. A section written after a later
   * one is not picked up by its own opt, and the closing brace then fails to match. Element
   * definitions and common actions can both start with a plain identifier. On x = 1; the submodule
   * form fails at the =, rep stops there, and the line is left for the action parser.
   */
  def module_or_circuit_body : Parser[SFLASTs.AST] = (
    "{" ~ opt(module_declaration_list) ~ opt(external_terminal_definition_or_element_definition_list) ~
    opt(control_terminal_parameter_definition_list) ~ opt(stage_and_task_parameter_definition_list) ~
    opt(common_action_definition) ~ opt(action_definition_list) ~ opt(stage_operation_definition_list) ~ "}" ^^
    { case _ ~ mdl ~ etdedl ~ ctpdl ~ stpdl ~ cac ~ adl ~ sodl ~ _ =>
      SFLASTs.MCBody(mdl, etdedl, ctpdl, stpdl, cac, adl, sodl) }
  )

  def module_declaration_list : Parser[List[SFLASTs.AST]] = (
      module_declaration ~ rep(module_declaration) ^^
      { case d ~ ds => d :: ds }
  )
  
  def external_terminal_definition_or_element_definition_list :
  Parser[List[SFLASTs.AST]] = (
    external_terminal_definition_or_element_definition ~
    rep(external_terminal_definition_or_element_definition) ^^
    { case d ~ ds => d :: ds }
  )
  
  /**
   * The two alternatives begin with different reserved words, except for the identifier-led
   * submodule form, which is last inside element_definition.
   */
  def external_terminal_definition_or_element_definition :
  Parser[SFLASTs.AST] = (
      external_terminal_definition ^^ { case x => x }
    | element_definition ^^ { case x => x }
  )

  def external_terminal_definition_list :
  Parser[List[SFLASTs.AST]] = (
      external_terminal_definition ~ rep(external_terminal_definition) ^^
      { case d ~ ds => d :: ds }
  )
  
  /**
   * input, output and bidirect take declarators that may carry a width; instrin and instrout take
   * bare names. The kind keyword is kept as a string in TerminalDef.
   */
  def external_terminal_definition : Parser[SFLASTs.AST] = (
      "input" ~ terminal_declarator_list ~ ";" ^^
      { case _ ~ ds ~ _ => SFLASTs.TerminalDef("input", ds) }
    | "output" ~ terminal_declarator_list ~ ";" ^^
      { case _ ~ ds ~ _ => SFLASTs.TerminalDef("output", ds) }
    | "bidirect" ~ terminal_declarator_list ~ ";" ^^
      { case _ ~ ds ~ _ => SFLASTs.TerminalDef("bidirect", ds) }
    | "instrin" ~ terminal_list ~ ";" ^^
      { case _ ~ ts ~ _ => SFLASTs.TerminalDef("instrin", ts) }
    | "instrout" ~ terminal_list ~ ";" ^^
      { case _ ~ ts ~ _ => SFLASTs.TerminalDef("instrout", ts) }
  )
  
  def terminal_declarator_list : Parser[List[SFLASTs.AST]] = (
      terminal_declarator ~ rep("," ~> terminal_declarator) ^^
      { case t ~ ts => t :: ts }
  )
  
  /**
   * The width is optional: a<8> yields Terminal(Id(a), Some(IntConst(8))), while a alone yields
   * Terminal(Id(a), None).
   */
  def terminal_declarator : Parser[SFLASTs.AST] = (
    identifier ~ opt("<" ~> int_constant <~ ">") ^^
    { case id ~ n => SFLASTs.Terminal(id, n) }
  )

  // These statements run in the class initializer, after lexical is set and before any Scanner
  // exists. The string literals in this grammar are matched as Keyword tokens, so each one needs
  // to appear here or in the reserved set. Words in the reserved set are scanned as keywords, so
  // ident no longer accepts them as names.
  lexical.delimiters ++= Set(";", ",", "(", ")", "=", ":=",
      "[", "]", ":", ".", "{", "}", "||", "|", "@", "&",
      "+", ">>", "<<", "==", "^",
      "/|", "/@", "/&", "/", "\\",
      "#", "<", ">")
  lexical.reserved ++= Set("module", "circuit", "declare",
      "input", "output", "bidirect", "instrin", "instrout",
      "instrself", "instr_arg",
      "bus", "sel", "bus_v", "sel_v",
      "reg", "reg_ws", "reg_wr", "mem",
      "stage", "stage_name", "task", "segment",
      "state", "state_name", "first_state",
      "segment_name", "instruct",
      "par", "alt", "any", "if", "else",
      "goto", "call", "return",
      "generate",
      "relay", "finish"
  )


  // TERMINAL LISTS
  def terminal_list: Parser[List[AST]] = identifier ~ rep("," ~> identifier) ^^ {
      case t ~ ts => t :: ts
  }

  // ELEMENT DEFINITIONS
  def element_definition: Parser[AST] = "instrself" ~ terminal_list ~ ";" ^^ {
      case _ ~ tl ~ _ => ElementDef("instrself",tl)
  } | "bus" ~ terminal_declarator_list ~ ";" ^^ {
      case _ ~ tl ~ _ => ElementDef("bus",tl)
  } | "sel" ~ terminal_declarator_list ~ ";" ^^ {
      case _ ~ tl ~ _ => ElementDef("sel",tl)
  } | "bus_v" ~ terminal_declarator_list ~ ";" ^^ {
      case _ ~ tl ~ _ => ElementDef("bus_v",tl)
  } | "sel_v" ~ terminal_declarator_list ~ ";" ^^ {
      case _ ~ tl ~ _ => ElementDef("sel_v",tl)
  } | "reg" ~ terminal_declarator_list ~ ";" ^^ {
      case _ ~ tl ~ _ => ElementDef("reg",tl)
  } | "reg_ws" ~ terminal_declarator_list ~ ";" ^^ {
      case  _ ~ tl ~ _ => ElementDef("reg_ws",tl)
  } | "reg_wr" ~ terminal_declarator_list ~ ";" ^^ {
      case _ ~ tl ~ _ => ElementDef("reg_wr",tl)
  } | "mem" ~ memory_declarator_list ~ ";" ^^ {
      case _ ~ tl ~ _ => ElementDef("mem",tl)
  } | identifier ~ module_list ~ ";" ^^ { 
      case id ~ ml ~ _ => Submodule(id,ml)
  }

  def memory_declarator_list: Parser[List[AST]] = memory_declarator ~ rep("," ~> memory_declarator) ^^ {
      case x ~ xs => x::xs
  }

  /**
   * The size in brackets is required and the width is optional: m[256]<8> gives MemDecl(Id(m),
   * IntConst(256), Some(IntConst(8))).
   */
  def memory_declarator: Parser[AST] = identifier ~ "[" ~ int_constant ~ "]" ~ opt("<" ~> int_constant <~ ">") ^^ {
      case id ~ _ ~ sz ~ _ ~ w => MemDecl(id,sz,w)
  }

  // SUBMODULES
  def module_list: Parser[List[AST]] = identifier_list

  // PARAMETER DECLARATION
  def parameter_declaration_list: Parser[List[AST]] = parameter_declaration ~ rep(parameter_declaration) ^^ {
      case d ~ ds => d::ds
  }

  /**
   * The parentheses may be empty, which stores None as the argument list.
   */
  def parameter_declaration: Parser[AST] = "instr_arg" ~ identifier ~ "(" ~ opt(terminal_list) ~ ")" ~ ";" ^^ {
      case _ ~ id ~ _ ~ ids ~ _ ~ _ => InstrArg(id,ids)
  }

  // IMPLEMENTATION PARAMETER DECLARATION
  def control_terminal_parameter_definition_list: Parser[List[AST]] = control_terminal_parameter_definition ~ rep(control_terminal_parameter_definition) ^^ {
      case d ~ ds => d::ds
  }


  /**
   * The plain form is tried first. On a.b it fails at the dot, and the dotted form then wraps both
   * names in a DotRef.
   */
  def control_terminal_parameter_definition: Parser[AST] =
    ( "instr_arg" ~ identifier ~ "(" ~ opt(identifier_list) ~ ")" ~ ";" ^^ {
        case _ ~ id ~ _ ~ ids ~ _ ~ _ => InstrArg(id, ids)  
      }
    | "instr_arg" ~ identifier ~ "." ~ identifier ~ "(" ~ opt(identifier_list) ~ ")" ~ ";" ^^ {
        case _ ~ id1 ~ _ ~ id2 ~ _ ~ ids ~ _ ~ _ => InstrArg(DotRef(id1, id2), ids)  
      }
    )

  def stage_and_task_parameter_definition_list: Parser[List[AST]] =
    stage_and_task_parameter_definition ~ rep(stage_and_task_parameter_definition) ^^ { 
      case (d ~ ds) => d :: ds }

  def stage_and_task_parameter_definition: Parser[AST] =
    "stage_name" ~ identifier ~ "{" ~ opt(task_parameter_definition_list) ~ "}" ^^ {
      case _ ~ id ~ _ ~ tps ~ _ => StageDef(id, tps) }

  def task_parameter_definition_list: Parser[List[AST]] =
    task_parameter_definition ~ rep(task_parameter_definition) ^^ {
      case d ~ ds => d :: ds }

  def task_parameter_definition: Parser[AST] =
    "task" ~ identifier ~ "(" ~ opt(identifier_list) ~ ")" ~ ";" ^^ {
      case _ ~ id ~ _ ~ ids ~ _ ~ _ => TaskDef(id, ids) }

  def common_action_definition: Parser[AST] = action

  def action_definition_list: Parser[List[AST]] =
    action_definition ~ rep(action_definition) ^^ { 
      case (d ~ ds) => d :: ds }

  /**
   * For instruct a.b act the names are reordered into Instruct(Id(b), Some(Id(a)), act): the name
   * after the dot comes first and the qualifier goes into the Option. On a dotted name, the
   * undotted form fails because no action starts with a dot, and the second alternative is then
   * tried.
   */
  def action_definition: Parser[AST] =
    ( "instruct" ~ identifier ~ action ^^ { case _ ~ id ~ a => Instruct(id, None, a) }
    | "instruct" ~ identifier ~ "." ~ identifier ~ action ^^ { 
        case _ ~ id1 ~ _ ~ id2 ~ a => Instruct(id2, Option(id1), a) }
    )

  def stage_operation_definition_list: Parser[List[AST]] =
    stage_operation_definition ~ rep(stage_operation_definition) ^^ 
      { case d ~ ds => d :: ds }

  /**
   * The seven inner sections follow a fixed order; Stage stores each one as an Option, with None
   * when the section is absent.
   */
  def stage_operation_definition: Parser[AST] =
      "stage" ~ identifier ~ "{" ~ 
      opt(state_definition_list) ~ opt(segment_definition_list) ~
      opt(first_state_definition) ~ opt(common_action_definition) ~
      opt(state_action_definition_list) ~ opt(segment_action_definition_list)~ "}" ^^ { 
    case _ ~ id ~ _ ~ s1 ~ s2 ~ fs ~ ca ~ a1 ~ a2 ~ _ => 
      Stage(id, s1, s2, fs, ca, a1, a2)
  }

  def state_definition_list: Parser[List[AST]] =
    state_definition ~ rep(state_definition) ^^ {
      case d ~ ds => d :: ds }

  def state_definition: Parser[AST] =
    "state_name" ~ identifier_list ~ ";" ^^ {
      case _ ~ ids ~ _ => StateDef(ids) }

  def segment_definition_list: Parser[List[AST]] =
    segment_definition ~ rep(segment_definition) ^^ {
      case d ~ ds => d :: ds }

  def segment_definition: Parser[AST] =
    "segment_name" ~ identifier_list ~ ";" ^^ { 
      case _ ~ ids ~ _ => SegmentDef(ids) }


/**
 * The SFL parser. This parser is responsible for parsing SFL programs and
 * for generating an AST.
 */
  
  
  def first_state_definition: Parser[AST] = {
    keyword("first_state") ~ identifier ~ keyword(";") ^^ {
      case _ ~ id ~ _ => FirstState(id)
    }
  }
  
  def state_action_definition_list: Parser[List[AST]] = {
    state_action_definition ~
    rep(state_action_definition) ^^ {
      case d ~ ds => d :: ds
    }
  }
  
  def state_action_definition: Parser[AST] = {
    keyword("state") ~ identifier ~ action ^^ {
      case _ ~ id ~ a => StateAction(id, a)
    }
  }
  
  def segment_action_definition_list: Parser[List[AST]] = {
    segment_action_definition ~
    rep(segment_action_definition) ^^ {
      case d ~ ds => d :: ds
    }
  }
  
  /**
   * Unlike a stage, a segment requires a first_state line; only the state list, the common action
   * and the state actions may be left out.
   */
  def segment_action_definition: Parser[AST] = {
    keyword("segment") ~ identifier ~ "{" ~ opt(state_definition_list) ~ 
    first_state_definition ~ opt(common_action_definition) ~
    opt(state_action_definition_list) ~ "}" ^^ {
      case _ ~ id ~ _ ~ ss ~ fs ~ ca ~ sa ~ _ => SegmentAction(id, ss, fs, ca, sa)
    }
  }
  
  /**
   * The keyword-led blocks are tried before single_action, which handles every statement form
   * including a bare ;. An if wraps exactly one action, so several actions under one condition
   * need a par block.
   */
  def action: Parser[AST] = {
    ( "par" ~ "{" ~ opt(action_list) ~ "}" ^^ {
        case _ ~ _ ~ as ~ _ => ParBlock(as)
      }
    | "alt" ~ alt_any_body ^^ {
        case _ ~ b => AltBlock(b)
      }
    | "any" ~ alt_any_body ^^ {
        case _ ~ b => AnyBlock(b)
      }
    | "if" ~ "(" ~ condition ~ ")" ~ action ^^ {
        case _ ~ _ ~ c ~ _ ~ a => IfBlock(c, a)
      }
    | single_action ^^ {
        case sa => sa
      }
    )
  }
  
  def action_list: Parser[List[AST]] = {
    action ~ rep(action) ^^ {
      case a ~ as => a :: as
    }
  }
  
  /**
   * At least one condition : action pair is required; the else branch is optional and must come
   * last.
   */
  def alt_any_body: Parser[AST] = {
    "{" ~ conditional_action_list ~ opt(else_action) ~ "}" ^^ {
      case _ ~ cas ~ ea ~ _ => AltAnyBody(cas, ea)
    }
  }
  
  def conditional_action_list: Parser[List[AST]] = {
    conditional_action ~ rep(conditional_action) ^^ {
      case a ~ as => a :: as
    }
  }
  
  def conditional_action: Parser[AST] = {
    condition ~ keyword(":") ~ action ^^ {
      case c ~ _ ~ a => ConditionalAction(c, a)
    }
  }
  
  def condition: Parser[AST] = {
    expression
  }
  
  def else_action: Parser[AST] = {
    keyword("else") ~ keyword(":") ~ action ^^ { 
      case _ ~ _ ~ a => ElseAction(a)
    }
  }
  


  /**
   * A later form is reached only when every earlier one fails. The name-led forms fail at their
   * second token when the statement continues differently; for example, a.b = e fails the first
   * form at the dot. The undotted call f(x); is tried before the dotted call form, and a lone ;
   * gives EmptyStat.
   */
  def single_action : Parser[AST] =
    (identifier ~ "=" ~ expression ~ ";" ^^ 
        { case (id : AST) ~ _ ~ e ~ _ => Move(id, e) }
    | identifier ~ "." ~ identifier ~ "=" ~ expression ~ ";" ^^ 
        { case (id1 : AST) ~ _ ~ (id2 : AST) ~ _ ~ e ~ _ => Move(DotRef(id1, id2), e) }
    | identifier ~ ":=" ~ expression ~ ";" ^^ 
        { case (id : AST) ~ _ ~ e ~ _ => WriteToReg(id, e) }
    | (identifier ~ "[" ~ expression ~ "]" ~ ":=" ~ expression ~ ";" ^^ 
        { case (id : AST) ~ _ ~ e1 ~ _ ~ _ ~ e2 ~ _ => WriteToMem(id, e1, e2) })
    | ("goto" ~ identifier ~ ";" 
         ^^ { case _ ~ (id : AST) ~ _ => Goto(id) })
    // id2 represents the argument
    | ("call" ~ identifier ~ "(" ~ opt(identifier) ~ ")" ~ ";" 
         ^^ { case _ ~ (id : AST) ~ _ ~ (id2 : Option[AST]) ~ _ ~ _ => SegmentCall(id, id2) })
    | "return" ~ ";"
         ^^ { case _ ~ _ => Return() }
    | ("generate" ~ identifier ~ "." ~ identifier ~ "(" ~ opt(expression_list) ~ ")" ~ ";" 
        ^^ { case _ ~ (id1 : AST) ~ _ ~ (id2 : AST) ~ _ ~ (es : Option[List[AST]]) ~ _ ~ _ => Generate(id1, id2, es) })
    | ("relay" ~ identifier ~ "." ~ identifier ~ "(" ~ opt(expression_list) ~ ")" ~ ";" 
        ^^ { case _ ~ (id1 : AST) ~ _ ~ (id2 : AST) ~ _ ~ (es : Option[List[AST]]) ~ _ ~ _ => Relay(id1, id2, es) })
    | "finish" ~ ";"
        ^^ { case _ ~ _ => Finish() }
    | identifier ~ "(" ~ opt(expression_list) ~ ")" ~ ";" 
        ^^ { case (id : AST) ~ _ ~ (es : Option[List[AST]]) ~ _ ~ _ => InvokeStat(id, es) }
    | ((identifier ~ "." ~ identifier) ~ "(" ~ opt(expression_list) ~ ")" ~ ";" 
        ^^ { case (id1 : AST) ~ _ ~ (id2 : AST) ~ _ ~ (es : Option[List[AST]]) ~ _ ~ _ => InvokeStat(DotRef(id1, id2), es) })
    | ";"
        ^^ { _ => EmptyStat() }
    )
   
  

/**
 * Parser for SFL.
 */
  import lexical.{MacroSymbol, NumericHexLit, NumericOctLit, NumericBinLit}

  def expression_list: Parser[List[AST]] = expression ~ rep("," ~> expression) ^^ {
    case e ~ l => e :: l
  }

  /**
   * Binary operators have no precedence and group to the right, because the right side is itself
   * an expression: a + b & c parses as Expr(+, Id(a), Expr(&, Id(b), Id(c))). When no operator
   * follows, the first alternative fails and the second parses the term again.
   */
  def expression: Parser[AST] = (term ~ ("||" | "@" | "&" | "|" | "+" | ">>" | "<<" | "==") ~ expression ^^ {
    case t1 ~ op ~ t2 => Expr(op, t1, t2)
  }
  | term ^^ { case t => t })

  /**
   * Prefix operators nest through the recursive term. n#t puts the operand first: 16#x becomes
   * SignExt(Id(x), IntConst(16)). A bit range a<7:0> gives BitExtract(Id(a), IntConst(7),
   * Some(IntConst(0))), while a<3> leaves the last field None.
   */
  def term: Parser[AST] = (("^" | "/|" | "/@" | "/&" | "/" | "\\") ~ term ^^ {
    case op ~ t => UnaryExpr(op, t)
  }
  | int_constant ~ "#" ~ term ^^ { case n ~ _ ~ e => SignExt(e, n)}
  | element ~ "<" ~ int_constant ~ opt(":" ~> int_constant) ~ ">" ^^ {
    case e ~ op ~ pos1 ~ pos2 ~ cp => BitExtract(e, pos1, pos2)
  }
  | element ^^ { case e => e })

  /**
   * Longer forms come first because an alternative that succeeds is never retried. If a.b were
   * tried before a.b(x).c, it would succeed on a.b and leave (x).c to fail the enclosing rule. As
   * an example, a.b(x).c gives InvokeRef(InvokeAct(DotRef(Id(a), Id(b)), Some(List(Id(x)))),
   * Id(c)).
   */
  def element: Parser[AST] = ("(" ~ expression ~ ")" ^^ { case op ~ e ~ cp => e }
  | (hex_constant | oct_constant | bin_constant) ^^ { case c => c }
  | identifier ~ "[" ~ expression ~ "]" ^^ { case id ~ op ~ e ~ cp => MemRef(id, e) }
  | identifier ~ "." ~ identifier ~ "(" ~ opt(expression_list) ~ ")" ~ "." ~ identifier ^^ {
    case s1 ~ dot ~ s2 ~ op ~ l ~ cp ~ d ~ s3 => InvokeRef(InvokeAct(DotRef(s1, s2), l), s3)
  }
  | identifier ~ "." ~ identifier ^^ {
    case s1 ~ dot ~ s2 => DotRef(s1, s2)
  }
  | identifier ~ "(" ~ opt(expression_list) ~ ")" ~ "." ~ identifier ^^ {
    case s1 ~ op ~ l ~ cp ~ d ~ s2 => InvokeRef(InvokeAct(s1, l), s2)
  }
  | identifier ^^ { case id => id })

  /**
   * ident accepts only identifier tokens, so a reserved word never becomes an Id node.
   */
  def identifier: Parser[AST] = ident ^^ {
    case id => Id(id.toString)
  }

  def identifier_list: Parser[List[AST]] = identifier ~ rep("," ~> identifier) ^^ {
    case id ~ l => id :: l
  }

  /**
   * A decimal token whose value exceeds Long.MaxValue makes toLong throw NumberFormatException
   * instead of failing the parse.
   */
  def int_constant: Parser[AST] = decLiteral ^^ {
    case x => IntConst(x.toLong)
  }

  /**
   * Binary, octal and hex constants keep the token text as it stands; no numeric conversion
   * happens here.
   */
  def bin_constant: Parser[AST] = binLiteral ^^ {
    case x => BinConst(x)
  }

  def oct_constant: Parser[AST] = octLiteral ^^ {
    case x => OctConst(x)
  }

  def hex_constant: Parser[AST] = hexLiteral ^^ {
    case x => HexConst(x)
  }

  // Tokens
  def hexLiteral: Parser[String] = elem("hex literal", _.isInstanceOf[NumericHexLit]) ^^ (_.chars)
  /**
   * Each of these rules accepts a single token by its class and yields the token's text; which
   * characters form each class is decided by SLexical.
   */
  def octLiteral: Parser[String] = elem("oct literal", _.isInstanceOf[NumericOctLit]) ^^ (_.chars)
  def binLiteral: Parser[String] = elem("bin literal", _.isInstanceOf[NumericBinLit]) ^^ (_.chars)
  def decLiteral: Parser[String] = elem("dec literal", _.isInstanceOf[lexical.NumericLit]) ^^ (_.chars)
  def macroSymbol: Parser[String] = elem("macro symbol", _.isInstanceOf[MacroSymbol]) ^^ (_.chars)
}
