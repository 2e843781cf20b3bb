/*
 * Parses SFL source into SFLASTs.AST nodes by reading characters directly with JavaTokenParsers.
 * Each quoted literal or regex matches raw text after whitespace is skipped, and identifiers
 * follow Java identifier rules with no reserved words. The companion object runs line,
 * CommentEraser, Include and Macro passes before parsing, and turns any failure into a printed
 * message and an empty list. Each rule builds one SFLASTs node from what it matched, and parseAll
 * requires the whole input to be consumed.
 */
package sfl

import java.io._
import scala.util.parsing.combinator._

object SFLParser {
  /**
   * The passes run in order: split lines, CommentEraser, Include, Macro, then expandLines rebuilds
   * the source. A failed ParseResult is printed whole and an empty list is returned. A success
   * always holds at least one definition, so an empty list means failure.
   */
  def parse(reader : Reader): List[SFLASTs.AST] = {
    val parser = new SFLParser()

    val result = LineParser.parse(reader)
    if (result.successful) {
      val lines2 = CommentEraser.eraseComment(result.get)
      val lines3 = Include.handleLines(lines2)
      val lines4 = Macro.handleLines(lines3)
      val source = LineParser.expandLines(lines4)
      val parseResult = parser.parse(source)
      if (parseResult.successful) {
        parseResult.get
      } else {
        println("error: " + parseResult)
        List()
      }

    } else {
      println("error: " + result)
      List()
    }
  }
}

class SFLParser extends JavaTokenParsers {
  import SFLASTs._


  /**
   * parseAll fails unless the whole input is consumed, apart from trailing whitespace. Neither
   * overload runs the passes that the companion object applies first.
   */
  def parse(in: String) = parseAll(compilation_unit, in)
  def parse(reader: java.io.Reader) = parseAll(compilation_unit, reader)

  def compilation_unit: Parser[List[AST]] =
    definition ~ rep(definition) ^^ { case d ~ ds => d::ds }

  /**
   * Nothing is reserved, so the three kinds are told apart only by their leading literal.
   */
  def definition: Parser[AST] =
    module_declaration | module_definition | circuit_definition

  def module_declaration: Parser[AST] =
    "declare" ~ identifier ~ "{" ~ opt(external_terminal_definition_list) ~
      opt(parameter_declaration_list) ~ "}" ^^ { case _ ~ id ~ _ ~ td ~ pd ~ _ =>
        ModuleDecl(id, td, pd) }

  def module_definition: Parser[AST] =
    "module" ~ identifier ~ module_or_circuit_body ^^ {
      case _ ~ id ~ body => ModuleDef(id, body) }

  def circuit_definition: Parser[AST] =
    "circuit" ~ identifier ~ module_or_circuit_body ^^ {
      case _ ~ id ~ body => CircuitDef(id, body) }

  /**
   * Every section is optional but must appear in this order. A section written after a later one
   * is not matched by its opt, and the closing brace then fails.
   */
  def module_or_circuit_body: Parser[AST] =
    "{" ~ opt(module_declaration_list) ~
      opt(external_terminal_definition_or_element_definition_list) ~
      opt(control_terminal_parameter_definition_list) ~
      opt(stage_and_task_parameter_definition_list) ~
      opt(common_action_definition) ~ opt(action_definition_list) ~
      opt(stage_operation_definition_list) ~ "}" ^^ {
      case _ ~ mdl ~ etdedl ~ ctpdl ~ stpdl ~ cac ~ adl ~ sodl ~ _ =>
        MCBody(mdl, etdedl, ctpdl, stpdl, cac, adl, sodl) }

  def module_declaration_list: Parser[List[AST]] =
    module_declaration ~ rep(module_declaration) ^^ { case md ~ mds => md::mds }

  def external_terminal_definition_or_element_definition_list:
    Parser[List[AST]] =
    external_terminal_definition_or_element_definition ~
    rep(external_terminal_definition_or_element_definition) ^^
    { case d ~ ds => d::ds }

  def external_terminal_definition_or_element_definition: Parser[AST] =
    (external_terminal_definition ^^ (x => x) |
     element_definition ^^ (x => x))

  def external_terminal_definition_list: Parser[List[AST]] =
    external_terminal_definition ~ rep(external_terminal_definition) ^^ {
      case d ~ ds => d::ds }

  /**
   * Only the first three kinds accept a width after each name; instrin and instrout take bare
   * identifiers.
   */
  def external_terminal_definition: Parser[AST] =
    ("input" ~ terminal_declarator_list ~ ";" ^^
      { case _ ~ ds ~ _ => TerminalDef("input", ds) } |
    "output" ~ terminal_declarator_list ~ ";" ^^
      { case _ ~ ds ~ _ => TerminalDef("output", ds) } |
    "bidirect" ~ terminal_declarator_list ~ ";" ^^
      { case _ ~ ds ~ _ => TerminalDef("bidirect", ds) } |
    "instrin" ~ terminal_list ~ ";" ^^
      { case _ ~ ts ~ _ => TerminalDef("instrin", ts) } |
    "instrout" ~ terminal_list ~ ";" ^^
      { case _ ~ ts ~ _ => TerminalDef("instrout", ts) })


  def terminal_declarator_list: Parser[List[AST]] ={
    terminal_declarator~rep(","~>terminal_declarator) ^^ {
      case t~ts => t::ts
    }
  }
  def terminal_declarator: Parser[AST] = {
    identifier~opt("<"~>int_constant<~">") ^^ {
      case id~n => Terminal(id,n)
    }
  }

  def terminal_list: Parser[List[AST]] = {
    identifier~rep(","~>identifier) ^^ {
      case t~ts => t::ts
    }
  }

  /**
   * A literal can match a prefix of a longer word. On reg_ws r; the reg form matches reg, reads
   * _ws as an identifier, then fails at r, and | moves on until the reg_ws form succeeds; bus_v
   * and sel_v are reached the same way. The submodule form is last because ident also matches
   * keyword text, so reg x; would otherwise become a Submodule.
   */
  def element_definition: Parser[AST] = {
     "instrself"~terminal_list~";" ^^ { case _~ts~_ => ElementDef("instrself",ts) } |
     "bus"~terminal_declarator_list~";" ^^ { case _~ts~_ => ElementDef("bus",ts) } |
     "sel"~terminal_declarator_list~";" ^^ { case _~ts~_ => ElementDef("sel",ts) } |
     "bus_v"~terminal_declarator_list~";" ^^ { case _~ts~_ => ElementDef("bus_v",ts) } |
     "sel_v"~terminal_declarator_list~";" ^^ { case _~ts~_ => ElementDef("sel_v",ts) } |
     "reg"~terminal_declarator_list~";" ^^ { case _~ts~_ => ElementDef("reg",ts) } |
     "reg_ws"~terminal_declarator_list~";" ^^ { case _~ts~_ => ElementDef("reg_ws",ts) } |
     "reg_wr"~terminal_declarator_list~";" ^^ { case _~ts~_ => ElementDef("reg_wr",ts) } |
     "mem"~memory_declarator_list~";" ^^ { case _~ts~_ => ElementDef("mem",ts) } |
     identifier~module_list~";" ^^ { case id~ms~_ => Submodule(id,ms) }
  }

  def memory_declarator_list: Parser[List[AST]] = {
    memory_declarator~rep(","~>memory_declarator) ^^ {
      case d~ds => d::ds
    }
  }
  def memory_declarator: Parser[AST] = {
    identifier~"["~int_constant~"]"~opt("<"~>int_constant<~">") ^^ {
      case id~_~sz~_~w => MemDecl(id,sz,w)
    }
  }
  def module_list : Parser[List[AST]] = {
    identifier_list
  }
  def parameter_declaration_list: Parser[List[AST]] = {
    parameter_declaration~(rep(parameter_declaration)) ^^ {
      case d~ds => d::ds
    }
  }
  def parameter_declaration: Parser[AST] = {
    "instr_arg"~identifier~"("~opt(terminal_list)~")"~";" ^^ {
      case _~id~_~ids~_~_ => InstrArg(id,ids)
    }
  }
  def control_terminal_parameter_definition_list: Parser[List[AST]] = {
    control_terminal_parameter_definition~rep(control_terminal_parameter_definition) ^^ {
      case d~ds => d::ds
    }
  }


  /**
   * The plain form is tried first and fails at the dot on a.b, which lets the dotted form build a
   * DotRef.
   */
  def control_terminal_parameter_definition: Parser[AST] =
    "instr_arg" ~ identifier ~ "(" ~ opt(identifier_list) ~ ")" ~ ";" ^^ {
      case _ ~ id ~ _ ~ ids ~ _ ~ _ => InstrArg(id, ids)
    } |
    "instr_arg" ~ identifier ~ "." ~ identifier ~ "(" ~ opt(identifier_list) ~ ")" ~ ";" ^^ {
      case _ ~ id1 ~ _ ~ id2 ~ _ ~ ids ~ _ ~ _ => InstrArg(DotRef(id1, id2), ids)
    }

  def stage_and_task_parameter_definition_list: Parser[List[AST]] =
    stage_and_task_parameter_definition ~ rep(stage_and_task_parameter_definition) ^^ {
      case d~ds =>
        d::ds
    }

  def stage_and_task_parameter_definition: Parser[AST] =
    "stage_name" ~ identifier ~ "{" ~ opt(task_parameter_definition_list) ~ "}" ^^ {
      case _ ~ id ~ _ ~ tps ~ _ =>
        StageDef(id, tps)
    }

  def task_parameter_definition_list: Parser[List[AST]] =
    task_parameter_definition ~ rep(task_parameter_definition) ^^ {
      case d~ds =>
        d::ds
    }

  def task_parameter_definition: Parser[AST] =
    "task" ~ identifier ~ "(" ~ opt(identifier_list) ~ ")" ~ ";" ^^ {
      case _ ~ id ~ _ ~ ids ~ _ ~ _ =>
        TaskDef(id, ids)
    }

  def common_action_definition: Parser[AST] =
    action

  def action_definition_list: Parser[List[AST]] =
    action_definition ~ rep(action_definition) ^^ {
      case d~ds =>
        d::ds
    }

  /**
   * For instruct a.b act the result is Instruct(Id(b), Some(Id(a)), act): the name after the dot
   * comes first.
   */
  def action_definition: Parser[AST] =
    "instruct" ~ identifier ~ action ^^ {
      case _ ~ id ~ a => Instruct(id, None, a)
    } |
    "instruct" ~ identifier ~ "." ~ identifier ~ action ^^ {
      case _ ~ id1 ~ _ ~ id2 ~ a => Instruct(id2, Option(id1), a)
    }

  def stage_operation_definition_list: Parser[List[AST]] =
    stage_operation_definition ~ rep(stage_operation_definition) ^^ {
      case d~ds =>
        d::ds
    }

  /**
   * Each section becomes an Option in Stage, with None when it is absent; their order is fixed.
   */
  def stage_operation_definition: Parser[AST] =
    "stage" ~ identifier ~ "{" ~
      opt(state_definition_list) ~
      opt(segment_definition_list) ~
      opt(first_state_definition) ~
      opt(common_action_definition) ~
      opt(state_action_definition_list) ~
      opt(segment_action_definition_list) ~
      "}" ^^ {
      case _ ~ id ~ _ ~
        s1 ~
        s2 ~
        fs  ~
        ca  ~
        a1  ~
        a2 ~ _ =>
          Stage(id, s1, s2, fs, ca, a1, a2)
    }

  def state_definition_list: Parser[List[AST]] =
    state_definition ~ rep(state_definition) ^^ {
      case d~ds =>
        d::ds
    }

  def state_definition: Parser[AST] =
    "state_name" ~ identifier_list ~ ";" ^^ {
      case _ ~ ids ~ _=>
        StateDef(ids)
    }

  def segment_definition_list: Parser[List[AST]] =
    segment_definition ~ rep(segment_definition) ^^ {
      case d~ds =>
        d::ds
    }



  ////////////////
  // segment_definition ::= "segment_name" identifier_list ";" ;
  def segment_definition: Parser[AST] =
    "segment_name" ~ identifier_list ~ ";" ^^ {
      case _ ~ ids ~ _ => SegmentDef(ids) }

  ////////////////
  // first_state_definition ::= "first_state" identifier ";" ;
  def first_state_definition: Parser[AST] =
    "first_state" ~ identifier ~ ";" ^^ {
      case _ ~ id ~ _ => FirstState(id) }

  ////
  // state_action_definition_list ::= state_action_definition | state_action_definition state_action_definition_list
  // state_action_definition ::= "state" identifier action ;
  def state_action_definition_list: Parser[List[AST]] =
    state_action_definition ~ rep(state_action_definition) ^^ {
      case d ~ ds => d :: ds
    }
  def state_action_definition: Parser[AST] =
    "state" ~ identifier ~ action ^^ {
      case _ ~ id ~ a => StateAction(id, a) }

  ////////////////
  // segment_action_definition_list ::= segment_action_definition | segment_action_definition segment_action_definition_list
  // segment_action_definition ::= "segment" identifier "{" [state_definition_list] first_state_definition
  //   [common_action_definition] [state_action_definition_list] "}" ;
  def segment_action_definition_list: Parser[List[AST]] =
    segment_action_definition ~ rep(segment_action_definition) ^^ {
      case d ~ ds => d :: ds
    }
  /**
   * first_state_definition has no opt here, so a segment without a first_state line fails.
   */
  def segment_action_definition: Parser[AST] =
    "segment" ~ identifier ~ "{" ~ opt(state_definition_list) ~
      first_state_definition ~ opt(common_action_definition) ~ opt(state_action_definition_list) ~ "}" ^^ {
      case _ ~ id ~ _ ~ ss ~ fs ~ ca ~ sa ~ _ => SegmentAction(id, ss, fs, ca, sa) }

    ////////////////
  // action ::= "par" "{" [action_list] "}"
  //   | "alt" alt_any_body
  //   | "any" alt_any_body
  //   | "if" "(" condition ")" action
  //   | single_action
  // action_list ::= action | action action_list

  def action: Parser[AST] =
    ("par" ~ "{" ~ opt(action_list) ~ "}") ^^ { case _ ~ _ ~ as ~ _ => ParBlock(as) } |
      ("alt" ~ alt_any_body) ^^ { case _ ~ b => AltBlock(b) } |
      ("any" ~ alt_any_body) ^^ { case _ ~ b => AnyBlock(b) } |
      ("if" ~ "(" ~ condition ~ ")" ~ action) ^^ { case _ ~ _ ~ c ~ _ ~ a => IfBlock(c, a) } |
      single_action ^^ { case a => a }

  /**
   * Actions follow one another with no separator; each action ends itself with ; or a closing
   * brace.
   */
  def action_list: Parser[List[AST]] =
    action ~ rep(action) ^^ {
      case a ~ as => a :: as
    }

  /**
   * At least one condition : action pair is required, and the optional else branch comes last.
   */
  def alt_any_body: Parser[AST] =
    ("{" ~ conditional_action_list ~ opt(else_action) ~"}") ^^ {
      case _ ~ cas ~ ea ~ _ => AltAnyBody(cas, ea) }

  def conditional_action_list: Parser[List[AST]] = conditional_action ~ rep(conditional_action) ^^ { case a ~ as => a :: as }
  /**
   * A condition is any expression, followed by : and exactly one action.
   */
  def conditional_action: Parser[AST] = condition ~ ":" ~ action ^^ { case c ~ _ ~ a => ConditionalAction(c, a) }
  def condition: Parser[AST] = expression
  def else_action: Parser[AST] = "else" ~ ":" ~ action ^^ { case _ ~ _ ~ a => ElseAction(a) }



	// One SFL statement: tried form by form, the first that matches wins.
	def single_action: Parser[SFLASTs.AST] =

		   // Because nothing is reserved, keyword statements are first tried by the identifier-led
		   // forms. On goto s; ident reads goto, the next token s fails each of those forms, and
		   // the goto alternative is reached only after they fail; return; and finish; pass the
		   // same way and fail at the ;.
		   identifier ~ "=" ~ expression ~ ";" ^^
		{ case (id ~ _ ~ e ~ _) => SFLASTs.Move(id, e) } |
            identifier ~ "." ~ identifier ~ "=" ~ expression ~ ";" ^^
		{ case (id1 ~ _ ~ id2 ~ _ ~ e ~ _) =>
		  	 SFLASTs.Move(SFLASTs.DotRef(id1, id2), e) } |
            identifier ~ ":=" ~ expression ~ ";" ^^
		{ case (id ~ _ ~ e ~ _) => SFLASTs.WriteToReg(id, e) } |
            identifier ~ "[" ~ expression ~ "]" ~ ":=" ~ expression ~ ";" ^^
		{ case (id ~ _ ~ e1 ~ _ ~ _ ~ e2 ~ _) => SFLASTs.WriteToMem(id, e1, e2) } |
        "goto" ~ identifier ~ ";" ^^
		{ case (_ ~ id ~ _) => SFLASTs.Goto(id) } |
        "call" ~ identifier ~ "(" ~ opt(identifier) ~ ")" ~ ";" ^^
		{ case (_ ~ id ~ _ ~ id2 ~ _ ~ _) => SFLASTs.SegmentCall(id, id2) } |
        "return" ~ ";" ^^
		{ case (_ ~ _) => SFLASTs.Return() } |
        "generate" ~ identifier ~ "." ~ identifier ~ "(" ~ opt(expression_list) ~ ")" ~ ";" ^^
		{ case (_ ~ id1 ~ _ ~ id2 ~ _ ~ es ~ _ ~ _) => SFLASTs.Generate(id1, id2, es) } |
        "relay" ~ identifier ~ "." ~ identifier ~ "(" ~ opt(expression_list) ~ ")" ~ ";" ^^
		{ case (_ ~ id1 ~ _ ~ id2 ~ _ ~ es ~ _ ~ _) => SFLASTs.Relay(id1, id2, es) } |
        "finish" ~ ";" ^^
		{ case (_ ~ _) => SFLASTs.Finish() } |
        identifier ~ "(" ~ opt(expression_list) ~ ")" ~ ";" ^^
		{ case (id ~ _ ~ es ~ _ ~ _) => SFLASTs.InvokeStat(id, es) } |
        identifier ~ "." ~ identifier ~ "(" ~ opt(expression_list) ~ ")" ~ ";" ^^
		{ case (id1 ~ _ ~ id2 ~ _ ~ es ~ _ ~ _) =>
		     SFLASTs.InvokeStat(SFLASTs.DotRef(id1, id2), es) } |
		";" ^^
		{ _ => SFLASTs.EmptyStat() }



    def expression_list: Parser[List[SFLASTs.AST]] = expression~rep(","~>expression) ^^ 
                                                    { case e~es => e :: es}
    // "||" is listed before "|" because a literal | would otherwise take the first character of ||
    // and leave the second bar unparsed. Grouping is to the right with no precedence: a | b + c is
    // Expr(|, Id(a), Expr(+, Id(b), Id(c))).
    def expression: Parser[SFLASTs.AST] = 
                    term~("||"|"@"|"&"|"|"|"+"|">>"|"<<"|"==")~expression  ^^
                {case e1~s~e2 => SFLASTs.Expr(s, e1, e2)} |
                term ^^ {case e => e}
    // "/|", "/@" and "/&" come before "/" for the same prefix reason. For 0x1F, int_constant
    // matches only the 0, # then fails at x, and the element alternatives then read the hex
    // constant.
    def term: Parser[SFLASTs.AST] = ("^"|"/|"|"/@"|"/&"|"/"|"\\")~term  ^^
                {case s~e => SFLASTs.UnaryExpr(s, e)} |
                int_constant~"#"~term  ^^
                {case n~s~e => SFLASTs.SignExt(e, n)} |
                element~"<"~int_constant~opt(":"~>int_constant)~">" ^^
                {case e~_~n1~n2~_ => SFLASTs.BitExtract(e, n1, n2)} |
                element ^^ {case e => e}
    // Longer forms come first because an alternative that succeeds is never retried; a.b tried
    // before a.b(x).c would stop at a.b and leave the rest unparsed.
    def element: Parser[SFLASTs.AST] = "("~expression~")" ^^ 
                                        {case _~e~_ => e } |
                                        (hex_constant|oct_constant|bin_constant) ^^ {case c => c} |
                                        identifier~"["~expression~"]"  ^^ 
                                        {case id~_~e~_ => SFLASTs.MemRef(id, e)} |
                                        identifier~"."~identifier~"("~opt(expression_list)~")"~"."~identifier ^^
                                        {case id1~_~id2~_~le~_~_~id3 =>
                                         SFLASTs.InvokeRef(SFLASTs.InvokeAct(SFLASTs.DotRef(id1, id2),
                                                                            le), id3)} |
                                        identifier~"."~identifier ^^
                                        {case id1~_~id2 => SFLASTs.DotRef(id1, id2)} |
                                        identifier~"("~opt(expression_list)~")"~"."~identifier  ^^
                                        {case id1~_~le~_~_~id2 =>
                                         SFLASTs.InvokeRef(SFLASTs.InvokeAct(id1, le), id2)} |
                                        identifier ^^ {case id => id }
    // ident matches any Java identifier, so keyword text such as goto or reg is also accepted
    // here.
    def identifier: Parser[SFLASTs.AST] = ident ^^ {case id => SFLASTs.Id(id.toString)}                                 
    def identifier_list: Parser[List[SFLASTs.AST]] = identifier~rep(","~>identifier) ^^ 
                                                    { case id~ids => id :: ids}
    // Digits beyond Long.MaxValue make toLong throw NumberFormatException rather than producing a
    // parse failure.
    def int_constant: Parser[SFLASTs.AST] = "[0-9]+".r ^^ 
                    { case n => SFLASTs.IntConst(n.toLong)}
    // Both letter cases of the prefix are accepted, and the text is stored with its prefix, for
    // example HexConst(0x1F).
    def hex_constant: Parser[SFLASTs.AST] =
                    "0x[0-9A-Fa-f]+".r ^^ {case c => SFLASTs.HexConst(c)} |
                    "0X[0-9A-Fa-f]+".r ^^ {case c => SFLASTs.HexConst(c)}
    def oct_constant: Parser[SFLASTs.AST] = 
                    "0o[0-7]+".r ^^ {case c => SFLASTs.OctConst(c)} |
                    "0O[0-7]+".r ^^ {case c => SFLASTs.OctConst(c)}
    def bin_constant: Parser[SFLASTs.AST] =
                    "0b[0-1]+".r ^^ {case c => SFLASTs.BinConst(c)} |
                    "0B[0-1]+".r ^^ {case c => SFLASTs.BinConst(c)}
}
