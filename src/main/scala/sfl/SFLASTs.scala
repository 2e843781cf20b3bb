/*
 * Defines the syntax tree for a hardware description language as case classes under one abstract
 * AST type. The tree covers modules, circuits, stages, segments, statements and expressions. Child
 * nodes are typed only as AST, and optional parts are Option[AST] or Option[List[AST]]. Operators,
 * element kinds and constant literals are kept as plain strings. SFLASTPrinter renders any node by
 * matching its class and passing a label, its fields and NL or NL2 separators to the overloaded pr
 * inherited from TreePrinter.
 */
package sfl

import trees._

object SFLASTs {

  /**
   * The class is not sealed, so the compiler cannot check that the printer's match covers every
   * node. A new subclass needs its own case in pr, or it falls through to the fallback string.
   */
  abstract class AST

  // Modules
  case class ModuleDecl(name: AST, extTermDefs: Option[List[AST]], params: Option[List[AST]]) extends AST
  /**
   * Both fields are untyped AST, so nothing here forces name to be an Id or body to be an MCBody.
   */
  case class ModuleDef(name: AST, body: AST) extends AST

  // Circuit
  case class CircuitDef(name: AST, body: AST) extends AST

  // MCBody
  case class MCBody(mDecls: Option[List[AST]], extTermElemDefs: Option[List[AST]],
    ctlTermParamDefs: Option[List[AST]], stageTaskParamDefs: Option[List[AST]],
    commonActDef: Option[AST], actDefs: Option[List[AST]], stageOpDefs: Option[List[AST]]) extends AST
  /**
   * An Option[List[AST]] can be None or Some(Nil), which are different values. Code that builds or
   * reads these nodes has to handle both shapes.
   */
  case class StageDef(name: AST, taskDef: Option[List[AST]]) extends AST
  case class TaskDef(name: AST, params: Option[List[AST]]) extends AST

  // A generic instruction/action
  case class Instruct(term: AST, mod: Option[AST], act: AST) extends AST
  case class InstrArg(name: AST, params: Option[List[AST]]) extends AST

  // Stage
  case class Stage(name: AST, stateDefs: Option[List[AST]], segmentDefs: Option[List[AST]], firstState: Option[AST],
    commonAct: Option[AST], stateActs: Option[List[AST]], segmentActs: Option[List[AST]]) extends AST
  case class StateDef(states: List[AST]) extends AST
  case class SegmentDef(segments: List[AST]) extends AST
  case class FirstState(name: AST) extends AST
  case class StateAction(name: AST, act: AST) extends AST
  /**
   * Unlike Stage, whose firstState is optional, a SegmentAction must always carry a firstState
   * node.
   */
  case class SegmentAction(name: AST, states: Option[List[AST]], firstState: AST, commonAct: Option[AST], stateActs: Option[List[AST]]) extends AST

  // Parallel block and Alternative block
  case class ParBlock(body: Option[List[AST]]) extends AST
  case class AltBlock(body: AST) extends AST
  case class AnyBlock(body: AST) extends AST
  case class IfBlock(cond: AST, act: AST) extends AST
  /**
   * The conditional branches are a required list, and the else branch is optional. AltBlock and
   * AnyBlock take a plain AST body, so their types do not require this node.
   */
  case class AltAnyBody(condActs: List[AST], elseAct: Option[AST]) extends AST
  case class ConditionalAction(cond: AST, act: AST) extends AST
  case class ElseAction(act: AST) extends AST

  // Terminal & element definition
  case class TerminalDef(kind: String, terms: List[AST]) extends AST
  /**
   * The printer joins name and width with NL rather than NL2, which gives this node a different
   * layout from most multi-field nodes.
   */
  case class Terminal(name: AST, width: Option[AST]) extends AST
  case class ElementDef(kind: String, terms: List[AST]) extends AST
  case class Submodule(name: AST, elements: List[AST]) extends AST
  case class MemDecl(name: AST, size: AST, width: Option[AST]) extends AST

  // Statements
  case class Move(lhs: AST, rhs: AST) extends AST
  case class DotRef(mod: AST, term: AST) extends AST
  case class WriteToReg(reg: AST, rhs: AST) extends AST
  case class WriteToMem(mem: AST, addr: AST, rhs: AST) extends AST
  case class Goto(label: AST) extends AST
  /**
   * statToReturn is optional. When it is absent the printer still receives the None and the NL2
   * before it.
   */
  case class SegmentCall(id: AST, statToReturn: Option[AST]) extends AST
  /**
   * Return, Finish and EmptyStat have no fields. Equality is structural, so every instance of each
   * one equals every other, and the printer matches them with an empty pattern.
   */
  case class Return() extends AST
  case class Generate(stage: AST, task: AST, args: Option[List[AST]]) extends AST
  case class Relay(stage: AST, task: AST, args: Option[List[AST]]) extends AST
  case class Finish() extends AST
  case class InvokeAct(ctlTerm: AST, args: Option[List[AST]]) extends AST
  case class InvokeStat(ctlTerm: AST, args: Option[List[AST]]) extends AST
  case class EmptyStat() extends AST

  // Expressions
  case class Id(id: String) extends AST
  /**
   * Decimal constants are stored as a Long. Hex, octal and binary constants below keep their raw
   * digit text, and this file converts none of them.
   */
  case class IntConst(v: Long) extends AST
  case class HexConst(c: String) extends AST
  case class OctConst(c: String) extends AST
  case class BinConst(c: String) extends AST
  /**
   * The binary operator is a free-form string, so any operator text is accepted here without
   * checks.
   */
  case class Expr(op: String, left: AST, right: AST) extends AST
  case class UnaryExpr(op: String, expr: AST) extends AST
  case class SignExt(expr: AST, width: AST) extends AST
  /**
   * When lsbPos is None, the printer still receives the None in the third field slot.
   */
  case class BitExtract(expr: AST, msbPos: AST, lsbPos: Option[AST]) extends AST
  case class MemRef(mem: AST, addr: AST) extends AST
  case class InvokeRef(invoke: AST, term: AST) extends AST

  /**
   * Each case below only decides the label, the field order and the separators. The string itself
   * is built by the overloaded pr helpers of TreePrinter.
   */
  object SFLASTPrinter extends TreePrinter[AST] {
    /**
     * n is passed unchanged to the helper. For example, Goto(Id("L")) becomes pr(n, "Goto",
     * Id("L")), and the nested Id is then rendered by the helpers of TreePrinter. Fields are
     * passed in declaration order, so changing a case class's fields means changing its case here.
     */
    def pr(n: Int, obj: AST) : String = obj match {
      case ModuleDecl(name, extTermDefs, params) => pr(n, "ModuleDecl", name, NL2, extTermDefs, NL2, params)
      case ModuleDef(name, body) => pr(n, "ModuleDef", name, NL2, body)
      case CircuitDef(name, body) => pr(n, "CircuitDef", name, NL2, body)

      case MCBody(mDecls, extTermElemDefs, ctlTermParamDefs, stageTaskParamDefs, commonActDef, actDefs, stageOpDefs)
      => pr(n, "MCBody", NL2, mDecls, NL2, extTermElemDefs, NL2, ctlTermParamDefs,
        NL2, stageTaskParamDefs, NL2, commonActDef, NL2, actDefs, NL2, stageOpDefs)
      case StageDef(name, taskDef) => pr(n, "StageDef", name, NL2, taskDef)
      case TaskDef(name, params) => pr(n, "TaskDef", name, NL2, params)

      case Instruct(term, mod, act) => pr(n, "Instruct", term, NL2, mod, NL2, act)
      case InstrArg(name, params) => pr(n, "InstrArg", name, NL2, params)

      case Stage(name, stateDefs, segmentDefs, firstState, commonAct, stateActs, segmentActs)
        => pr(n, "Stage", name, NL2, stateDefs, NL2, segmentDefs, NL2, firstState, NL2,
          commonAct, NL2, stateActs, NL2, segmentActs)
      case StateDef(states) => pr(n, "StateDef", NL2, states)
      case SegmentDef(segments) => pr(n, "SegmentDef", NL2, segments)
      case FirstState(name) => pr(n, "FirstState", name)
      case StateAction(name, act) => pr(n, "StateAction", name, NL2, act)
      case SegmentAction(name, states, firstState, commonAct, stateActs)
        => pr(n, "SegmentAction", name, NL2, states, NL2, firstState, NL2, commonAct, NL2, stateActs)

      case ParBlock(body) => pr(n, "ParBlock", NL2, body)
      case AltBlock(body) => pr(n, "AltBlock", NL2, body)
      case AnyBlock(body) => pr(n, "AnyBlock", NL2, body)
      case AltAnyBody(condActs, elseAct) => pr(n, "AltAnyBody", NL2, condActs, NL2, elseAct)
      case IfBlock(cond, act) => pr(n, "IfBlock", NL2, cond, NL2, act)
      case ConditionalAction(cond, act) => pr(n, "ConditionalAction", NL2, cond, NL2, act)
      case ElseAction(act) => pr(n, "ElseAction", act)

      case TerminalDef(kind, terms) => pr(n, "TerminalDef", kind, NL2, terms)
      case Terminal(name, width) => pr(n, "Terminal", name, NL, width)
      case ElementDef(kind, terms) => pr(n, "ElementDef", kind, NL2, terms)
      case Submodule(name, elements) => pr(n, "Submodule", name, NL2, elements)
      case MemDecl(name, size, width) => pr(n, "MemDecl", name, NL2, size, NL2, width)

      case Move(lhs, rhs) => pr(n, "Move", lhs, NL, rhs)
      case DotRef(mod, term) => pr(n, "DotRef", mod, NL, term)
      case WriteToReg(reg, rhs) => pr(n, "WriteToReg", reg, NL, rhs)
      case WriteToMem(mem, addr, rhs) => pr(n, "WriteToMem", mem, NL, addr, NL, rhs)
      case Goto(label) => pr(n, "Goto", label)
      case SegmentCall(id, statToReturn) => pr(n, "SegmentCall", id, NL2, statToReturn)
      case Return() => pr(n, "Return")
      case Generate(stage, task, args) => pr(n, "Generate", stage, NL2, task, NL2, args)
      case Relay(stage, task, args) => pr(n, "Relay", stage, NL2, task, NL2, args)
      case Finish() => pr(n, "Finish")
      case InvokeAct(ctlTerm, args) => pr(n, "InvokeAct", ctlTerm, NL2, args)
      case InvokeStat(ctlTerm, args) => pr(n, "InvokeStat", ctlTerm, NL2, args)
      case EmptyStat() => pr(n, "EmptyStat")

      case Id(id) => pr(n, "Id", id)
      case IntConst(v) => pr(n, "IntConst", v)
      case HexConst(c) => pr(n, "HexConst", c)
      case OctConst(c) => pr(n, "OctConst", c)
      case BinConst(c) => pr(n, "BinConst", c)
      case Expr(op, left, right) => pr(n, "Expr", op, NL2, left, NL2, right)
      case UnaryExpr(op, expr) => pr(n, "UnaryExpr", op, NL2, expr)
      case SignExt(expr, width) => pr(n, "SignExt", expr, NL, width)
      case BitExtract(expr, msbPos, lsbPos) => pr(n, "BitExtract", expr, NL2, msbPos, NL2, lsbPos)
      case MemRef(mem, addr) => pr(n, "MemRef", mem, NL, addr)
      // This is the only case that puts a separator before the first field, so InvokeRef's first
      // child is laid out unlike DotRef's or MemRef's.
      case InvokeRef(invoke, term) => pr(n, "InvokeRef", NL, invoke, NL, term)

      // Any AST subclass without a case lands here. It is printed as "(???: " followed by its
      // toString, so an unhandled node shows in the output without throwing an error.
      case _ => "(???: " + obj + ")"
    }
  }
}
