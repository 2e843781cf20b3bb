/*
 * Defines the immutable node types of a syntax tree for Verilog-style hardware descriptions:
 * modules, declarations, statements, event controls, expressions and literals. Every node extends
 * the abstract AST class. Nodes nest by holding other AST values directly or inside List and
 * Option fields, so a module can be held as one tree with a ModuleDef at its root. Being case
 * classes, the nodes get structural equality and can be taken apart by pattern matching;
 * IConst.intValue is the only method any node declares.
 */
package verilog

object ASTs {
  /**
   * The base class is not sealed, so the compiler gives no exhaustiveness warning when a match
   * over AST misses a node kind.
   */
  abstract class AST
  case class Note(msg:String)      extends AST
  case class NoteL(msg:List[String])  extends AST
  case class Define(name:String,const:AST)  extends AST
  /**
   * Option lets a module with no port or parameter list be told apart from one whose list is
   * present but empty.
   */
  case class ModuleDef(name:String, portlist:Option[List[AST]], parameter:Option[List[AST]], body:List[AST]) extends AST
  /**
   * Both bounds are AST rather than Int, so a range can use any expression node, such as a Var or
   * BinOp.
   */
  case class Width(high:AST,low:AST)extends AST
  case class PortDecl(dir:String,names:List[String],width:Option[Width],regwire:Option[String])  extends AST
  case class NetDecl(names:List[String],width:Option[Width])    extends AST
  case class RegDecl(names:List[String],width:Option[Width])    extends AST
  case class RegArrayDecl(name:String,size:ArrayRange,width:Option[Width])    extends AST
  case class ArrayRange(from:AST,to:AST) extends AST
  case class ParamDecl(name:String,expr:AST)                    extends AST
  case class VarDecl(ty:String,name:String)             extends AST
  case class Generate(stats:List[AST])                             extends AST
  case class ModuleInstance(name:String,params:Option[List[AST]],instance:String,ports:List[AST])    extends AST
  case class Param(name1:String,value:AST)                              extends AST
  case class Port(name1:String,net:AST)                              extends AST
  /**
   * Assign, NBAssign and BAssign have the same shape and differ only by class, so code must match
   * each class by name to treat them differently.
   */
  case class Assign(lhs:AST,rhs:AST)                            extends AST
  case class NBAssign(lhs:AST,rhs:AST)              extends AST
  case class BAssign(lhs:AST,rhs:AST) extends AST
  case class Block(name:Option[String],stats:List[AST])                       extends AST
  case class Initial(stat:AST)           extends AST
  /**
   * A call with no arguments can be built either as this node or as SystemTaskFun with an empty
   * list.
   */
  case class SystemTaskFun0(name:String)          extends AST
  case class SystemTaskFun(name:String,args:List[AST])          extends AST
  case class DelayStat(expr:AST,stat:AST)               extends AST
  case class Always(sensitivityList:Option[AST],stat:AST)        extends AST
  case class At(event:AST)                                 extends AST
  case class MinTypMax(min:AST,typ:AST,max:AST)       extends AST
  case class Delay(expr:AST)                                                       extends AST
  case class Repeat(expr:AST,eventctl:AST) extends AST
  case class PosEdge(v:AST)                                                  extends AST
  case class NegEdge(v:AST)                                                  extends AST
  case class FunctionDef(name:String,width:Width,ports:List[AST],decls:List[AST],stat:AST)    extends AST
  case class IfStat(cond:AST,stat1:AST,stat2:AST)                      extends AST
  case class CaseStat(expr:AST,body:List[AST])        extends AST
  case class Default(stat:AST)                                               extends AST
  case class Case(v:AST,stat:AST)                                         extends AST
  case class ForStat(expr1:AST,expr2:AST,expr3:AST,body:AST)         extends AST
  case class AssignExpr(name:String,rhs:AST)                             extends AST
  case class CondExpr(cond:AST,expr1:AST,expr2:AST)               extends AST
  case class ConcatExpr(exprs:List[AST])                       extends AST
  case class ConcatExpr2(n:AST,expr:AST)                       extends AST
  case class BinOp(op:String,operand1:AST,operand2:AST)           extends AST
  case class UnaryOp(op:String,operand:AST)                               extends AST
  /**
   * loc is a plain Int here, whereas Bit holds its position as an AST expression.
   */
  case class Net(name:String,loc:Int)                                            extends AST
  case class Var(name:String)                                                  extends AST
  case class Sym(name:String)                                                  extends AST
  case class ARef(name:String,index:AST)                                   extends AST
  case class Funcall(name:String,arg:AST)                   extends AST
  case class Bit(v:AST,loc:AST)                               extends AST
  case class Bits(v:AST,loc1:AST,loc2:AST)                      extends AST
  /**
   * num is an AST, so it can hold one of the string-based literal nodes below.
   */
  case class Lit(width:Int,num:AST,base:Int)      extends AST
  /**
   * intValue returns v as is and never reads s, so the two fields can disagree if built
   * inconsistently.
   */
  case class IConst(v:Int,s:String)      extends AST { def intValue():Int = v}
  /**
   * The digits stay as text and are never converted, so no Int range limits their length.
   */
  case class BinLit(v:String)          extends AST
  case class HexLit(v:String)          extends AST
  case class OctLit(v:String)          extends AST
  case class DecLit(v:String)          extends AST
  case class StrL(s:String)                                          extends AST
  case object ASTStar                                                extends AST
  case object ASTNil                                                 extends AST

}
