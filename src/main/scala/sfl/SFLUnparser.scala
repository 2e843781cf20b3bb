/*
 * Turns an SFL syntax tree back into source text. unparse dispatches on each node type and
 * recurses through the overloaded up helpers, and expression nodes go through upExpr. upExpr
 * checks a precedence table built from opGroups to decide where parentheses go. Block nodes share
 * one mutable indentLevel: they call inc before building their body and dec after it, and each
 * nl() reads the level at the moment it runs. The order in which string pieces are evaluated
 * therefore decides the indentation.
 */
package sfl

import SFLASTs._

class SFLUnparser {

  /**
   * Current nesting depth. It is read when each newline string is built, not when pieces are
   * joined, so inc and dec must bracket the evaluation of a block's body.
   */
  private var indentLevel: Int = 0
  private def nl(): String = "\n" + indent(indentLevel)
  /**
   * Shifts the level by n before emitting the break, so a negative n outdents and starts the new
   * line in one call.
   */
  private def nl(n: Int): String = {
    indentLevel += n;
    "\n" + indent(indentLevel)
  }

  /**
   * Returns an empty string so it can sit inside a concatenation. The callers here use it only as
   * a statement, for its effect on indentLevel.
   */
  private def inc(): String = {
    indentLevel += 1;
    ""
  }

  private def dec(): String = {
    indentLevel -= 1;
    ""
  }

  /**
   * Two spaces per level, with zero or negative levels giving nothing. For example, indent(3)
   * yields six spaces.
   */
  private def indent(n: Int): String = if (n <= 0) "" else "  " + indent(n - 1)

  // Expression precedence table
  private val opGroups: Array[Set[String]] = Array(Set("==", "<<", ">>", "+", "||", "&", "@", "|"),
                                           Set("#"))
  private val precedenceBase = 1
  /**
   * Each operator maps to its group index plus precedenceBase. Every operator in the first set
   * gets 1 and "#" gets 2, so all first-group binary operators bind equally loosely.
   */
  private val precedence: Map[String, Int] = {
    val assocs = for (i <- 0 until opGroups.length; op <- opGroups(i)) yield (op, i + precedenceBase)
    Map[String, Int]() ++ assocs
  }
  /**
   * Unary is 3 and bit extraction is 4, so both bind tighter than any binary operator.
   */
  private val unaryPrecedence: Int = opGroups.length + precedenceBase
  private val bitExtractPrecedence: Int = unaryPrecedence + 1

  /**
   * body is by-name and is evaluated once in either branch. Parentheses appear only when the
   * operator binds looser than its context requires. For example, paren(1, 2) wraps the body and
   * paren(2, 1) does not.
   */
  private def paren(opPrec: Int, prec: Int)(body : => String): String = {
    if (opPrec < prec) "(" + body + ")" else body
  }
    
  // Unparse expressions, adding parentheses according to the precdence rules.  The goal is generate
  // as few parentheses as possible while maintaining correct semantics.  What this means in
  // practice is that, for expressions consisting of sequences of operators with the same
  // associativity, parentheses are added only to the left operand, since both parsers group
  // binary operators to the right.  We generate an expression such as a+b+c for a+(b+c), and
  // (a+b)+c keeps its parentheses. However, a parenthese are added if the parent operator has
  // higher precedence than the child.  For example, (a+b)<<c will always be parenthesized if <<
  // has higher precedenc than +, as will a<<(b+c).
  def upExpr(ast: AST, prec: Int): String =
    ast match {
      case Expr(op, left, right)     =>
        // Map.apply throws NoSuchElementException for an operator that is not in the table.
        val opPrec = precedence(op)
        // The left operand is held to opPrec + 1. So (a + b) + c keeps its parentheses (1 < 2),
        // while a + (b + c) prints as a + b + c.
        paren(opPrec, prec) { upExpr(left, opPrec + 1) + " " + op + " " + upExpr(right, opPrec) }
      // The operand is held to the unary level. A binary operand (1 < 3) is parenthesised, as in
      // -(a + b), while a nested unary or a bit extraction (3 or 4, not below 3) prints bare.
      case UnaryExpr(op, expr)       => paren(unaryPrecedence, prec) { op + upExpr(expr, unaryPrecedence) }
      case SignExt(expr, width)      => 
        val opPrec = precedence("#")
        // The width is printed on the left of "#" and the expression on the right. The right side
        // is held to opPrec + 1, so a binary or sign-extension operand keeps its parentheses.
        paren(opPrec, prec) { upExpr(width, opPrec) + " # " + upExpr(expr, opPrec + 1) }
      case BitExtract(expr,msb,lsb)  => 
        val opPrec = bitExtractPrecedence
        // With no lsb, only expr<msb> is printed. Any operator operand keeps its parentheses.
        paren(opPrec, prec) { upExpr(expr, bitExtractPrecedence + 1) + "<" + up(msb) + lsb.fold("") (":" + up(_)) + ">" }
      // Identifiers, constants, MemRef and InvokeRef carry no operator and are printed through
      // unparse without parentheses.
      case _ => unparse(ast)
    }

  private def up(ast: AST): String = 
    unparse(ast)

  /**
   * None gives "". Some holding a node or a list goes to the matching overload, and any other
   * content becomes "???".
   */
  private def up(optAst: Option[Any]): String =
    optAst match {
      case None           => ""
      case Some(ast)      =>  {
        ast match {
          case a: AST => up(a)
          case al: List[AST] => up(al)
          case _: AnyRef =>
            "???"
        }
      }
    }

  private def up(astList: List[AST]): String = 
    astList.map(ast => up(ast)).mkString("")

  private def up(astList: List[AST], sep: String): String = 
    astList.map(ast => up(ast)).mkString(sep)

  /**
   * Puts a line break at the current indent between items but not before the first item, which is
   * why callers prepend nl().
   */
  private def upListNL(astList: List[AST]): String =
    astList.map(ast => up(ast)).mkString(nl())

  def unparse(astList: List[AST]): String = up(astList)

  def unparse(ast: AST): String =
    ast match {

      // Declarations sit one level deeper than the header. At level 0 this gives "declare m {",
      // then "  a;" and "  b;" on their own lines, then "}" and a trailing newline.
      case ModuleDecl(name, extTermDefs, params) =>
        val header  = "declare " + up(name) + " "
        inc
        val body    = "{" +
                      (extTermDefs match {
                          case None     => ""
                          case Some(ds) => nl() + upListNL(ds)}) +
                      (params match {
                          case None     => ""
                          case Some(ps) => nl() + upListNL(ps)})
        dec
        // Built after dec, so the closing brace and the trailing newline use the outer level.
        val body2   = nl() + "}" + nl()
        header + body + body2

      case ModuleDef(name, body) =>
        val header  = "module " + up(name) + " "
        inc
        // The body is an MCBody, whose sections each open with nl() at the raised level, so
        // nothing follows "{" on the header line.
        val body1   = "{" + up(body)
        dec
        val body2   = nl() + "}" + nl()
        header + body1 + body2

      case CircuitDef(name, body) =>
        val header  = "circuit " + up(name) + " "
        inc
        val body1   = "{" + up(body)
        dec
        val body2   = nl() + "}" + nl()
        header + body1 + body2

      // Each present section starts on its own line and each None section adds nothing. A body
      // with every part absent yields "".
      case MCBody(mDecls, extTermElemDefs, ctlTermParamDefs, 
                  stageTaskParamDefs, commonActDef, actDefs, 
                  stageOpDefs) =>
        (mDecls match {
          case None     => ""
          case Some(ds) => nl() + upListNL(ds)}) +
        (extTermElemDefs match {
          case None     => ""
          case Some(ds) => nl() + upListNL(ds)}) +
        (ctlTermParamDefs match {
          case None     => ""
          case Some(ps) => nl() + upListNL(ps)}) +
        (stageTaskParamDefs match {
          case None     => ""
          case Some(ds) => nl() + upListNL(ds)}) +
        (commonActDef match {
            case None     => ""
            case Some(d)  => nl() + up(d)}) +
        (actDefs match {
            case None     => ""
            case Some(ds) => nl() + upListNL(ds)}) +
        (stageOpDefs match {
            case None     => ""
            case Some(ds) => nl() + upListNL(ds)})

      case StageDef(name, taskDef) =>
        val header  = "stage_name " + up(name) + " "
        inc
        // The task line is forced onto its own line at the raised level, unlike list sections,
        // which start their own breaks.
        val body1   = ("{" + nl() + up(taskDef))
        dec
        val body2   = nl() + "}"
        header + body1 + body2

      case TaskDef(name, params) =>
        // Parameters are joined by ", ", so None gives "task t();".
        val s1 = params match {case Some(x) => up(x, ", "); case None => ""}
        "task " + up(name) + "(" + s1 + ");"

      case Instruct(term, mod, act) =>
        // The module qualifier is optional and carries its own trailing dot.
        val s1 = mod match {case None => ""; case Some(x) => up(x) + "."}
        "instruct " + s1 + up(term) + " " + up(act)

      case InstrArg(name, params) =>
        val s1 = params match {case None => ""; case Some(x) => up(x, ", ")}
        "instr_arg " + up(name) + "(" + s1 + ");"

      case Stage(name, stateDefs, segmentDefs, firstState, 
                 commonAct, stateActs, segmentActs) =>
        val header  = "stage " + up(name) + " "
        inc
        val body1   = "{" +
                      (stateDefs match {case None => ""; case Some(ds) => nl() + upListNL(ds)}) +
                      (segmentDefs match {case None => ""; case Some(ds) => nl() + upListNL(ds)}) +
                      (firstState match {case None => ""; case Some(fs) => nl() + up(fs)}) +
                      (commonAct match {case None => ""; case Some(ca) => nl() + up(ca)}) +
                      (stateActs match {case None => ""; case Some(as) => nl() + upListNL(as)}) +
                      (segmentActs match {case None => ""; case Some(ss) => nl() + upListNL(ss)})
        dec
        val body2   = nl() + "}"
        header + body1 + body2

      case StateDef(states)               => "state_name " + up(states, ", ") + ";"
      case SegmentDef(segments)           => "segment_name " + up(segments, ", ") + ";"
      case FirstState(name)               => "first_state " + up(name) + ";"
      case StateAction(name, act)         => "state " + up(name) + " " + up(act)

      case SegmentAction(name, states, firstState, commonAct, stateActs) =>
        val header  = ("segment " + up(name))
        inc
        // These Options go straight to up(Option[Any]), so a missing part yields "". The nl()
        // around it still emits an indented empty line.
        val body1   = ("{" + nl() + up(states) + nl() + up(firstState) + nl() + up(commonAct) + nl() + up(stateActs))
        dec
        val body2   = nl() + "}" + nl()
        header + body1 + body2

      case ParBlock(body)                 => {
        val head = "par {"
        inc
        // Only par takes an Option body. alt and any take an AltAnyBody, which supplies its own
        // leading break.
        val body1 = body match {case None=>""; case Some(x)=> nl() + upListNL(x)}
        dec
        val body2 = nl() + "}"
        head + body1 + body2
      }
      case AltBlock(body)                 => {
        val head = "alt {"
        inc
        val body1 = up(body)
        dec
        val body2 = nl() + "}"
        head + body1 + body2
      }
      case AnyBlock(body)                 => {
        val head = "any {"
        inc
        val body1 = up(body)
        dec
        val body2 = nl() + "}"
        head + body1 + body2
      }
      case IfBlock(cond, act)             => "if (" + up(cond) + ") " + up(act)

      // Conditional actions appear one per line. The else action goes on a further line after a
      // single space.
      case AltAnyBody(condActs, elseAct)  => nl() + upListNL(condActs) +
                                             (elseAct match {case None=>""; case Some(x)=> nl() + " " + up(x)})

      // Passing 0 means the condition's outermost operator is never parenthesised.
      case ConditionalAction(cond, act)   => upExpr(cond, 0) + ": " + up(act)
      case ElseAction(act)                => "else: " + up(act)

      case TerminalDef(kind, terms)       => kind + " " + up(terms, ", ") + ";"
      // The width, when present, follows the name in angle brackets, as in a<8>.
      case Terminal(name, width)          => up(name) + (width match {case None => ""; case Some(ast) => "<" + up(ast) + ">"})
      case ElementDef(kind, terms)        => kind + " " + up(terms, ", ") + ";"
      case Submodule(name, elements)      => up(name) + " " + up(elements, ", ") + ";"

      // width is passed as the Option itself, and the Option overload of up unwraps it.
      case MemDecl(name, size, width)     => up(name) + "[" + up(size) + "]" +
                                             (width match {case None=>""; case Some(ast)=> "<" + up(width) + ">"})
      case Move(lhs, rhs)                 => up(lhs) + " = " + up(rhs) + ";"
      case DotRef(mod, term)              => up(mod) + "." + up(term)
      case WriteToReg(reg, rhs)           => up(reg) + " := " + up(rhs) + ";"
      case WriteToMem(mem, addr, rhs)     => up(mem) + "[" + up(addr) + "] := " + up(rhs) + ";"
      case Goto(label)                    => "goto " + up(label) + ";"
      case SegmentCall(segment, statToReturn) => "call " + up(segment) + "(" +
                                             (statToReturn match {case None=>""; case Some(x)=> up(statToReturn)}) + ");"
      case Return()                       => "return;"
      case Generate(stage, task, args)    => "generate " + up(stage) + "." + up(task) + "(" +
                                             (args match {case None=>""; case Some(x)=> up(x, ", ")}) + ");"
      case Relay(stage, task, args)       => "relay " + up(stage) + "." + up(task) + "(" +
                                             (args match {case None=>""; case Some(x)=> up(x, ", ")}) + ");"
      case Finish()                       => "finish;"
      // The statement form ends with a semicolon. InvokeAct below omits it so it can be embedded,
      // for example in an InvokeRef.
      case InvokeStat(ctlTerm, args)      => up(ctlTerm) + "(" +
                                             (args match {case None=>""; case Some(x)=> up(x, ", ")}) + ");"
      case InvokeAct(ctlTerm, args)       => up(ctlTerm) + "(" +
                                             (args match {case None=>""; case Some(x)=> up(x, ", ")}) + ")"
      case EmptyStat()                    => ";"

      case Id(id) => id
      // Integer values print via toString, while hex, octal and binary constants keep their stored
      // text verbatim.
      case IntConst(v) => v.toString
      case HexConst(c) => c
      case OctConst(c) => c
      case BinConst(c) => c
      // Entering expression printing at precedence 0 leaves the top-level operator bare and
      // parenthesises only nested operands.
      case Expr(_,_,_) | UnaryExpr(_,_) | 
            SignExt(_,_) | BitExtract(_,_,_) => upExpr(ast, 0)
      case MemRef(mem, addr)               => up(mem) + "[" + up(addr) + "]"
      case InvokeRef(invoke, term)         => up(invoke) + "." + up(term)
    }
}
